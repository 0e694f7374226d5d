package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

/**
 * Stand-in for usb-serial-for-android's prober: finds the driver for a USB device from a probe
 * table; the default table holds the common USB-serial chips, and any device with a CDC
 * communications interface gets the CDC ACM driver.
 */
public class UsbSerialProber {
    private final ProbeTable table;
    private final boolean cdcByClass;

    public UsbSerialProber(ProbeTable table) {
        this(table, false);
    }

    private UsbSerialProber(ProbeTable table, boolean cdcByClass) {
        this.table = table;
        this.cdcByClass = cdcByClass;
    }

    /**
     * The default table here holds only six chip IDs, while the library's default probe table
     * lists more products of these chip families, so such a device gets the CDC ACM driver or null
     * here.
     */
    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber(new ProbeTable()
                .addProduct(0x0403, 0x6001, FtdiSerialDriver.class)
                .addProduct(0x0403, 0x6015, FtdiSerialDriver.class)
                .addProduct(0x10c4, 0xea60, Cp21xxSerialDriver.class)
                .addProduct(0x067b, 0x2303, ProlificSerialDriver.class)
                .addProduct(0x1a86, 0x7523, Ch34xSerialDriver.class)
                .addProduct(0x1a86, 0x5523, Ch34xSerialDriver.class), true);
    }

    /** A driver for the device, or null when none fits. */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        Class<? extends UsbSerialDriver> driverClass = table.findDriver(device);
        if (driverClass == null && cdcByClass) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                    driverClass = CdcAcmSerialDriver.class;
                }
            }
        }
        if (driverClass == null) return null;
        try {
            return driverClass.getConstructor(UsbDevice.class).newInstance(device);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Driver cannot be made: " + driverClass, e);
        }
    }
}
