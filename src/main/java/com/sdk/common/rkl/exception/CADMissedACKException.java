/*
 * Exception that carries an ErrorCode through BaseCodeException. The default constructor takes
 * CADLogic.CADErrors.CAD_MISSED_ACK, and callers may pass any other ErrorCode instead.
 */
package com.sdk.common.rkl.exception;

import com.torrovik.common.BaseCodeException;
import com.torrovik.common.ErrorCode;
import com.sdk.common.rkl.CADLogic;

public class CADMissedACKException extends BaseCodeException {

    public CADMissedACKException(ErrorCode errorCode) {
        super(errorCode);
    }

    public CADMissedACKException() {
        this(CADLogic.CADErrors.CAD_MISSED_ACK);
    }
}
