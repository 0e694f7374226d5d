/*
 * Checked exception base that carries an ErrorCode alongside its message. The code-only
 * constructor uses an empty message.
 */
package com.torrovik.common;

public abstract class BaseCodeException extends Exception
{
    private final ErrorCode code;

    public BaseCodeException(ErrorCode code, String message)
    {
        super(message);
        this.code = code;
    }

    public BaseCodeException(ErrorCode code)
    {
        this(code, "");
    }

    public ErrorCode getErrorCode()
    {
        return code;
    }
}
