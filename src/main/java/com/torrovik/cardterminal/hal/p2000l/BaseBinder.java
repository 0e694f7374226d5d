/*
 * Wraps a TtyDevice serial port for subclasses, which supply the device path and the opening
 * logic, and adds checked close, line setup, timed reads and whole-buffer writes. Every operation
 * first checks that the port is open. It then turns a failing device status into a plain
 * Exception, carrying the status code where the message includes it. Callers open the port through
 * a subclass, set it up with init or initUsb, exchange data with sendData and readData, and then
 * close it. Both read variants poll the device with a 70 ms pause and stop through isTimeout,
 * which adds 20 ms of grace past the requested timeout.
 */
package com.torrovik.cardterminal.hal.p2000l;

import com.tormerix.base.application.BaseService;
import com.odm.tty.TtyDevice;

import java.io.ByteArrayOutputStream;

abstract class BaseBinder extends BaseService {
    /**
     * Shared port handle; every method below dereferences it, so a subclass must assign it before
     * any of them is called.
     */
    protected TtyDevice mTtyDevice;

    protected abstract String getTtyDev();


    public boolean close() throws  Exception {
        if (!this.mTtyDevice.isOpened()) {
            throw new Exception("Unopened serial port");
        }

        int result = this.mTtyDevice.ttyClose();
        if (result != 0) {
            throw new Exception("Serial port closure failed");
        }

        return true;
    }

    public abstract boolean open() throws Exception;

    public boolean init(int baudRate, byte dataBit, byte parity, byte stopBit) throws Exception
    {
        if (!this.mTtyDevice.isOpened()) {
            throw new Exception("Unopened serial port");
        }

        int result = this.mTtyDevice.ttyInit(baudRate, dataBit, stopBit, parity);
        if (result != 0) {
            throw new Exception( "ttyInit failed " + result);
        }

        return true;
    }

    public boolean initUsb() throws Exception
    {
        if (!this.mTtyDevice.isOpened()) {
            throw new Exception("Unopened serial port");
        }

        int result = this.mTtyDevice.ttyUsbInit(false);
        if (result != 0) {
            throw new Exception( "ttyInit failed " + result);
        }

        return true;
    }

    public byte[] readData(int timeout, int dataLen) throws Exception
    {
        validateMinNumber(timeout, "timeout", 0);

        if (!this.mTtyDevice.isOpened()) {
            throw new Exception("Unopened serial port");
        }

        // Returns the first nonempty read, trimmed to the bytes actually received; a zero-length
        // read keeps polling until the timeout, and -1 aborts at once.
        byte[] readDataBytes = new byte[dataLen];
        long startTime = System.currentTimeMillis();

        while (!isTimeout(startTime, timeout)) {
            int readLength = this.mTtyDevice.ttyRead(readDataBytes, dataLen);

            // The pause follows every read, including one that brought data, so each call takes at
            // least 70 ms.
            Thread.sleep(70);

            // Here it means that serial port data is returned and processed
            if (readLength > 0) {
                byte[] resultBytes = new byte[readLength];
                System.arraycopy(readDataBytes, 0, resultBytes, 0, readLength);
                return resultBytes;
            } else if (readLength == -1) {
                throw new Exception("ttyReadBlock error " + readLength);
            }
        }

        throw new Exception( "A serial port timeout");
    }

    public byte[] readData(int timeout) throws Exception
    {
        validateMinNumber(timeout, "timeout", 0);

        if (!this.mTtyDevice.isOpened()) {
            throw new Exception("Unopened serial port");
        }

        // Collects chunks of up to 1024 bytes until a read returns zero, then returns everything
        // gathered, which is an empty array if the first read was empty; the timeout is reached
        // only while data keeps arriving.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        long startTime = System.currentTimeMillis();

        while (!isTimeout(startTime, timeout)) {
            byte[] readDataBytes = new byte[1024];
            int readLength = this.mTtyDevice.ttyRead(readDataBytes);

            Thread.sleep(70);

            // Here it means that serial port data is returned and processed
            if (readLength > 0) {
                byte[] resultBytes = new byte[readLength];
                System.arraycopy(readDataBytes, 0, resultBytes, 0, readLength);
                baos.write(resultBytes);
            } else {
                if (readLength == 0) {
                    return baos.toByteArray();
                } else if(readLength == -1) {
                    throw new Exception( "ttyReadBlock error " + readLength);
                }
            }
        }

        throw new Exception("A serial port timeout");
    }

    public boolean sendData(byte[] data) throws Exception
    {
        validateNull(data, "data");

        if (!this.mTtyDevice.isOpened()) {
            throw new Exception("Unopened serial port");
        }

        int sendLength = this.mTtyDevice.ttyWrite(data, data.length);
        // A partial write counts as failure, and the exception reports how many bytes the device
        // accepted.
        if (sendLength != data.length) {
            throw new Exception("The serial port sends the data exception " + sendLength);
        }

        return true;
    }

    protected boolean isTimeout(long startTime, int timeout)
    {
        // A negative timeout never expires. Example: with timeout 1000, the call times out only
        // once more than 1020 ms have passed since startTime.
        if (timeout < 0) {
            return false;
        }

        return (System.currentTimeMillis() - startTime > timeout + 20);
    }

}
