package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/** Stand-in for usb-serial-for-android's serial port of a USB device. */
public interface UsbSerialPort {
    int PARITY_NONE = 0, PARITY_ODD = 1, PARITY_EVEN = 2, PARITY_MARK = 3, PARITY_SPACE = 4;
    int STOPBITS_1 = 1, STOPBITS_2 = 2;

    UsbDevice getDevice();

    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /** Writes src; returns the count written. */
    int write(byte[] src, int timeoutMillis) throws IOException;

    /** Reads into dest, waiting up to timeoutMillis; returns the count, 0 when nothing came. */
    int read(byte[] dest, int timeoutMillis) throws IOException;
}
