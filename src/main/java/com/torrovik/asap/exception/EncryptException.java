/*
 * Checked ASAP exception for encryption failures, with an optional message.
 */
package com.torrovik.asap.exception;

public class EncryptException extends ASAPException {
    public EncryptException() {
    }

    public EncryptException(String message) {
        super(message);
    }
}
