/*
 * Bare checked exception, outside the ErrorCode scheme; no message or code is attached.
 */
package com.sdk.common.rkl.exception;

public class KDMCertificateSignatureException extends Exception {

    public KDMCertificateSignatureException() {
        super();
    }

}
