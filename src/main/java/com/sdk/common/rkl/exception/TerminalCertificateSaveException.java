/*
 * Exception that carries an ErrorCode through BaseCodeException. It defaults to
 * RKLErrors.ERROR_SAVE_CERT, and a specific ErrorCode passed to the other constructor replaces
 * that default.
 */
package com.sdk.common.rkl.exception;

import com.torrovik.common.BaseCodeException;
import com.torrovik.common.ErrorCode;
import com.sdk.common.rkl.RKLErrors;

public class TerminalCertificateSaveException extends BaseCodeException {

    public TerminalCertificateSaveException(ErrorCode errorCode) {
        super(errorCode);
    }

    public TerminalCertificateSaveException() {
       this(RKLErrors.ERROR_SAVE_CERT);
    }

}
