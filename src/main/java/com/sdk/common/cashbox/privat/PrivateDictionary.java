/*
 * Holds the wire names of the private cashbox methods as string constants, so that PrivateMethod
 * can use the same text both as its Gson serialized names and as its lookup values.
 * PrivateMethod.fromStringValue matches these strings exactly and case-sensitively, so editing one
 * changes which incoming name resolves.
 */
package com.sdk.common.cashbox.privat;

public class PrivateDictionary {
    public static final String PING_DEVICE = "PingDevice";
    public static final String SERVICE_MESSAGE = "ServiceMessage";
    public static final String WITHDRAWAL = "Withdrawal";
    public static final String WITHDRAWAL_PARTLY = "WithdrawalPartly";
    public static final String PURCHASE = "Purchase";
    public static final String REFUND = "Refund";
    public static final String CHECK_CONNECTION = "CheckConnection";
    public static final String GET_BALANCE = "GetBalance";
    public static final String VERIFY = "Verify";
    public static final String GET_TERMINAL_INFO = "GetTerminalInfo";
    /**
     * The names ending in PrivateRequest, like WITHDRAWAL_PARTLY, have no matching PrivateMethod
     * constant, so PrivateMethod.fromStringValue returns null for them.
     */
    public static final String SERVICE_INSTANT_PB_I = "ServiceInstantPbIPrivateRequest";
    public static final String SERVICE_PB_I_ACT = "ServicePbIActPrivateRequest";
    public static final String SERVICE_PB_P = "ServicePbPPrivateRequest";
    public static final String SERVICE_PB_PPERIOD = "ServicePbPperiodPrivateRequest";
    public static final String SERVICE_REF_PB_I = "ServiceRefPbIPrivateRequest";
    public static final String SERVICE_REF_PB_I_ACT = "ServiceRefPbIActPrivateRequest";
    public static final String SERVICE_REF_PB_P = "ServiceRefPbPPrivateRequest";
    public static final String SERVICE_REF_PB_PPERIOD = "ServiceRefPbPperiodPrivateRequest";
    public static final String SERVICE_PARTLY_REF_PB_I = "ServicePartlyRefPbIPrivateRequest";
    public static final String SERVICE_GENERIC = "ServiceGeneric";
    public static final String PRINT_HTML = "PrintHTML";
    public static final String SERVICE_PARTLY_REF_PB_P = "ServicePartlyRefPbPPrivateRequest";
    public static final String SERVICE_PARTLY_REF_PB_PPERIOD = "ServicePartlyRefPbPperiodPrivateRequest";
    public static final String VERIFY_COPY = "VerifyCopy";
    public static final String READ_CARD_BANK = "ReadCardBank";
    public static final String READ_CARD_DISCOUNT = "ReadCardDiscount";
    public static final String AUDIT = "Audit";
}
