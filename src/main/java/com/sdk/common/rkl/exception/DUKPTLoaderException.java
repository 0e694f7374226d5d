/*
 * Exception that carries an ErrorCode through BaseCodeException. It has no default, so every throw
 * site must supply the code.
 */
package com.sdk.common.rkl.exception;

import com.torrovik.common.BaseCodeException;
import com.torrovik.common.ErrorCode;

public class DUKPTLoaderException extends BaseCodeException {


    public DUKPTLoaderException(ErrorCode errorCode) {
        super(errorCode);
    }

}
