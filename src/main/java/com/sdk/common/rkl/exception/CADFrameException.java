/*
 * Exception that carries an ErrorCode through BaseCodeException. Its default code,
 * CAD_FRAME_ERROR, comes from CADLogic.CADErrors rather than from RKLErrors.
 */
package com.sdk.common.rkl.exception;

import com.torrovik.common.BaseCodeException;
import com.torrovik.common.ErrorCode;
import com.sdk.common.rkl.CADLogic;

public class CADFrameException extends BaseCodeException {

    public CADFrameException(ErrorCode errorCode) {
        super(errorCode);
    }

    public CADFrameException() {
       this(CADLogic.CADErrors.CAD_FRAME_ERROR);
    }

}
