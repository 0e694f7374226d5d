/*
 * A BaseCodeException subtype with no behaviour of its own; it carries an ErrorCode and, if one is
 * given, the message of a nested exception.
 */
package com.sdk.common.exception;

import com.torrovik.common.BaseCodeException;
import com.torrovik.common.ErrorCode;

public class MacException extends BaseCodeException {
    public MacException(ErrorCode errorCode) {
        super(errorCode);
    }

    public MacException(ErrorCode errorCode, String nestedExceptionMessage) {
        super(errorCode, nestedExceptionMessage);
    }
}
