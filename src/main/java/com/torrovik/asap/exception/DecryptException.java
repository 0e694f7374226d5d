/*
 * Checked ASAP exception for decryption failures, with an optional message.
 */
package com.torrovik.asap.exception;

public class DecryptException extends ASAPException {
    public DecryptException() {
    }

    public DecryptException(String message) {
        super(message);
    }
}
