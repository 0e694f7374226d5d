/*
 * Checked ASAP exception and the common parent of the incomplete and verify chain exceptions.
 */
package com.torrovik.asap.exception;

public class IncorrectCertChainException extends ASAPException {
    public IncorrectCertChainException() {
    }

    public IncorrectCertChainException(String message) {
        super(message);
    }
}
