package cn.wch.ch34xuartdriver;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import stubs.serial.SerialLine;

/**
 * Stand-in for WCH's CH34x USB-UART driver. It finds a CH34x chip (USB vendor 0x1A86) among the
 * UsbManager's devices, opens it, and moves data over the stubs.serial.SerialLine attached under
 * the device's name.
 */
public class CH34xUARTDriver {
    private static final int WCH_VENDOR_ID = 0x1a86;

    private final UsbManager usbManager;
    private final Context context;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private SerialLine line;

    public CH34xUARTDriver(UsbManager usbManager, Context context, String permissionAction) {
        this.usbManager = usbManager;
        this.context = context;
    }

    public boolean UsbFeatureSupported() {
        return usbManager != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    /** Looks for an attached CH34x device and opens it; false when there is none or no permission. */
    public boolean ResumeUsbList() {
        for (UsbDevice candidate : usbManager.getDeviceList().values()) {
            if (candidate.getVendorId() == WCH_VENDOR_ID && usbManager.hasPermission(candidate)) {
                connection = usbManager.openDevice(candidate);
                if (connection != null) {
                    device = candidate;
                    return true;
                }
            }
        }
        return false;
    }

    /** Starts the UART of the opened chip; false when no chip is open or its line is not attached. */
    public boolean UartInit() {
        line = device == null ? null : SerialLine.find(device.getDeviceName());
        return line != null;
    }

    public boolean SetConfig(int baudRate, byte dataBits, byte stopBits, byte parity, byte flowControl) {
        return line != null && baudRate > 0 && dataBits >= 5 && dataBits <= 8
                && (stopBits == 1 || stopBits == 2) && parity >= 0 && parity <= 4 && flowControl >= 0 && flowControl <= 1;
    }

    /** Returns the count written, or -1 when the UART is not started. */
    public int WriteData(byte[] data, int length) {
        return line == null ? -1 : line.write(data, length);
    }

    /** Returns the count read (0 when nothing arrived), or -1 when the UART is not started. */
    public int ReadData(byte[] data, int length) {
        return line == null ? -1 : line.read(data, length, 0);
    }

    public void CloseDevice() {
        if (connection != null) connection.close();
        connection = null;
        device = null;
        line = null;
    }
}
