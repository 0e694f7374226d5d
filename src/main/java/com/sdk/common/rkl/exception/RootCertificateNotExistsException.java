/*
 * Exception that carries an ErrorCode through BaseCodeException. It defaults to
 * RKLErrors.ERROR_READ_CA_CERT, unlike the CAD and Terminal not-exists exceptions, which default
 * to ERROR_READ_CERT.
 */
package com.sdk.common.rkl.exception;

import com.torrovik.common.BaseCodeException;
import com.torrovik.common.ErrorCode;
import com.sdk.common.rkl.RKLErrors;

public class RootCertificateNotExistsException extends BaseCodeException {


    public RootCertificateNotExistsException(ErrorCode errorCode) {
        super(errorCode);
    }

    public RootCertificateNotExistsException() {
       this(RKLErrors.ERROR_READ_CA_CERT);
    }
}
