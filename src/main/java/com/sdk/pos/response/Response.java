package com.sdk.pos.response;

/**
 * Common outcome fields for every response; a new response reads as not successful with
 * OTHER_ERROR.
 */
public abstract class Response {
    protected int success;
    /**
     * Stored as the int code so getErrorReason can turn it back into an ErrorReason.
     */
    protected int errorReason = ErrorReason.OTHER_ERROR.value;
    
    public boolean isSuccess() {
        // Only the value 1 counts as success.
        return (success == 1);
    }
    
    /**
     * For getting  reason of error if the operation wasn't successful
     * @return the reason of error
     */
    public ErrorReason getErrorReason() {
        // Can return null if errorReason holds a code that ErrorReason does not list.
        return ErrorReason.fromValue(errorReason);
    }
    
    public void setErrorReason(ErrorReason reason) {
        // Throws NullPointerException if reason is null.
        errorReason = reason.value;
    }
  
    public void setSuccess(boolean b) {
        success = (b) ? 1 : 0;
    }
}
