/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.sdk.common.cashbox.privat;

public class IncorrectValueException extends RuntimeException {
    public IncorrectValueException(String errorMessage) {
        super(errorMessage);
    }
}
