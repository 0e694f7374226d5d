package com.torrovik.cardterminal.hal;

import com.torrovik.cardterminal.hal.exception.serial.SerialCloseException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataReadException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataWriteException;
import com.torrovik.cardterminal.hal.exception.serial.SerialHardwareException;
import com.torrovik.cardterminal.hal.exception.serial.SerialInvalidParamsException;
import com.torrovik.cardterminal.hal.exception.serial.SerialNotOpenedException;
import com.torrovik.cardterminal.hal.exception.serial.SerialOpenException;
import com.torrovik.cardterminal.hal.exception.serial.SerialTimeoutException;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;

/**
 * Abstract HAL (Hardware Abstraction Layer) class for serial communication
 */

public abstract class BaseSerial {
    /**
     * Core error configs for HAL Serial
     */
    public static enum SerialErrors implements ErrorCode {
        /**
         * Codes are unique within the serial module; code() joins them with the module number.
         */
        SERIAL_NOT_AVAILABLE(1),
        SERIAL_CANNOT_OPEN(2),
        SERIAL_INVALID_PARAMS(3),
        SERIAL_NOT_OPENED(4),
        SERIAL_READ_WRITE_ERROR(5),
        SERIAL_TIMEOUT(6);

        private final int code;

        SerialErrors(int code) {
            this.code = code;
        }

        @Override
        public ErrorModules getModuleCode() {
            return ErrorModules.MODULE_SERIAL;
        }

        @Override
        public int getValue() {
            return code;
        }

        @Override
        public String code() {
            // Module number times 1000 plus the local code, e.g. module value 7 with
            // SERIAL_TIMEOUT (6) gives "7006". Local codes above 999 would run into the next
            // module's range.
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }
    }

    public static enum DataBits {
        /**
         * The annotation is attached only to the first constant.
         */
        @SuppressWarnings("MagicNumber")
        DATA_BITS_5(5),
        DATA_BITS_6(6),
        DATA_BITS_7(7),
        DATA_BITS_8(8);

        private final int value;

        DataBits(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for a bit count outside 5 to 8.
         */
        public static DataBits fromIntValue(int val) {
            for (DataBits type : DataBits.values()) {
                if(type.getValue() == val) {
                    return type;
                }
            }
            return null;
        }
    }

    public static enum StopBits {
        STOP_BITS_1(1),
        STOP_BITS_2(2),
        /**
         * 1.5 stop bits cannot be an int, so it uses the code 3 rather than its real value.
         */
        STOP_BITS_1_5(3);

        private final int value;

