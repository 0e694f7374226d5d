package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

/** Stand-in for usb-serial-for-android's driver for Prolific PL2303 chips. */
public class ProlificSerialDriver extends SerialDriver {
    public ProlificSerialDriver(UsbDevice device) {
        super(device);
    }
}
