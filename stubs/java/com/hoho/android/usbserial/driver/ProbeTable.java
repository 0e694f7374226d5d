package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for usb-serial-for-android's table of USB vendor/product ids and their drivers. */
public class ProbeTable {
    private final Map<Long, Class<? extends UsbSerialDriver>> products = new HashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        products.put(key(vendorId, productId), driverClass);
        return this;
    }

    /** The driver class for the device's ids, or null. */
    public Class<? extends UsbSerialDriver> findDriver(UsbDevice device) {
        return products.get(key(device.getVendorId(), device.getProductId()));
    }

    private static long key(int vendorId, int productId) {
        return ((long) vendorId << 16) | (productId & 0xffff);
    }
}
