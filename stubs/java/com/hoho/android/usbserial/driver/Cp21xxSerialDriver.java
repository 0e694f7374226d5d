package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

/** Stand-in for usb-serial-for-android's driver for Silicon Labs CP210x chips. */
public class Cp21xxSerialDriver extends SerialDriver {
    public Cp21xxSerialDriver(UsbDevice device) {
        super(device);
    }
}
