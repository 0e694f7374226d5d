/*
 * Central registry of numeric protocol field codes and the one Format each code must use.
 * FieldsSerializer calls getFormat for every annotated field and rejects any annotation whose
 * format differs from the entry here. So adding a new field code means adding both a constant and
 * a map entry, or serialization of that field fails. The nested enum maps named transaction
 * outcomes to their numeric status values.
 */
package com.torrovik.asap.protocol;

import java.util.HashMap;

public class ASAPFieldConstants {
    public static final int AMOUNT_CODE = 0;
    public static final int CURRENCY_CODE = 4;
    public static final int HOST_DATE_TIME_CODE = 6;
    public static final int READ_TYPE_CODE = 8;
    public static final int PAN_CODE = 10;
    public static final int PAN_HASH_CODE = 11;
    public static final int TRACK2_CODE = 12;
    public static final int AUTH_CODE_CODE = 13;
    public static final int REF_NUMBER_CODE = 14;
    public static final int RESP_CODE_CODE = 15;
    public static final int TOKEN = 16;
    public static final int RESP_CODE_DESC_CODE = 19;
    public static final int EXT_DEVICE_DATE_TIME_CODE = 21;
    public static final int COMM_SERVER_TRX_ID_CODE = 23;
    public static final int OPERATION_CODE_CODE = 25;
    public static final int UNIQ_TRX_NUM_CODE = 26;
    public static final int EXT_DEVICE_ID_CODE = 27;
    public static final int MERCHANT_ID_CODE = 28;
    public static final int ACQUIRING_BANK = 31;
    public static final int TRX_STATUS_CODE = 39;
    public static final int COMMAND_MODE = 65;
    public static final int PRINT_DATA_CODE = 90;
    public static final int TRX_SUCCESS = 100;
    public static final int TRX_ERROR_REASON = 101;
    public static final int CERTS_PEM_CODE = 1000;
    public static final int CONTROL_DATA_CODE = 1001;
    public static final int DEBUG_DATA_1 = 2000;
    public static final int HTTP_ADDRESS = 3001;
    public static final int HTTP_METHOD = 3002;
    public static final int HTTP_HEADER = 3003;
    public static final int HTTP_DATA = 3004;
    public static final int HTTP_ERROR = 3005;

    /**
     * Filled once in the static block and only read afterwards; its key is the field code and its
     * value the required format.
     */
    private static final HashMap<Integer, Format> fieldToFormat = new HashMap<>();

    static {
        // An ASAPField whose code has no entry here makes getFormat return null, and
        // validateFormat then throws for any non-null format.
        fieldToFormat.put(AMOUNT_CODE, Format.INT);
        fieldToFormat.put(CURRENCY_CODE, Format.INT);
        fieldToFormat.put(HOST_DATE_TIME_CODE, Format.STR);
        fieldToFormat.put(READ_TYPE_CODE, Format.INT);
        fieldToFormat.put(PAN_CODE, Format.STR);
        fieldToFormat.put(PAN_HASH_CODE, Format.STR);
        fieldToFormat.put(TRACK2_CODE, Format.STR);
        fieldToFormat.put(AUTH_CODE_CODE, Format.STR);
        fieldToFormat.put(REF_NUMBER_CODE, Format.STR);
        fieldToFormat.put(RESP_CODE_CODE, Format.STR);
        fieldToFormat.put(TOKEN, Format.STR);
        fieldToFormat.put(RESP_CODE_DESC_CODE, Format.STR);
        fieldToFormat.put(EXT_DEVICE_DATE_TIME_CODE, Format.STR);
        fieldToFormat.put(COMM_SERVER_TRX_ID_CODE, Format.STR);
        fieldToFormat.put(OPERATION_CODE_CODE, Format.INT);
        fieldToFormat.put(UNIQ_TRX_NUM_CODE, Format.STR);
        fieldToFormat.put(EXT_DEVICE_ID_CODE, Format.STR);
        fieldToFormat.put(MERCHANT_ID_CODE, Format.STR);
        fieldToFormat.put(ACQUIRING_BANK, Format.STR);
        fieldToFormat.put(TRX_STATUS_CODE, Format.STR);
        fieldToFormat.put(COMMAND_MODE, Format.INT);
        // PRINT_DATA_CODE, DEBUG_DATA_1 and HTTP_DATA are the codes that use B64.
        fieldToFormat.put(PRINT_DATA_CODE, Format.B64);
        fieldToFormat.put(TRX_SUCCESS, Format.INT);
        fieldToFormat.put(TRX_ERROR_REASON, Format.INT);
        fieldToFormat.put(CERTS_PEM_CODE, Format.STR);
        // BIN is used only for CONTROL_DATA_CODE (1001), matching the annotations on AuthRequest
        // and AuthResponse.
        fieldToFormat.put(CONTROL_DATA_CODE, Format.BIN);
        fieldToFormat.put(DEBUG_DATA_1, Format.B64);
        fieldToFormat.put(HTTP_ADDRESS, Format.STR);
        fieldToFormat.put(HTTP_METHOD, Format.STR);
        fieldToFormat.put(HTTP_HEADER, Format.STR);
        fieldToFormat.put(HTTP_DATA, Format.B64);
        fieldToFormat.put(HTTP_ERROR, Format.INT);
    }

    /**
     * Package-private lookup; for example getFormat(3004) returns B64 and getFormat(7) returns
     * null.
     */
    static Format getFormat(int fieldCode) {
        return fieldToFormat.get(fieldCode);
    }

    /**
     * Transaction status values; the numbers are not contiguous and are spread across several
     * ranges.
     */
    public enum TrxStatusCode {
        SUCCESS(0),
        TERMINAL_ERROR(2),

        USER_CANCELLED(2000),
        TERMINAL_TIMEOUT(2002),

        /**
         * HOST_ERROR is 2000001, so code() returns the string "2000001".
         */
        HOST_ERROR(2000001);

        int trxStatusCode;

        TrxStatusCode(int trxStatusCode) {
            this.trxStatusCode = trxStatusCode;
        }

        /**
         * Returns the number as a decimal string, matching the STR format that TRX_STATUS_CODE
         * (39) is registered with.
         */
        public String code() {
            return String.valueOf(trxStatusCode);
        }
    }
}
