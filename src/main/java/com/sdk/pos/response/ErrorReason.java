package com.sdk.pos.response;

/**
 * reason of error
 */
public enum ErrorReason {
    
    /**
     * Transaction cancelled by user or by user timeout
     */
    CANCELLED_BY_USER_OR_USER_TIMEOUT(0),
    
    /**
     * Transaction refused by host 
     */
    REFUSED_BY_HOST(1),
    
    /**
     * Transaction refused by terminal
     */
    REFUSED_BY_TERMINAL(2),
    
    /**
     * No error
     */
    NO_ERROR(3),
    
    /**
     * Other error
     */
    OTHER_ERROR(4);
    
    public final int value;
    
    /**
     * The numbers are separate from declaration order and are what Response stores.
     */
    ErrorReason (int value) {
        this.value = value;
    }
    
    /**
     * Linear search over five values; returns null for any number that is not listed.
     */
    public static ErrorReason fromValue(int value) {
        for (ErrorReason errorReason : ErrorReason.values()) {
            if (errorReason.value == value) {
                return errorReason;
            }  
        }
        return null;
    }
    
}
