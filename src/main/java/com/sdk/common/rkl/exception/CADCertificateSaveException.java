/*
 * Exception that carries an ErrorCode through BaseCodeException. With no argument it defaults to
 * RKLErrors.ERROR_SAVE_CERT, which the Root and Terminal save exceptions also use.
 */
package com.sdk.common.rkl.exception;

import com.torrovik.common.BaseCodeException;
import com.torrovik.common.ErrorCode;
import com.sdk.common.rkl.RKLErrors;

public class CADCertificateSaveException extends BaseCodeException {

    public CADCertificateSaveException(ErrorCode errorCode) {
        super(errorCode);
    }

    public CADCertificateSaveException() {
       this(RKLErrors.ERROR_SAVE_CERT);
    }

}
