package com.serenegiant.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the UVC camera library's USB monitor: the video-class devices attached. */
public class USBMonitor {
    private static final int USB_CLASS_VIDEO = 14;
    private final UsbManager usbManager;

    public USBMonitor(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /** The attached USB devices with a video-class interface. */
    public List<UsbDevice> getDeviceList() {
        List<UsbDevice> cameras = new ArrayList<>();
        if (usbManager == null) return cameras;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == USB_CLASS_VIDEO) {
                    cameras.add(device);
                    break;
                }
            }
        }
        return cameras;
    }
}
