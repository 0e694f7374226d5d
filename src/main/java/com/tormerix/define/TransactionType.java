/*
 * Integer codes for transaction kinds, each equal to OFFSET (256) plus a small index, so every
 * value lies between 257 (+1) and 301 (+45). Two sets of names share that range. One runs from
 * TYPEBEGIN to NO_PBOC, and the FUN_ set starts again at +2, so one number can carry several
 * names; FUN_SALE and ONLINE_PAY, for instance, are both 258.
 */
package com.tormerix.define;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * With SOURCE retention the annotation is dropped before run time and cannot be read by
 * reflection. The constants are compile-time values inlined into each user, so changing one
 * requires rebuilding those users.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface TransactionType {

    /**
     * Adding 256 keeps every code above the one-byte range 0 to 255.
     */
    public static final int OFFSET = 256;// 偏移量

    /**
     * TYPEBEGIN is 256 + 1 = 257, and MSC_PAY is an alias for it.
     */
    public static final int TYPEBEGIN = OFFSET * 1 + 1;
    public static final int FUN_SALE = OFFSET * 1 + 2;
    public static final int MSC_PAY = TYPEBEGIN;
    public static final int ONLINE_PAY = OFFSET * 1 + 2;
    public static final int ONLINE_INQUIRY = OFFSET * 1 + 3;
    public static final int ONLINE_CREDIT_FOR_LOAD = OFFSET * 1 + 4;
    public static final int OFFLINE_INQUIRY = OFFSET * 1 + 5;
    public static final int ONLINE_CANCEL = OFFSET * 1 + 6;
    public static final int GET_TRACK2 = OFFSET * 1 + 7;
    public static final int PRE_AUTH = OFFSET * 1 + 8;
    /**
     * The order of declaration here differs from the order of values. PRE_AUTH is 264,
     * PRE_AUTH_COMPLETE_REQUEST 265, PRE_AUTH_CANCEL 266 and NO_PBOC 269, so compare codes by
     * name, not by position.
     */
    public static final int PRE_AUTH_CANCEL = OFFSET * 1 + 10;
    public static final int PRE_AUTH_COMPLETE_NOTIFIATION = OFFSET * 1 + 11;
    public static final int PRE_AUTH_COMPLETE_REQUEST = OFFSET * 1 + 9;
    public static final int PRE_AUTH_COMPLETE_CANCEL = OFFSET * 1 + 12;
    public static final int READ_IC_CARD_OFFLINE_INFO = OFFSET * 1 + 14;
    public static final int ONLINE_CREDIT_FOR_CIRCLE = OFFSET * 1 + 15;
    public static final int NO_PBOC = OFFSET * 1 + 13;

    /**
     * The FUN_ values overlap the group above. FUN_SALEVOID (259) equals ONLINE_INQUIRY and
     * FUN_REFUND (260) equals ONLINE_CREDIT_FOR_LOAD, so a switch that mixes the two sets gets
     * duplicate case labels and will not compile.
     */
    public static final int FUN_REFUND = OFFSET * 1 + 4;
    public static final int FUN_SALEVOID = OFFSET * 1 + 3;
    public static final int FUN_PREAUTH = OFFSET * 1 + 5;
    public static final int FUN_PREAUTH_VOID = OFFSET * 1 + 6;
    public static final int FUN_PREAUTH_COMPLETE_NOTIFY = OFFSET * 1 + 7;
    public static final int FUN_PREAUTH_COMPLETE_REQUEST = OFFSET * 1 + 8;
    public static final int FUN_PREAUTH_COMPLETE_REQUEST_VOID = OFFSET * 1 + 9;
    public static final int FUN_PREAUTH_QUERY = OFFSET * 1 + 10;

    public static final int FUN_HAND_PREAUTHVOID = OFFSET * 1 + 11;

    public static final int FUN_HAND_PREAUTHCOMPLETE = OFFSET * 1 + 12;
    public static final int FUN_HAND_PREAUTHCOMPLETE_VOID = OFFSET * 1 + 13;

    public static final int FUN_STAGE_SALE = OFFSET * 1 + 14;
    public static final int FUN_STAGE_SALEVOID = OFFSET * 1 + 15;
    public static final int FUN_STAGE_REFUND = OFFSET * 1 + 16;
    public static final int FUN_FIND_SIGN = OFFSET * 1 + 17;

    public static final int FUN_FIND_SIGN_REQUEST = OFFSET * 1 + 18;
    public static final int FUN_FIND_CHECK = OFFSET * 1 + 19;
    public static final int FUN_FIND_COLLECTION = OFFSET * 1 + 20;
    public static final int FUN_CASH_COLLECTION = OFFSET * 1 + 21;

    public static final int FUN_UPCASH_SALE_CL = OFFSET * 1 + 22;
    public static final int FUN_UPCASH_SALE = OFFSET * 1 + 23;
    public static final int FUN_UPCASH_QUERY_BALANCE = OFFSET * 1 + 24;

    public static final int FUN_UPCASH_QUERY_DETAIL = OFFSET * 1 + 25;
    public static final int FUN_UPCASH_OFFLINE_REFUND = OFFSET * 1 + 26;
    public static final int FUN_QUERYBALANCE = OFFSET * 1 + 27;

    /**
     * FUN_CASH is 291, placed after the transfer codes 287 to 290. The indexes +28 to +30 (284 to
     * 286) have no name.
     */
    public static final int FUN_CASH = OFFSET * 1 + 35;
    public static final int FUN_EC_TRANSFER_CASH = OFFSET * 1 + 31;
    public static final int FUN_EC_TRANSFER_FROM = OFFSET * 1 + 32;
    public static final int FUN_EC_TRANSFER_NOFROM = OFFSET * 1 + 33;
    public static final int FUN_EC_TRANSDER_CASH_VOID = OFFSET * 1 + 34;

    /**
     * Indexes +36 to +45 give 292 to 301. FUN_PREAUTH_ORIZATION, at 301, is the highest code.
     */
    public static final int FUN_RUAPY_VOID = OFFSET * 1 + 36;
    public static final int FUN_RUAPY_BALANCE_ENQUIRY = OFFSET * 1 + 37;
    public static final int FUN_RUAPY_MONEY_ADD = OFFSET * 1 + 38;
    public static final int FUN_CASHBACK = OFFSET * 1 + 39;
    public static final int FUN_RUPAY_UPDATE_BALANCE = OFFSET * 1 + 40;
    public static final int FUN_FUNDS_INQUIRY = OFFSET * 1 + 41;
    public static final int FUN_TYPE_PURE_RETRIEVE_APP = OFFSET * 1 + 42;
    public static final int FUN_TYPE_PURE_UPDATE_APP = OFFSET * 1 + 43;
    public static final int FUN_TYPE_PURE_AUTH_APP = OFFSET * 1 + 44;
    public static final int FUN_PREAUTH_ORIZATION = OFFSET * 1 + 45;


}
