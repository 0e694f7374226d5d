/*
 * Exception that carries an ErrorCode through BaseCodeException. With no argument it uses
 * RKLErrors.ERROR_READ_CERT, the same default as GetCertificateException and
 * TerminalCertificateNotExistsException.
 */
package com.sdk.common.rkl.exception;

import com.torrovik.common.BaseCodeException;
import com.torrovik.common.ErrorCode;
import com.sdk.common.rkl.RKLErrors;

public class CADCertificateNotExistsException extends BaseCodeException {

    public CADCertificateNotExistsException(ErrorCode errorCode) {
        super(errorCode);
    }

    public CADCertificateNotExistsException() {
        this(RKLErrors.ERROR_READ_CERT);
    }

}
