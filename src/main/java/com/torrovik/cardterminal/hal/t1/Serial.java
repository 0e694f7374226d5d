/*
 * Reads and writes a serial port exposed by the vendor AidlSerialport service. initPort fetches
 * the port handle, initOpen opens and configures it and sets the two flags that write and read
 * require, and close clears them. A read polls the service every 100 ms and appends each chunk to
 * a buffer until a terminator accepts it, readMax bytes are reached or the timeout passes. The
 * pending buffer carries surplus bytes into the next read on the same object.
 */
package com.torrovik.cardterminal.hal.t1;

import android.os.RemoteException;
import android.os.SystemClock;

import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.cardterminal.hal.exception.serial.SerialCloseException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataReadException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataWriteException;
import com.torrovik.cardterminal.hal.exception.serial.SerialHardwareException;
import com.torrovik.cardterminal.hal.exception.serial.SerialInvalidParamsException;
import com.torrovik.cardterminal.hal.exception.serial.SerialOpenException;
import com.torrovik.cardterminal.hal.exception.serial.SerialTimeoutException;
import com.obtatec.cloudpos.aidl.serialport.AidlSerialport;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class Serial extends BaseSerial
{
    private AidlSerialport serialport = null;
    /**
     * Both must be true for write and read; initOpen sets them from the SDK results and close
     * resets them to false.
     */
    private boolean isSerialPortOpen = false, isSerialPortInit = false;
    private int mPort = 2;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream(); // bytes beyond readMax of the last read

    @Override
    public void close() throws SerialCloseException, SerialHardwareException {

	    try {
            this.serialport.close();
            this.isSerialPortOpen = false;
            this.isSerialPortInit = false;
        }
        catch (RemoteException re)
        {
            throw new SerialCloseException();
        }
    }

    @Override
    public void write(byte[] buffer) throws SerialOpenException, SerialInvalidParamsException, SerialDataWriteException, SerialHardwareException
    {
        // The port state is checked before the argument, so a null buffer on a closed port gives
        // SerialOpenException.
        if(!this.isSerialPortOpen || !this.isSerialPortInit)
            throw new SerialOpenException();

        if(buffer == null)
            throw new SerialInvalidParamsException();

        try {
            this.serialport.sendData(buffer, 1000*60);
        }
        catch (RemoteException e) {
            throw new SerialDataWriteException();
        }
    }

    @Override
    public byte[] read(int timeout, int readMax, Terminator terminator) throws SerialInvalidParamsException, SerialDataReadException, SerialTimeoutException, SerialHardwareException, SerialOpenException
    {
    	// verificaciones
        if(!this.isSerialPortOpen || !this.isSerialPortInit)
            throw new SerialOpenException();

        if(timeout < 0)
            throw new SerialInvalidParamsException();

        // variables
        byte[] read = null;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int available = 0, size = pending.size(); // available = Number of bytes read in time
        // size starts at the count of carried-over bytes, which go to the front of the buffer
        // before any new data is polled.
        buffer.write(pending.toByteArray(), 0, size);
        pending.reset();
        // The start time is taken before the first poll, so time spent inside readData counts
        // toward the timeout.
        long wait_start = System.currentTimeMillis();

        do
        {
            try
            {
                // The service is polled with argument 0 on every pass; a null or empty result just
                // means nothing arrived in this pass.
                read = this.serialport.readData(0); // basado en el SDK de obtatec
            }
            catch (RemoteException e)  { throw new SerialDataReadException(); }

            // Comprobar si a partir de ahora se ha recibido algún byte, si lo hubiera, lo procesamos.
            available = 0; // inicializar a cero
            if(read != null && read.length > 0) {
                available = read.length; // quiere decir que hay info para leer
                buffer.write(read, 0, available); // append to global accumulating buffer
            }

            // buscar terminator
            size += available;
            // The terminator is checked first, then readMax; bytes beyond readMax are kept for the
            // next read, e.g. readMax 10 with chunks of 8 returns 10 bytes and keeps 6.
            if (terminator != null && terminator.terminate(buffer.toByteArray())) return buffer.toByteArray();
            // A terminator match above returns the whole buffer as it is, even when it is longer
            // than readMax, and leaves pending empty.
            if (size >= readMax) {
                byte[] all = buffer.toByteArray();
                pending.write(all, readMax, size - readMax);
                return Arrays.copyOf(all, readMax);
            }

            SystemClock.sleep(100); // pausa para ahorrar CPU
        }
        while (!this.isTimeout(wait_start, timeout));

        // finalizacion
        throw new SerialTimeoutException();
    }

    /**
     * Elapsed time must exceed timeout plus 20 ms; with timeout 0 one poll and one 100 ms sleep
     * still happen before the exception, and with timeout 500 polling stops after about six
     * passes, once more than 520 ms have gone by.
     */
    private boolean isTimeout(long inicio,int timeout) {
        if (timeout < 0) return false;

        long milis = System.currentTimeMillis() - inicio;
        return milis > timeout + 20;
    }

    @Override
    public byte[] read(int timeout, int readMax)
            throws SerialOpenException, SerialInvalidParamsException,
            SerialDataReadException, SerialTimeoutException,
            SerialHardwareException
    {
        return this.read(timeout,readMax,null);
    }

    @Override
    public byte[] read(int timeout) throws SerialOpenException, SerialInvalidParamsException, SerialDataReadException, SerialTimeoutException, SerialHardwareException
    {
        return this.read(timeout,1024,null);
    }

    @Override
    protected void initPort(Port port)
    {
        // The Port argument is not consulted; the handle always comes from mPort, which is 2.
        this.serialport = DeviceServiceManager.getInstance().getSerialPort(this.mPort);
    }

    @Override
    protected void initOpen(BaudRate baudRate, DataBits dataBits, Parity parity, StopBits stopBits) throws SerialOpenException, SerialInvalidParamsException, SerialHardwareException {
        try {
            // A null handle, for example when initPort has not run, is reported as a hardware
            // error.
            if(this.serialport == null)
                throw new SerialHardwareException();

            this.isSerialPortOpen = this.serialport.open();
            // close and open the port once more before initializing it
            this.serialport.close();
            this.isSerialPortOpen = this.serialport.open();
            // Baud rate is passed as an int and the other three settings narrowed to bytes; a
            // false result from init leaves isSerialPortInit false, so read and write refuse the
            // port although no exception is thrown here.
            this.isSerialPortInit = this.serialport.init(baudRate.getValue(), (byte)dataBits.getValue(), (byte)parity.getValue(), (byte)stopBits.getValue());
        }
        catch (RemoteException ex) {

            // A remote failure in any of the open, close or init calls surfaces as
            // SerialOpenException.
            throw new SerialOpenException();
        }
    }
}
