/*
 * A BaseCodeException subtype with no behaviour of its own; it carries an ErrorCode and, if one is
 * given, the message of a nested exception.
 */
package com.sdk.common.exception;

import com.torrovik.common.BaseCodeException;
import com.torrovik.common.ErrorCode;

public class NetworkException extends BaseCodeException {
    public NetworkException(ErrorCode errorCode) {
        super(errorCode);
    }
    public NetworkException(ErrorCode errorCode, String nestedExceptionMessage) {
        super(errorCode, nestedExceptionMessage);
    }
}
