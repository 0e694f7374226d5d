/*
 * Identifies an error by a module plus a numeric value, and code() gives their combined string
 * form. CommonErrors holds the module-common errors.
 */
package com.torrovik.common;

public interface ErrorCode
{
    ErrorModules getModuleCode();
    int getValue();
    String code();

    static String success()
    {
        return "0";
    }

    enum CommonErrors implements ErrorCode
    {
        ERROR_OK(0),
        ERROR_NO_MEMORY(1),
        ERROR_NO_SUPPORT(2),
        ERROR_INVALID_ARG(3),
        ERROR_PROCESSING(5),

        ERROR_USER_CANCELLED(2000),
        ERROR_USER_TIMEOUT(2002),

        ERROR_COMMAND_NOT_SUPPORTED(2010),
        ;

        private final int code;

        CommonErrors(int code)
        {
            this.code = code;
        }

        @Override
        public ErrorModules getModuleCode()
        {
            return ErrorModules.MODULE_COMMON;
        }

        @Override
        public int getValue()
        {
            return this.code;
        }

        @Override
        public String code()
        {
            // Module value times 1000 plus the error value. ERROR_USER_CANCELLED gives "2000", and
            // ERROR_OK gives "0", the same string success() returns.
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }

        public String getStringValue()
        {
            return String.valueOf(this.code);
        }
    }
}
