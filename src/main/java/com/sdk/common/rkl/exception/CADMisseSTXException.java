/*
 * Exception that carries an ErrorCode through BaseCodeException. The default constructor uses
 * CADLogic.CADErrors.CAD_MISSED_STX, the same code CADMissedSTXException defaults to.
 */
package com.sdk.common.rkl.exception;

import com.torrovik.common.BaseCodeException;
import com.torrovik.common.ErrorCode;
import com.sdk.common.rkl.CADLogic;

public class CADMisseSTXException extends BaseCodeException {

    public CADMisseSTXException(ErrorCode errorCode) {
        super(errorCode);
    }

    public CADMisseSTXException() {
       this(CADLogic.CADErrors.CAD_MISSED_STX);
    }

}
