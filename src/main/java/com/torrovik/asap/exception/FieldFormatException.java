/*
 * Checked ASAP exception that FieldsSerializer throws on a format mismatch or an inaccessible
 * field; it can also wrap a cause.
 */
package com.torrovik.asap.exception;

public class FieldFormatException extends ASAPException {
    public FieldFormatException() {
    }

    public FieldFormatException(String message) {
        super(message);
    }

    public FieldFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
