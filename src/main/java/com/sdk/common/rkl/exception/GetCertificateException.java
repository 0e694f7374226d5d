/*
 * Exception that carries an ErrorCode through BaseCodeException. The no-argument constructor
 * chains to the other one with RKLErrors.ERROR_READ_CERT as the default code.
 */
package com.sdk.common.rkl.exception;

import com.torrovik.common.BaseCodeException;
import com.torrovik.common.ErrorCode;
import com.sdk.common.rkl.RKLErrors;

public class GetCertificateException extends BaseCodeException {

    public GetCertificateException(ErrorCode errorCode) {
        super(errorCode);
    }

    public GetCertificateException() {
       this(RKLErrors.ERROR_READ_CERT);
    }
}
