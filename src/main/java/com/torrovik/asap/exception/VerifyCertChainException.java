package com.torrovik.asap.exception;

/**
 * Subtype of IncorrectCertChainException, so handlers for the broader chain error also catch it.
 */
public class VerifyCertChainException extends IncorrectCertChainException {
    public VerifyCertChainException() {
    }

    public VerifyCertChainException(String message) {
        super(message);
    }
}
