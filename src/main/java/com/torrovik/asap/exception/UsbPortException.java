/*
 * Checked ASAP exception for USB port errors that always needs a message.
 */
package com.torrovik.asap.exception;

public class UsbPortException extends ASAPException {
    public UsbPortException(String message) {
        super(message);
    }
}
