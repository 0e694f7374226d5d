package com.torrovik.asap.protocol;

/**
 * Numbers used in the OPERATION_CODE_CODE field (code 25).
 */
public class ASAPOperationCodes {
    public static final int SALE = 1; // Sale
    public static final int VOID = 4; // Void
    public static final int BALANCE = 13; // BALANCE
    public static final int WAIT = 21; // Wait reader
    public static final int REFUND = 29; // Refund
    public static final int CARDDATA = 30; // Read card data
    public static final int STATUS = 31; // Status reader
    public static final int RECONCILIATION = 59; // Reconciliation
    public static final int LOG = 101; // Get log
    public static final int REPORT = 102; // Get report
}
