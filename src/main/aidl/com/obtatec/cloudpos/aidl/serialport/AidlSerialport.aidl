package com.obtatec.cloudpos.aidl.serialport;

/** One serial port of the device. */
interface AidlSerialport {
    boolean open();
    boolean close();
    boolean init(int baudRate, byte dataBits, byte parity, byte stopBits);
    boolean sendData(in byte[] data, int timeout);
    /** The bytes received so far, waiting up to timeout milliseconds for some; null when none. */
    byte[] readData(int timeout);
}
