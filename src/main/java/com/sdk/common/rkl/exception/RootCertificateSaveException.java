/*
 * Exception that carries an ErrorCode through BaseCodeException. Its default
 * RKLErrors.ERROR_SAVE_CERT is shared with the CAD and Terminal save exceptions, so catch by type
 * to tell them apart.
 */
package com.sdk.common.rkl.exception;

import com.torrovik.common.BaseCodeException;
import com.torrovik.common.ErrorCode;
import com.sdk.common.rkl.RKLErrors;

public class RootCertificateSaveException extends BaseCodeException {


    public RootCertificateSaveException(ErrorCode errorCode) {
        super(errorCode);
    }

    public RootCertificateSaveException() {
       this(RKLErrors.ERROR_SAVE_CERT );
    }

}
