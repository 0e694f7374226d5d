/*
 * Implements the serial-port interface with nothing behind it: the port and open hooks, write and
 * close do nothing, and every read overload returns an empty array at once, ignoring timeouts,
 * byte limits and terminators. The read that declares the serial exceptions never throws any of
 * them, so callers always get zero bytes instead of an error.
 */
package com.torrovik.cardterminal.hal.tap2phone;

import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataReadException;
import com.torrovik.cardterminal.hal.exception.serial.SerialHardwareException;
import com.torrovik.cardterminal.hal.exception.serial.SerialInvalidParamsException;
import com.torrovik.cardterminal.hal.exception.serial.SerialNotOpenedException;
import com.torrovik.cardterminal.hal.exception.serial.SerialOpenException;
import com.torrovik.cardterminal.hal.exception.serial.SerialTimeoutException;

public class Serial extends BaseSerial {
    public Serial(){}

    @Override
    protected void initPort(Port serialNumber) {
    }

    @Override
    protected void initOpen(BaseSerial.BaudRate baudRate, BaseSerial.DataBits dataBits, BaseSerial.Parity parity, BaseSerial.StopBits stopBits) {
    }

    public void write(byte[] data){
    }

    /**
     * An empty array is returned whatever maxBytes is, so no data ever arrives through any read.
     */
    public byte[] read(int maxBytes) {
        return new byte[0];
    }

    ;
    public byte[] read(int timeoutInMs, int maxBytes) {
        return new byte[0];
    }

    ;
    public byte[] read(int timeoutInMs, int maxBytes, BaseSerial.Terminator terminator) throws SerialNotOpenedException, SerialInvalidParamsException, SerialDataReadException, SerialTimeoutException, SerialHardwareException, SerialOpenException {
        return new byte[0];
    }

    public void close(){

    }
}
