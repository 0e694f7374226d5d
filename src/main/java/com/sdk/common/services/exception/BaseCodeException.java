/*
 * Base unchecked exception that carries an ErrorCode alongside its message; the one-argument
 * constructor uses an empty message.
 */
package com.sdk.common.services.exception;

import com.torrovik.common.ErrorCode;

public abstract class BaseCodeException extends RuntimeException {

    private final ErrorCode code;

    public BaseCodeException(ErrorCode code, String message) {
        super(message);
        this.code = code;
    }

    public BaseCodeException(ErrorCode code) {
        this(code, "");
    }

    public ErrorCode getErrorCode() {
        return code;
    }
}
