package cn.wch.ch34xuartdriver;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * Stand-in for the WCH CH34x USB-to-UART driver library (not served by any registry): finds a
 * CH34x chip (vendor 0x1A86) through Android's UsbManager and moves data over its bulk endpoints:
 * writes go out as bulk transfers, and a reader thread keeps what arrives on the bulk-in endpoint
 * (one UsbRequest at a time) for ReadData. Only the members the project calls.
 */
public class CH34xUARTDriver {
    private static final int VENDOR_WCH = 0x1A86;
    private static final int TIMEOUT_MS = 500;

    private final UsbManager usbManager;
    private final Context context;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint in;
    private UsbEndpoint out;
    private UsbRequest request;
    private final ArrayDeque<Byte> received = new ArrayDeque<>();
    private int[] config;

    public CH34xUARTDriver(UsbManager usbManager, Context context, String permissionAction) {
        this.usbManager = usbManager;
        this.context = context;
    }

    public boolean UsbFeatureSupported() {
        return usbManager != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    /** Opens the first attached CH34x device; false when none is attached or it can't be opened. */
    public boolean ResumeUsbList() {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() != VENDOR_WCH || device.getInterfaceCount() == 0) {
                continue;
            }
            connection = usbManager.openDevice(device);
            if (connection == null) {
                return false;
            }
            usbInterface = device.getInterface(0);
            return connection.claimInterface(usbInterface, true);
        }
        return false;
    }

    /** Finds the bulk endpoints of the opened device. */
    public boolean UartInit() {
        if (connection == null) {
            return false;
        }
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = usbInterface.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = ep;
                } else {
                    out = ep;
                }
            }
        }
        if (in == null || out == null) {
            return false;
        }
        startReader();
        return true;
    }

    /** Keeps each byte the far end sends on the bulk-in endpoint, until the device is closed. */
    private void startReader() {
        UsbDeviceConnection c = connection;
        UsbRequest r = new UsbRequest();
        if (request != null || !r.initialize(c, in)) {
            return;
        }
        request = r;
        Thread reader = new Thread(() -> {
            ByteBuffer b = ByteBuffer.allocate(1);
            while (r.queue(b) && c.requestWait() == r) {
                synchronized (received) {
                    received.add(b.get(0));
                }
                b.clear();
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Keeps the line settings of the opened port. */
    public boolean SetConfig(int baud, byte dataBits, byte stopBits, byte parity, byte flow) {
        if (connection == null) {
            return false;
        }
        config = new int[]{baud, dataBits, stopBits, parity, flow};
        return true;
    }

    public int WriteData(byte[] buffer, int length) {
        return out == null ? -1 : connection.bulkTransfer(out, buffer, length, TIMEOUT_MS);
    }

    /** What has arrived since the last read, at most length bytes; 0 when nothing has. */
    public int ReadData(byte[] buffer, int length) {
        if (in == null) {
            return -1;
        }
        synchronized (received) {
            int n = 0;
            while (n < length && !received.isEmpty()) {
                buffer[n++] = received.poll();
            }
            return n;
        }
    }

    public void CloseDevice() {
        if (request != null) {
            request.close();
            request = null;
        }
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
        }
        connection = null;
        in = null;
        out = null;
    }
}
