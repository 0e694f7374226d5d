/*
 * Exception that carries an ErrorCode through BaseCodeException. With no argument it defaults to
 * RKLErrors.ERROR_VERIFY_CERT, which is also the default of CADCertificateSignatureException.
 */
package com.sdk.common.rkl.exception;

import com.torrovik.common.BaseCodeException;
import com.torrovik.common.ErrorCode;
import com.sdk.common.rkl.RKLErrors;

public class TerminalCertificateSignatureException extends BaseCodeException {
    public TerminalCertificateSignatureException(ErrorCode errorCode) {
        super(errorCode);
    }

    public TerminalCertificateSignatureException() {
           this(RKLErrors.ERROR_VERIFY_CERT);
    }
}
