/*
 * Subtype of IncorrectCertChainException, so handlers for the broader chain error also catch it.
 */
package com.torrovik.asap.exception;

public class IncompleteCertChainException extends IncorrectCertChainException {
    public IncompleteCertChainException() {
    }

    public IncompleteCertChainException(String message) {
        super(message);
    }
}
