/*
 * Pairs a PrinterErrors constant with the message key PRINT_MSG_ERROR_ followed by that constant's
 * name.
 */
package com.torrovik.cardterminal.hal.exception.printer;

import com.torrovik.common.BaseCodeException;

public class PrintException extends BaseCodeException {
    public PrintException(PrinterErrors errors){
        super(errors, "PRINT_MSG_ERROR_"+errors.name());
    }
}
