/*
 * Checked ASAP exception, built with or without a message, and the parent of XchgTimeoutException.
 */
package com.torrovik.asap.client.exception;

import com.torrovik.asap.exception.ASAPException;

public class XchgException extends ASAPException {
    public XchgException() {
    }

    public XchgException(String message) {
        super(message);
    }
}
