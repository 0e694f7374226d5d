/*
 * Opens and closes every camera the CameraManager reports, with one CameraService per id. Open
 * callbacks are delivered on a shared background HandlerThread. Each open blocks its caller on a
 * latch until a device callback fires or five seconds pass, so openAllCameras must not run on the
 * thread that delivers those callbacks. Call startBackgroundThread before opening; with a null
 * handler, the framework posts the callbacks to the calling thread's looper instead.
 */
package com.sdk.common.utils;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CameraManagerHelper {

    private CameraService[] cameras = null;
    private CameraManager cameraManager;
    private HandlerThread backgroundThread;
    private Handler backgroundHandler = null;

    public CameraManagerHelper(CameraManager manager) {
        cameraManager = manager;

        try {
            // The array is sized by the number of ids and indexed by each id parsed as an int, so
            // the ids must be "0" up to count-1; any other id throws.
            cameras = new CameraService[manager.getCameraIdList().length];

            for(String id: manager.getCameraIdList())
            {
                cameras[Integer.parseInt(id)] = new CameraService(manager, id);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the thread only when neither field is set, so repeated calls do nothing.
     */
    public void startBackgroundThread() {
        if (backgroundHandler == null && backgroundThread == null) {
            backgroundThread = new HandlerThread("CameraBackground");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
    }

    /**
     * quitSafely lets already queued messages finish. The fields are cleared only after join
     * returns, so if the join is interrupted they stay set and a later call can try again.
     */
    public void stopBackgroundThread() {
        if (backgroundThread != null && backgroundHandler != null) {
            backgroundThread.quitSafely();

            try {
                backgroundThread.join();
                backgroundThread = null;
                backgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void closeAllCameras() {
        for(CameraService camera: cameras) {
            camera.closeCamera();
        }
    }

    /**
     * Closes every camera first, then tries to open each one even after a failure. Returns true
     * only if all of them opened.
     */
    public boolean openAllCameras() {
        closeAllCameras();
        boolean opened = true;
        for(CameraService camera: cameras) {
            if (!camera.openCamera()) {
                opened = false;
            }
        }

        return opened;
    }

    public class CameraService {
        private String cameraID;
        private CameraDevice cameraDevice = null;
        /**
         * A new latch is made for each open, and a timeout or failed open returns false.
         */
        private CountDownLatch cameraLatch = new CountDownLatch(1);

        public CameraService(CameraManager manager, String cameraID) {
            // Assigns the outer helper's cameraManager field, because this inner class has no
            // manager field of its own.
            cameraManager = manager;
            this.cameraID = cameraID;
        }

        public boolean openCamera() {
            try {
                // The callbacks count down whichever latch is current, so each attempt waits only
                // on its own signal.
                cameraLatch = new CountDownLatch(1);
                cameraManager.openCamera(cameraID, cameraCallback, backgroundHandler);
                // A timeout returns false, even if onOpened arrives later and sets cameraDevice.
                if (!cameraLatch.await(5, TimeUnit.SECONDS)) {
                    return false;
                }
            } catch (CameraAccessException | InterruptedException e) {
                return false;
            }
            // Once the latch is released, the result tells whether onOpened ran, rather than
            // onError or onDisconnected.
            return isOpen();
        }

        public boolean isOpen() {
            return cameraDevice != null;
        }

        public void closeCamera() {
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
        }

        /**
         * Each of the three callbacks releases the latch, but only onOpened leaves a device set.
         */
        private CameraDevice.StateCallback cameraCallback = new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                cameraDevice = camera;
                cameraLatch.countDown();
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
                // Closes the passed camera, whether or not onOpened ran before.
                camera.close();
                cameraDevice = null;
                cameraLatch.countDown();
            }

            @Override
            public void onError(CameraDevice camera, int error) {
                camera.close();
                cameraDevice = null;
                cameraLatch.countDown();
            }
        };
    }
}
