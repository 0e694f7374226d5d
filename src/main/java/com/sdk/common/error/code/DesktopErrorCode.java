/*
 * Error codes for the desktop module; code() turns each one into a decimal string equal to module
 * value * 1000 + constant value.
 */
package com.sdk.common.error.code;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;

public enum DesktopErrorCode implements ErrorCode {
    ERROR_FORM_NOT_FOUND(1),
    ERROR_NO_MODELESS_WND(2),
    ERROR_FONT_NOT_FOUND(3),
    ;

    private int code;

    DesktopErrorCode(int code) {
        this.code = code;
    }

    @Override
    public ErrorModules getModuleCode() {
        return ErrorModules.MODULE_DESKTOP;
    }

    @Override
    public int getValue() {
        return code;
    }

    @Override
    public String code() {
        // All values here are below 1000, so the last three digits give the constant;
        // ERROR_FONT_NOT_FOUND ends in 003.
        return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
    }
}
