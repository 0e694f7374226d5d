/*
 * Exception that carries an ErrorCode through BaseCodeException. The no-argument constructor
 * defaults to RKLErrors.ERROR_ROOT_BLACKLIST, a code that no other exception here uses by default.
 */
package com.sdk.common.rkl.exception;

import com.torrovik.common.BaseCodeException;
import com.torrovik.common.ErrorCode;
import com.sdk.common.rkl.RKLErrors;

public class RootCertificateBlacklistException extends BaseCodeException {

    public RootCertificateBlacklistException(ErrorCode errorCode) {
        super(errorCode);
    }

    public RootCertificateBlacklistException() {
        this(RKLErrors.ERROR_ROOT_BLACKLIST);
    }

}
