package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

/** Stand-in for usb-serial-for-android's driver for FTDI chips. */
public class FtdiSerialDriver extends SerialDriver {
    public FtdiSerialDriver(UsbDevice device) {
        super(device);
    }
}
