/*
 * Printer error codes 3, 5 and 7 under the printer module, and code() turns each into one decimal
 * string.
 */
package com.torrovik.cardterminal.hal.exception.printer;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;

public enum  PrinterErrors implements ErrorCode {
    ERROR_PRN_PAPEROUT(3),
    ERROR_PRN_OVERHEAT(5),
    ERROR_PRINTER_IS_BROKEN(7);

    private final int code;

    PrinterErrors(int code) {
        this.code = code;
    }

    @Override
    public ErrorModules getModuleCode() {
        return ErrorModules.MODULE_PRINTER;
    }

    @Override
    public int getValue() {
        return code;
    }

    @Override
    public String code() {
        // Module value times 1000 plus the local value, so a module value of 2 with
        // ERROR_PRN_OVERHEAT (5) gives "2005".
        return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
    }
}
