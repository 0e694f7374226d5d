/*
 * Checked ASAP exception, built with or without a message; neither constructor sets the code, so
 * getCode returns 0.
 */
package com.torrovik.asap.client.exception;

import com.torrovik.asap.exception.ASAPException;

public class OtherRequestInProgressException extends ASAPException {
    public OtherRequestInProgressException() {
    }

    public OtherRequestInProgressException(String message) {
        super(message);
    }
}
