/*
 * Holds command names as string constants, each spelled exactly like its constant name, so code
 * can compare them with the CMD value that a Command returns from getCommand. The class has no
 * behavior beyond these constants.
 */
package com.sdk.common.messages.aria.common;

/**
 * Basic command names.
 */
@SuppressWarnings("ALL")
public class CommandsDictionary {
    /**
     * Matching with String.equals is case-sensitive, so a CMD of "read_card" would not equal this
     * value.
     */
    public final static String READ_CARD = "READ_CARD";
    public final static String LOCAL_READ_CARD = "LOCAL_READ_CARD";
    public final static String BEGIN_EMV_TRX = "BEGIN_EMV_TRX";
    public final static String COMPLETE_EMV_TRX = "COMPLETE_EMV_TRX";
    public final static String BEGIN_OFFLINE_TRX = "BEGIN_OFFLINE_TRX";
    public final static String UPLOAD_OFFLINE_TRX = "UPLOAD_OFFLINE_TRX";
    public final static String LOG_SAVE_TRX = "LOG_SAVE_TRX";
    public final static String LOG_SEARCH = "LOG_SEARCH";
    public final static String END_TRX = "END_TRX";
    public final static String LOAD_KEYS = "LOAD_KEYS";
    public final static String LOAD_KLK = "LOAD_KLK";
    public final static String ECR_RESULT = "ECR_RESULT";
    public final static String CHECK_STOPLIST = "CHECK_STOPLIST";
    public final static String CHECK_FILES = "CHECK_FILES";
    public final static String FINISH = "FINISH";
    public final static String CHECK_BIN_RANGE = "CHECK_BIN_RANGE";
    public final static String UPDATE_STOPLISTS = "UPDATE_STOPLISTS";

    public final static String IDLE = "IDLE";
    public final static String PRINT = "PRINT";
    public final static String ENTER_PIN = "ENTER_PIN";
    public final static String SCAN_CODE = "SCAN_CODE";
    public final static String SEND_CERT = "SEND_CERT";
    public final static String NO_OP = "NO_OP";
    public final static String REINIT = "REINIT";
    public final static String EXEC_FLOW = "EXEC_FLOW";
    /**
     * Command.getOptions describes its options list as the one used in this operation mode.
     */
    public final static String EXEC_FORM = "EXEC_FORM";
    public final static String CONFIGURE = "CONFIGURE";
    public final static String ENCRYPT = "ENCRYPT";
    public final static String DECRYPT = "DECRYPT";
    public final static String PRINT_OFFLINE_LOG = "PRINT_OFFLINE_LOG";
    public final static String RESET_OFFLINE_LOG = "RESET_OFFLINE_LOG";
    public final static String UPGRADE_SW = "UPGRADE_SW";
    /**
     * Declared as static final rather than final static; the order of the modifiers does not
     * change the constant.
     */
    public static final String UPLOAD_OFFLINE_LOG = "UPLOAD_OFFLINE_LOG";
    public final static String SET_CLOCK = "SET_CLOCK";
    public final static String SET_RCPT_COUNTER = "SET_RCPT_COUNTER";
}
