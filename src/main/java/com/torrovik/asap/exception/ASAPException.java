/*
 * Root checked exception for the library. Besides a message and cause it can carry an int code,
 * which stays 0 unless the int constructor is used; that constructor leaves the message null.
 */
package com.torrovik.asap.exception;

public class ASAPException extends Exception {
    private int code;

    public ASAPException() {
    }

    public ASAPException(String message) {
        super(message);
    }

    public ASAPException(int code) {
        this.code = code;
    }

    public ASAPException(String message, Throwable cause) {
        super(message, cause);
    }

    public int getCode() {
        return code;
    }
}
