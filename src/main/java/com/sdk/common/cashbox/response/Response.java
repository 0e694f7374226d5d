/*
 * Base for all terminal responses, holding a success flag, error reason, error message and
 * operation code that subclasses extend with their own fields.
 */
package com.sdk.common.cashbox.response;

public class Response {
    /**
     * Stored as an int: 1 means success, and any other value, including the default 0, means
     * failure.
     */
    protected int success;
    /**
     * Until setErrorReason is called, getErrorReason reports OTHER_ERROR, even for a response
     * marked as successful.
     */
    protected int errorReason = ErrorReason.OTHER_ERROR.value;
    protected String errorMessage;
    protected int opCode;

    public boolean isSuccess() {
        return success == 1;
    }

    public void setSuccess(boolean success) {
        this.success = success ? 1 : 0;
    }

    public ErrorReason getErrorReason() {
        // Returns null if the stored code matches no constant.
        return ErrorReason.fromValue(this.errorReason);
    }

    public void setErrorReason(ErrorReason errorReason) {
        // A null argument throws NullPointerException because value is read directly.
        this.errorReason = errorReason.value;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public int getOpCode() {
        return this.opCode;
    }

    public void setOpCode(int opCode) {
        this.opCode = opCode;
    }

    @Override
    public String toString() {
        return "Response{success=" + success + ", errorReason=" + errorReason + ", errorMessage='" + errorMessage
                + "', opCode=" + opCode + "}";
    }
}
