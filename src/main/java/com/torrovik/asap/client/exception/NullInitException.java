/*
 * Checked ASAP exception, built with or without a message; getCode always returns 0 for it.
 */
package com.torrovik.asap.client.exception;

import com.torrovik.asap.exception.ASAPException;

public class NullInitException extends ASAPException {
    public NullInitException() {
    }

    public NullInitException(String message) {
        super(message);
    }
}
