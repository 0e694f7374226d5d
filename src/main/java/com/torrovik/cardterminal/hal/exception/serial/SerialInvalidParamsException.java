/*
 * Serial parameter failure carrying an ErrorCode; the no-argument form falls back to BaseSerial's
 * SERIAL_INVALID_PARAMS code.
 */
package com.torrovik.cardterminal.hal.exception.serial;

import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.common.BaseCodeException;
import com.torrovik.common.ErrorCode;

public class SerialInvalidParamsException extends BaseCodeException {
    public SerialInvalidParamsException(ErrorCode errorCode) {
        super(errorCode);
    }

    public SerialInvalidParamsException() {
        this(BaseSerial.SerialErrors.SERIAL_INVALID_PARAMS);
    }
}
