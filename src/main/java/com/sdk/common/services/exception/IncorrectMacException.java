/*
 * Unchecked exception for an incorrect MAC, adding no state beyond the ErrorCode and message of
 * its base.
 */
package com.sdk.common.services.exception;

import com.torrovik.common.ErrorCode;

public class IncorrectMacException extends BaseCodeException {

    public IncorrectMacException(ErrorCode code) {
        super(code);
    }

    public IncorrectMacException(ErrorCode code, String message) {
        super(code, message);
    }
}
