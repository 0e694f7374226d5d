/*
 * Serial write failure carrying an ErrorCode; the no-argument form falls back to
 * SERIAL_READ_WRITE_ERROR, the same code the read exception uses.
 */
package com.torrovik.cardterminal.hal.exception.serial;

import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.common.BaseCodeException;
import com.torrovik.common.ErrorCode;

public class SerialDataWriteException extends BaseCodeException {
    public SerialDataWriteException(ErrorCode errorCode) {
        super(errorCode);
    }

    public SerialDataWriteException() {
        this(BaseSerial.SerialErrors.SERIAL_READ_WRITE_ERROR);
    }
}
