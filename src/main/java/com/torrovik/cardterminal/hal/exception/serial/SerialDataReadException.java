/*
 * Serial read failure carrying an ErrorCode; the no-argument form falls back to
 * SERIAL_READ_WRITE_ERROR, the same code the write exception uses.
 */
package com.torrovik.cardterminal.hal.exception.serial;

import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.common.BaseCodeException;
import com.torrovik.common.ErrorCode;

public class SerialDataReadException extends BaseCodeException {
    public SerialDataReadException(ErrorCode errorCode) {
        super(errorCode);
    }

    public SerialDataReadException() {
        this(BaseSerial.SerialErrors.SERIAL_READ_WRITE_ERROR);
    }
}
