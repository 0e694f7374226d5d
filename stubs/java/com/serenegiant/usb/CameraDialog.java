package com.serenegiant.usb;

/** Stand-in for the UVC camera library's camera chooser dialog; only its parent contract is used. */
public class CameraDialog {

    public interface CameraDialogParent {
        USBMonitor getUSBMonitor();

        void onDialogResult(boolean canceled);
    }
}
