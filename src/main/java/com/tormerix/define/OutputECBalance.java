/*
 * Puts the balance of each currency slot into the wrapped Intent.
 */
package com.tormerix.define;

import android.content.Intent;

/**
 * Electronic cash balance read from the card, by currency slot.
 */
public class OutputECBalance extends BaseDecoration {
    public static final String EC_BALANCE = "ec_balance_";

    public OutputECBalance(Intent intent) {
        super(intent);
    }

    /** The balance (12-digit amount) of slot index (0: first currency, 1: second currency). */
    public OutputECBalance setECBalance(String balance, int index) {
        // The key is the prefix plus the index, so index 1 writes "ec_balance_1"; any int is
        // accepted.
        intent.putExtra(EC_BALANCE + index, balance);
        return this;
    }
}
