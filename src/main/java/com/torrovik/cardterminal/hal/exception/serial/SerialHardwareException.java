/*
 * Serial hardware failure carrying an ErrorCode; the no-argument form falls back to BaseSerial's
 * SERIAL_NOT_AVAILABLE.
 */
package com.torrovik.cardterminal.hal.exception.serial;

import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.common.BaseCodeException;
import com.torrovik.common.ErrorCode;

public class SerialHardwareException extends BaseCodeException {
    public SerialHardwareException(ErrorCode errorCode) {
        super(errorCode);
    }

    public SerialHardwareException() {
        this(BaseSerial.SerialErrors.SERIAL_NOT_AVAILABLE);
    }
}
