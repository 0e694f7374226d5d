/*
 * A BaseCodeException subtype that carries an ErrorCode and, through the two-argument constructor,
 * the message of a nested exception; it adds no behaviour of its own.
 */
package com.sdk.common.exception;

import com.torrovik.common.BaseCodeException;
import com.torrovik.common.ErrorCode;

public class AndroidKeyStoreException extends BaseCodeException {
    public AndroidKeyStoreException(ErrorCode errorCode, String nestedExceptionMessage) {
        super(errorCode, nestedExceptionMessage);
    }
    public AndroidKeyStoreException(ErrorCode errorCode) {
        super(errorCode);
    }
}
