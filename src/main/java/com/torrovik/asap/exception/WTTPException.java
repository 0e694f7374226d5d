/*
 * Checked ASAP exception for WTTP errors that always needs a message.
 */
package com.torrovik.asap.exception;

public class WTTPException extends ASAPException {
    public WTTPException(String message) {
        super(message);
    }
}
