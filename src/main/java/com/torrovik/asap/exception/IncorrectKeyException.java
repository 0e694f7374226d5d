/*
 * Checked ASAP exception for key errors, with an optional message.
 */
package com.torrovik.asap.exception;

public class IncorrectKeyException extends ASAPException {
    public IncorrectKeyException() {
    }

    public IncorrectKeyException(String message) {
        super(message);
    }
}
