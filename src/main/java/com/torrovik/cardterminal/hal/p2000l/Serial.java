/*
 * Serial access for the p2000L goes through a binder object that is picked by port type. Each
 * public method first checks that a binder exists, then delegates to it. Any exception from the
 * binder is logged and turned into a typed serial exception, chosen by looking for fixed
 * substrings in its message. initPort must pick a binder before any other call, or those calls
 * throw SerialHardwareException. After that, initOpen opens and configures the port, write and the
 * three read overloads move data, and close releases it. The timed read polls the binder in
 * bounded chunks until a terminator, a byte limit or an overall deadline ends it.
 */
package com.torrovik.cardterminal.hal.p2000l;

import android.util.Log;

import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.cardterminal.hal.exception.serial.SerialCloseException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataReadException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataWriteException;
import com.torrovik.cardterminal.hal.exception.serial.SerialHardwareException;
import com.torrovik.cardterminal.hal.exception.serial.SerialInvalidParamsException;
import com.torrovik.cardterminal.hal.exception.serial.SerialNotOpenedException;
import com.torrovik.cardterminal.hal.exception.serial.SerialOpenException;
import com.torrovik.cardterminal.hal.exception.serial.SerialTimeoutException;
import com.torrovik.utils.logger.Logger;

import java.io.ByteArrayOutputStream;

/**
 * implementation of the HAL of the p2000L
 */

public class Serial extends BaseSerial {

    private static final String TAG = Serial.class.getCanonicalName();

    /**
     * Set only by initPort. It stays null until a USB or RS232 port is given, and while it is null
     * every public method throws SerialHardwareException.
     */
    private BaseBinder serialPortBinder;

    @Override
    protected void initPort(Port port) {
        // USB and RS232 each get their own binder type. Any other port value leaves the current
        // binder unchanged.
        switch (port) {
            case USB:
                serialPortBinder = new RS232USBBinder();
                break;
            case RS232:
                serialPortBinder = new RS232BaseStationBinder();
                break;
            default:
                break;
        }
    }

