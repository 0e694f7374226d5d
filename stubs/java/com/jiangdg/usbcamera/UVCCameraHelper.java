package com.jiangdg.usbcamera;

import android.hardware.usb.UsbDevice;

import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.widget.CameraViewInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the UVC camera helper library. The camera is given from outside (a test or a run)
 * with attachCamera: its device and frame sizes. requestPermission opens it, startPreview makes
 * the frames given to deliverFrame reach the preview listener, closeCamera ends both.
 */
public class UVCCameraHelper {

    public interface OnPreviewFrameListener {
        void onPreviewResult(byte[] nv21Yuv);
    }

    public interface OnMyDevConnectListener {
        void onAttachDev(UsbDevice device);

        void onDettachDev(UsbDevice device);

        void onConnectDev(UsbDevice device, boolean isConnected);

        void onDisConnectDev(UsbDevice device);
    }

    /** Frame format values of setDefaultFrameFormat. */
    public static final int FRAME_FORMAT_YUYV = 0, FRAME_FORMAT_MJPEG = 1;

    private static final UVCCameraHelper instance = new UVCCameraHelper();

    private USBMonitor monitor;
    private UsbDevice camera;
    private final List<Size> sizes = new ArrayList<>();
    private int frameFormat = FRAME_FORMAT_MJPEG;
    private OnPreviewFrameListener previewListener;
    private boolean opened, previewing;

    public static UVCCameraHelper getInstance() {
        return instance;
    }

    /** A camera is plugged in, with the frame sizes it supports; null unplugs it. */
    public synchronized void attachCamera(USBMonitor monitor, UsbDevice device, List<Size> supportedSizes) {
        this.monitor = monitor;
        camera = device;
        sizes.clear();
        if (supportedSizes != null) sizes.addAll(supportedSizes);
        if (device == null) closeCamera();
    }

    public void setDefaultFrameFormat(int format) {
        frameFormat = format;
    }

    public int getFrameFormat() {
        return frameFormat;
    }

    public void setOnPreviewFrameListener(OnPreviewFrameListener listener) {
        previewListener = listener;
    }

    /** Opens the index-th camera; with no camera attached nothing opens. */
    public synchronized void requestPermission(int index) {
        // The library asks USBMonitor for the user's USB permission and opens the camera only once
        // that is granted. This stub opens at once, and only for index 0, with no permission
        // request and no connect listener call.
        opened = camera != null && index == 0;
    }

    public synchronized boolean isCameraOpened() {
        return opened;
    }

    public synchronized void startPreview(CameraViewInterface view) {
        previewing = opened && view != null;
    }

    public synchronized void stopPreview() {
        previewing = false;
    }

    public synchronized void closeCamera() {
        opened = previewing = false;
    }

    public USBMonitor getUSBMonitor() {
        return monitor;
    }

    public synchronized List<Size> getSupportedPreviewSizes() {
        return new ArrayList<>(sizes);
    }

    /** The camera sends a frame; it reaches the preview listener while the preview runs. */
    public void deliverFrame(byte[] nv21Yuv) {
        OnPreviewFrameListener listener;
        synchronized (this) {
            listener = previewing ? previewListener : null;
        }
        if (listener != null) listener.onPreviewResult(nv21Yuv);
    }
}
