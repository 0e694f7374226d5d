/*
 * Holds default timeouts, one public int constant per command or screen, for use when a command
 * carries no timeout of its own. Command.getTimeout reads OP_TIMEOUT as seconds and multiplies it
 * by 1000, so a value returned from getDefaultTimeout is compared in milliseconds: an OP_TIMEOUT
 * of "30" gives 30000, the same as TIMEOUT_PIN_ENTRY.
 */
package com.sdk.common.messages.aria.common;

/**
 * Default timeouts per command.
 */
@SuppressWarnings("ALL")
public class CommandDefaultTimeouts {
    public static final int TIMEOUT_WRONG_PIN = 3500;

    public static final int TIMEOUT_PAPER_IS_BACK = 1500;

    public static final int TIMEOUT_USER_SELECTION = 15000;

    public static final int TIMEOUT_LABEL = 3000;

    public static final int TIMEOUT_SHOW_KEYS = 60000;

    public static final int TIMEOUT_PIN_ENTRY = 30000;

    public static final int TIMEOUT_OFFLINE_MENU = 30000;

    public static final int TIMEOUT_DISP_ERROR = 10000;

    public static final int TIMEOUT_ENTER_DATA = 180000;

    public static final int TIMEOUT_DISP_SUCCESS = 1500;

    public static final int TIMEOUT_ENTER_PIN = 30000;

    public static final int TIMEOUT_FILE_DOWNLOAD = 90000;

    /**
     * The smallest value here; read as milliseconds it is a tenth of a second.
     */
    public static final int TIMEOUT_CHECK_PAPER = 100;

    public static final int TIMEOUT_CUT_OFF_CHECK = 2500;

    public static final int TIMEOUT_ECR_REQUEST = 30000;

    public static final int TIMEOUT_EXEC_FORM = 30000;

    public static final int TIMEOUT_HOST_REPLY = 45000;

    public static final int TIMEOUT_READ_CARD = 45000;

    /**
     * The largest value here; read as milliseconds it is five minutes.
     */
    public static final int TIMEOUT_IDLE = 300000;
}
