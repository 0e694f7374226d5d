/*
 * Checked ASAP exception, built with or without a message; neither constructor sets the numeric
 * code, so getCode returns 0.
 */
package com.torrovik.asap.client.exception;

import com.torrovik.asap.exception.ASAPException;

public class NotSuccessResponseException extends ASAPException {
    public NotSuccessResponseException() {
    }

    public NotSuccessResponseException(String message) {
        super(message);
    }
}
