/*
 * ASAP exception, unrelated to XchgTimeoutException by inheritance; it takes an optional message.
 */
package com.torrovik.asap.exception;

public class TimeoutException extends ASAPException {
    public TimeoutException() {
    }

    public TimeoutException(String message) {
        super(message);
    }
}