    /**
     * Maps the parity enum to the byte that the binder's init takes: ODD gives 2, EVEN gives 1,
     * and every other value gives 0.
     */
    private byte getParityValue(Parity parity) {
        switch (parity) {
            case ODD:
                return 2;
            case EVEN:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * @param baudRate BaudRate value
     * @param dataBits DataBits value
     * @param parity   Parity value
     * @param stopBits StopBits value
     * @throws SerialOpenException
     * @throws SerialInvalidParamsException
     * @throws SerialHardwareException
     */

    @Override
    public void initOpen(BaseSerial.BaudRate baudRate, BaseSerial.DataBits dataBits, BaseSerial.Parity parity, BaseSerial.StopBits stopBits) throws SerialOpenException, SerialInvalidParamsException, SerialHardwareException {
        if (serialPortBinder == null){
            throw new SerialHardwareException();
        }
        // The port must open before init runs. Any failure here becomes SerialOpenException, and
        // init is not attempted.
        try {
            serialPortBinder.open();
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            throw new SerialOpenException();
        }
        try {
            // The baud rate passes through as its int value, while data bits and stop bits are
            // narrowed to bytes.
            this.serialPortBinder.init(baudRate.getValue(), (byte) dataBits.getValue(), getParityValue(parity), (byte) stopBits.getValue());
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            // The binder's message text picks the exception. "Unopened" means the port is not
            // open, and anything else is blamed on the parameters. The other methods map errors
            // the same way.
            if (e.getMessage().contains("Unopened")) {
                throw new SerialOpenException();
            } else {
                throw new SerialInvalidParamsException();
            }
        }
    }

    /**
     * @throws SerialNotOpenedException
     * @throws SerialCloseException
     * @throws SerialHardwareException
     */

    @Override
    public void close() throws SerialNotOpenedException, SerialCloseException, SerialHardwareException {
        if (serialPortBinder == null){
            throw new SerialHardwareException();
        }
        try {
            serialPortBinder.close();
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            // "Unopened" becomes SerialNotOpenedException; every other close failure becomes
            // SerialCloseException.
            if (e.getMessage().contains("Unopened")) {
                throw new SerialNotOpenedException();
            } else {
                throw new SerialCloseException();
            }
        }
    }

    /**
     * @param bytes data all bytes to write
     * @throws SerialNotOpenedException
     * @throws SerialInvalidParamsException
     * @throws SerialDataWriteException
     * @throws SerialHardwareException
     */

    @Override
    public void write(byte[] bytes) throws SerialNotOpenedException, SerialInvalidParamsException, SerialDataWriteException, SerialHardwareException {
        if (serialPortBinder == null){
            throw new SerialHardwareException();
        }
        // A null array is rejected before the binder is called. An empty array is passed on as is.
        if (bytes == null) {
            throw new SerialInvalidParamsException();
        }

        try {
            serialPortBinder.sendData(bytes);
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            if (e.getMessage().contains("Unopened")) {
                throw new SerialNotOpenedException();
            } else {
                throw new SerialDataWriteException();
            }
        }
    }

    /**
     * @param timeoutMs   timeout in milliseconds
     * @param maxBytes    max bytes number to read
     * @param terminator interface used for recognizing end of data
     * @return array of read bytes
     * @throws SerialNotOpenedException
     * @throws SerialInvalidParamsException
     * @throws SerialDataReadException
     * @throws SerialTimeoutException
     * @throws SerialHardwareException
     */
    @Override
    public byte[] read(int timeoutMs, int maxBytes, BaseSerial.Terminator terminator) throws SerialNotOpenedException, SerialInvalidParamsException, SerialDataReadException, SerialTimeoutException, SerialHardwareException {
        if (serialPortBinder == null){
            throw new SerialHardwareException();
        }
        // Only the timeout is range-checked here; maxBytes is not.
        if(timeoutMs<0) {
            throw new SerialInvalidParamsException();
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Each binder call asks for at most 2048 bytes and waits at most 2000 ms, or less when the
        // caller's limits are smaller.
        int chunkSize = 2048;
        int res = 0;
        int readCount = 0;
        int timeout = 2000;
        // Example: maxBytes 100 and timeoutMs 500 give chunkSize 100 and a per-call timeout of
        // 500. With maxBytes 0 the first pass asks for 0 bytes and returns an empty array.
        if (chunkSize > maxBytes) {
            chunkSize = maxBytes;
        }
        if (timeout > timeoutMs){
            timeout = timeoutMs;
        }
        // The overall deadline is measured from here, across all binder calls.
        long startT = System.currentTimeMillis();
        // isTimeout adds 20 ms of slack. With timeoutMs 5000 the loop keeps polling until more
        // than 5020 ms have passed.
        while (!isTimeout(startT, timeoutMs)) {
            byte[] buffer = null;
            try {
                buffer = serialPortBinder.readData(timeout, Math.min(chunkSize, maxBytes - readCount));
            } catch (Exception e) {
                Logger.instance().e(TAG, Log.getStackTraceString(e));
                if (e.getMessage().contains("Unopened")) {
                    throw new SerialNotOpenedException();
                } else if (e.getMessage().contains("ttyReadBlock error")) {
                    throw new SerialDataReadException();
                }
            }
            // A null buffer counts as zero bytes read.
            if (buffer != null) {
                res = buffer.length;
                output.write(buffer, 0, buffer.length);
            } else {
                res = 0;
            }
            readCount += res;
            // The terminator sees all the bytes collected so far on every pass. It is checked
            // before the byte limit, so it wins when both match.
            if (terminator != null && terminator.terminate(output.toByteArray())) {
                return output.toByteArray();
            }
            // Each request asks only for the bytes still missing, so the bytes returned never
            // exceed maxBytes.
            if (readCount >= maxBytes) {
                return output.toByteArray();
            }
        }
        // Bytes collected before the deadline are dropped; the caller gets only the exception.
        throw new SerialTimeoutException();
    }

    /**
     * @param timeoutMs indicates the timeout in milliseconds
     * @param maxBytes  indicates the max bytes count to read
     * @return the data read
     * @throws SerialNotOpenedException
     * @throws SerialInvalidParamsException
     * @throws SerialDataReadException
     * @throws SerialTimeoutException
     * @throws SerialHardwareException
     */
    @Override
    public byte[] read(int timeoutMs, int maxBytes) throws SerialNotOpenedException, SerialInvalidParamsException, SerialDataReadException, SerialTimeoutException, SerialHardwareException {
        // With no terminator, this read returns only once maxBytes bytes arrive, and otherwise
        // ends in a timeout.
        return read(timeoutMs, maxBytes, null);
    }

    /**
     * @param maxBytes max bytes number to read
     * @return array of read bytes
     * @throws SerialNotOpenedException
     * @throws SerialInvalidParamsException
     * @throws SerialDataReadException
     * @throws SerialTimeoutException
     * @throws SerialHardwareException
     */
    @Override
    public byte[] read(int maxBytes) throws SerialNotOpenedException, SerialInvalidParamsException, SerialDataReadException, SerialTimeoutException, SerialHardwareException {
        if (serialPortBinder == null){
            throw new SerialHardwareException();
        }
        if (maxBytes < 0) {
            throw new SerialInvalidParamsException();
        }
        // This is a single binder call with no timeout of its own. Its result is returned
        // unchanged, including a null or short array.
        try {
            byte[] buffer = serialPortBinder.readData(maxBytes);
            return buffer;
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            if (e.getMessage().contains("Unopened")) {
                throw new SerialNotOpenedException();
            } else if (e.getMessage().contains("ttyReadBlock error")) {
                throw new SerialDataReadException();
            } else {
                // Unlike in the timed read, every other failure here is reported as a timeout.
                throw new SerialTimeoutException();
            }
        }
    }

    /**
     * @return true if timeout else false
     */
    private boolean isTimeout(long startT, int timeoutMs) {
        // A negative timeout never expires.
        if (timeoutMs < 0) {
            return false;
        }
        // The 20 ms slack means expiry needs strictly more than timeoutMs + 20 elapsed
        // milliseconds.
        if ((System.currentTimeMillis() - startT) > timeoutMs + 20) {
            return true;
        } else {
            return false;
        }
    }
}
