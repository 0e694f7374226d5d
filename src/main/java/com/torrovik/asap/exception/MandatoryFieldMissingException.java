/*
 * Checked ASAP exception for a missing mandatory field, with an optional message.
 */
package com.torrovik.asap.exception;

public class MandatoryFieldMissingException extends ASAPException {
    public MandatoryFieldMissingException() {
    }

    public MandatoryFieldMissingException(String message) {
        super(message);
    }
}
