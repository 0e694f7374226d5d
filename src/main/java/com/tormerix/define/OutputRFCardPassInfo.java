/*
 * Stores a found contactless card's type and serial number as extras of the wrapped Intent under
 * the RF_CARD_TYPE and SERIAL_NO keys, and each setter returns this so the two calls can be
 * chained.
 */
package com.tormerix.define;

import android.content.Intent;

/**
 * A contactless card found by a card search: its type (260 contactless IC, 261 M1) and serial number.
 */
public class OutputRFCardPassInfo extends BaseDecoration {
    public static final String RF_CARD_TYPE = "rf_card_type";
    public static final String SERIAL_NO = "serial_no";

    public OutputRFCardPassInfo(Intent intent) {
        super(intent);
    }

    public OutputRFCardPassInfo setRFCardType(int value) {
        intent.putExtra(RF_CARD_TYPE, value);
        return this;
    }

    public OutputRFCardPassInfo setSERIALNO(byte[] value) {
        intent.putExtra(SERIAL_NO, value);
        return this;
    }
}
