/*
 * Serial failure carrying an ErrorCode; the no-argument form falls back to BaseSerial's
 * SERIAL_NOT_OPENED code.
 */
package com.torrovik.cardterminal.hal.exception.serial;

import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.common.BaseCodeException;
import com.torrovik.common.ErrorCode;

public class SerialNotOpenedException extends BaseCodeException {
    public SerialNotOpenedException(ErrorCode errorCode) {
        super(errorCode);
    }

    public SerialNotOpenedException() {
        this(BaseSerial.SerialErrors.SERIAL_NOT_OPENED);
    }
}