        StopBits(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for an unknown code, including 0.
         */
        public static StopBits fromIntValue(int val) {
            for (StopBits type : StopBits.values()) {
                if(type.getValue() == val) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * The codes are 0, 1 and 2 in declaration order; the lookup does not use ordinal().
     */
    public static enum Parity {
        NO(0),
        EVEN(1),
        ODD(2);

        private final int value;

        Parity(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for a code other than 0, 1 or 2.
         */
        public static Parity fromIntValue(int val) {
            for (Parity type : Parity.values()) {
                if(type.getValue() == val) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Each value is the speed itself in bits per second, not an index.
     */
    public static enum BaudRate {
        @SuppressWarnings("MagicNumber")
        BAUD_RATE_110(110),
        @SuppressWarnings("MagicNumber")
        BAUD_RATE_300(300),
        @SuppressWarnings("MagicNumber")
        BAUD_RATE_600(600),
        @SuppressWarnings("MagicNumber")
        BAUD_RATE_1200(1200),
        @SuppressWarnings("MagicNumber")
        BAUD_RATE_2400(2400),
        @SuppressWarnings("MagicNumber")
        BAUD_RATE_4800(4800),
        @SuppressWarnings("MagicNumber")
        BAUD_RATE_9600(9600),
        @SuppressWarnings("MagicNumber")
        BAUD_RATE_14400(14400),
        /**
         * Declared before 19200, so values() does not list the speeds in ascending order.
         */
        @SuppressWarnings("MagicNumber")
        BAUD_RATE_56000(56000),
        @SuppressWarnings("MagicNumber")
        BAUD_RATE_19200(19200),
        @SuppressWarnings("MagicNumber")
        BAUD_RATE_38400(38400),
        @SuppressWarnings("MagicNumber")
        BAUD_RATE_57600(57600),
        @SuppressWarnings("MagicNumber")
        BAUD_RATE_115200(115200),
        @SuppressWarnings("MagicNumber")
        BAUD_RATE_230400(230400);

        private final int value;

        BaudRate(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }

        /**
         * Matches only exact speeds in the list; any other rate returns null.
         */
        public static BaudRate fromIntValue(int val) {
            for (BaudRate type : BaudRate.values()) {
                if(type.getValue() == val) {
                    return type;
                }
            }
            return null;
        }
    }

    public static enum Port {
        USB,
        RS232
    }

    /**
     * Lets a read end early once the collected bytes form a complete message, without waiting for
     * length or timeout.
     */
    public static interface Terminator {
        /**
         * Test whether the reading should stop
         * @param readData - data already read
         * @return true the read data should be terminated, false otherwise
         */
        public boolean terminate(byte[] readData);
    }

    /**
     * Set by open and stays null until open is first called.
     */
    private Port port;

    /**
     * To allow child classes to cache what port was opened
     * @return
     */
    protected Port getPort() {
        // Returns null if open has never been called.
        return port;
    }

    /**
     * Open serial communication
     * @param baudRate serial speed
     * @param dataBits number of data bits
     * @param parity parity
     * @param stopBits stop bits
     * @param port specifies whether usb device is opened of RS232 port
     */
    public final  void open(BaudRate baudRate,
                        DataBits dataBits,
                        Parity parity,
                        StopBits stopBits,
                        Port port) throws SerialOpenException, SerialInvalidParamsException, SerialHardwareException
    {
        // Stored before initPort so subclasses can read getPort during initPort and initOpen. It
        // stays set even if initOpen throws.
        this.port = port;
        // Port selection runs before the line settings; subclasses may rely on this order.
        initPort(port);
        initOpen(baudRate, dataBits, parity, stopBits);
    }

    /**
     * Called by open before initOpen; selects the physical port.
     */
    protected abstract void initPort(Port port);

    /**
     * Applies the line settings; called only from open, after initPort.
     */
    protected abstract void initOpen(BaudRate baudRate,
                                     DataBits dataBits,
                                     Parity parity,
                                     StopBits stopBits)
            throws SerialOpenException, SerialInvalidParamsException, SerialHardwareException;

    /**
     * Close serial communication
     * @throws SerialNotOpenedException
     * @throws SerialCloseException
     * @throws SerialHardwareException
     */
    public abstract void close() throws SerialNotOpenedException, SerialCloseException, SerialHardwareException;

    /**
     * Read data from serial communication with default timeout
     * @param length data length
     * @return data itself
     * @throws SerialNotOpenedException
     * @throws SerialInvalidParamsException
     * @throws SerialDataReadException
     * @throws SerialTimeoutException
     * @throws SerialHardwareException
     * @throws SerialOpenException
     */
    public abstract byte[] read(int length) throws SerialNotOpenedException, SerialInvalidParamsException, SerialDataReadException, SerialTimeoutException, SerialHardwareException, SerialOpenException;

    /**
     * Read data from serial communication
     * @param timeout timeout for reading
     * @param length maximal data length
     * @return data itself
     * @throws SerialNotOpenedException
     * @throws SerialInvalidParamsException
     * @throws SerialDataReadException
     * @throws SerialTimeoutException
     * @throws SerialHardwareException
     * @throws SerialOpenException
     */
    public abstract byte[] read(int timeout, int length) throws SerialNotOpenedException, SerialInvalidParamsException, SerialDataReadException,SerialTimeoutException, SerialHardwareException, SerialOpenException;

    /**
     * Read data from serial communication
     * @param timeout timeout for reading
     * @param length maximal data length
     * @param terminator callback defining whether the read process should stop
     * @return data itself
     * @throws SerialNotOpenedException
     * @throws SerialInvalidParamsException
     * @throws SerialDataReadException
     * @throws SerialTimeoutException
     * @throws SerialHardwareException
     * @throws SerialOpenException
     */
    public abstract byte[] read(int timeout, int length, BaseSerial.Terminator terminator)
            throws SerialNotOpenedException, SerialInvalidParamsException, SerialDataReadException, SerialTimeoutException, SerialHardwareException, SerialOpenException;

    /**
     * Write data to serial communication
     * @param data data in byte array
     * @throws SerialNotOpenedException
     * @throws SerialInvalidParamsException
     * @throws SerialDataWriteException
     * @throws SerialHardwareException
     * @throws SerialOpenException
     */
    public abstract void write(byte[] data) throws SerialNotOpenedException, SerialInvalidParamsException, SerialDataWriteException, SerialHardwareException, SerialOpenException;
}
