/*
 * Exception that carries an ErrorCode through BaseCodeException. Its no-argument constructor
 * passes RKLErrors.ERROR_READ_CERT straight to super instead of chaining through this, with the
 * same result.
 */
package com.sdk.common.rkl.exception;

import com.torrovik.common.BaseCodeException;
import com.torrovik.common.ErrorCode;
import com.sdk.common.rkl.RKLErrors;

public class TerminalCertificateNotExistsException extends BaseCodeException {

    public TerminalCertificateNotExistsException(ErrorCode errorCode) {
        super(errorCode);
    }

    public TerminalCertificateNotExistsException() {
        super(RKLErrors.ERROR_READ_CERT);
    }
}
