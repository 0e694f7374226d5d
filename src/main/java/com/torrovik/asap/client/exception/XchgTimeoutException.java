/*
 * Subtype of XchgException that needs a message, so handlers catching XchgException also catch it.
 */
package com.torrovik.asap.client.exception;

public class XchgTimeoutException extends XchgException {
    public XchgTimeoutException(String message) {
        super(message);
    }
}
