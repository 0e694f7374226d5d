/*
 * Serial open failure carrying an ErrorCode; the no-argument form falls back to BaseSerial's
 * SERIAL_CANNOT_OPEN code.
 */
package com.torrovik.cardterminal.hal.exception.serial;

import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.common.BaseCodeException;
import com.torrovik.common.ErrorCode;

public class SerialOpenException extends BaseCodeException {
    public SerialOpenException(ErrorCode errorCode) {
        super(errorCode);
    }

    public SerialOpenException() {
        this(BaseSerial.SerialErrors.SERIAL_CANNOT_OPEN);
    }
}
