/*
 * Maps each error reason to a fixed integer code, which Response stores and converts back.
 */
package com.sdk.common.cashbox.response;

public enum ErrorReason {
    CANCELLED_BY_USER_OR_USER_TIMEOUT(0),
    REFUSED_BY_HOST(1),
    REFUSED_BY_TERMINAL(2),
    NO_ERROR(3),
    OTHER_ERROR(4);

    public final int value;

    ErrorReason(int value) {
        this.value = value;
    }

    /**
     * Searches the constants one by one, so an unknown code such as 7 returns null, not
     * OTHER_ERROR.
     */
    public static ErrorReason fromValue(int value) {
        for (ErrorReason type : values()) {
            if (type.value == value)
                return type;
        }
        return null;
    }
}
