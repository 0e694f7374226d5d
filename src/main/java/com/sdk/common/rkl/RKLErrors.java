/*
 * Error codes for the RKL module, each holding a fixed number from 1 to 7; code() prefixes that
 * number with the module value, so a module value of 12 gives ERROR_SAVE_CERT the code "12005".
 */
package com.sdk.common.rkl;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;

public enum RKLErrors implements ErrorCode {

    ERROR_READ_CERT(1),
    ERROR_READ_CA_CERT(2),
    ERROR_VERIFY_CERT(3),
    ERROR_NOT_CONSIST(4),
    ERROR_SAVE_CERT(5),
    ERROR_ROOT_BLACKLIST(6),
    ERROR_SAVE_KEYS(7);

    RKLErrors(int codeNumber) {
        CODE_NUMBER = codeNumber;
    }

    private final int CODE_NUMBER;

    @Override
    public ErrorModules getModuleCode() {
        return ErrorModules.MODULE_RKL;
    }

    @Override
    public int getValue() {
        return CODE_NUMBER;
    }

    @Override
    public String code() {
        return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
    }
}
