/*
 * Exception that carries an ErrorCode through BaseCodeException. With no argument it uses
 * CADLogic.CADErrors.CAD_MISSED_STX, as CADMisseSTXException also does.
 */
package com.sdk.common.rkl.exception;

import com.torrovik.common.BaseCodeException;
import com.torrovik.common.ErrorCode;
import com.sdk.common.rkl.CADLogic;

public class CADMissedSTXException extends BaseCodeException {

    public CADMissedSTXException(ErrorCode errorCode) {
        super(errorCode);
    }

    public CADMissedSTXException() {
        this(CADLogic.CADErrors.CAD_MISSED_STX);
    }

}
