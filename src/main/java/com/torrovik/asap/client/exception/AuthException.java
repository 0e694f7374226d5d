/*
 * Checked ASAP exception for authentication failures, built with or without a message.
 */
package com.torrovik.asap.client.exception;

import com.torrovik.asap.exception.ASAPException;

public class AuthException extends ASAPException {
    public AuthException() {
    }

    public AuthException(String message) {
        super(message);
    }
}
