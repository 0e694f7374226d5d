/*
 * Value object for a form control's result: control id, entered value, error code as text, and
 * secure and timeout flags, all set only through the constructors.
 */
package com.sdk.common.ui;

public class FormResult {

    private String idControl;
    private String value;
    private String errorCode;
    private boolean secure;
    private boolean expiredTimeout;

    public String getIdControl() {
        return idControl;
    }

    public String getValue() {
        return value;
    }

    public FormResult() {
    }

    public boolean isExpiredTimeout() {
        return expiredTimeout;
    }

    /**
     * Leaves every other field null or false.
     */
    public FormResult(boolean expiredTimeout) {
        this.expiredTimeout = expiredTimeout;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Example: "42" gives 42, while null, "E1" or a value beyond int range all give -1.
     */
    public int getErrorCodeInt() {
        try {
            return Integer.parseInt(errorCode);
        } catch (Exception e) {
            return -1;
        }
    }

    public boolean isSecure() {
        return secure;
    }

    public FormResult(String idControl, String value, String errorCode) {
        this.idControl = idControl;
        this.value = value;
        this.errorCode = errorCode;
    }

    public FormResult(String idControl, String value, String errorCode, boolean secure) {
        this(idControl, value, errorCode);
        this.secure = secure;
    }
}
