package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

/** Stand-in for usb-serial-for-android's driver for USB CDC ACM class devices. */
public class CdcAcmSerialDriver extends SerialDriver {
    public CdcAcmSerialDriver(UsbDevice device) {
        super(device);
    }
}
