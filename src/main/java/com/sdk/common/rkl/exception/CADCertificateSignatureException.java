/*
 * Exception that carries an ErrorCode through BaseCodeException. With no argument it takes
 * RKLErrors.ERROR_VERIFY_CERT, the same default as TerminalCertificateSignatureException, so only
 * the type tells them apart.
 */
package com.sdk.common.rkl.exception;

import com.torrovik.common.BaseCodeException;
import com.torrovik.common.ErrorCode;
import com.sdk.common.rkl.RKLErrors;

public class CADCertificateSignatureException extends BaseCodeException {

    public CADCertificateSignatureException(ErrorCode errorCode) {
        super(errorCode);
    }

    public CADCertificateSignatureException() {
        this(RKLErrors.ERROR_VERIFY_CERT);
    }

}
