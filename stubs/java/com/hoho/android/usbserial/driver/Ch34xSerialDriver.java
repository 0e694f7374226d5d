package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

/** Stand-in for usb-serial-for-android's driver for WCH CH34x chips. */
public class Ch34xSerialDriver extends SerialDriver {
    public Ch34xSerialDriver(UsbDevice device) {
        super(device);
    }
}
