/*
 * Serial timeout failure carrying an ErrorCode; the no-argument form falls back to BaseSerial's
 * SERIAL_TIMEOUT code.
 */
package com.torrovik.cardterminal.hal.exception.serial;

import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.common.BaseCodeException;
import com.torrovik.common.ErrorCode;

public class SerialTimeoutException extends BaseCodeException {
    public SerialTimeoutException(ErrorCode errorCode) {
        super(errorCode);
    }

    public SerialTimeoutException() {
        this(BaseSerial.SerialErrors.SERIAL_TIMEOUT);
    }
}
