/*
 * Drives a built-in camera through the Camera2 API. The constructor picks the device id that
 * matches the settings' lens type, and the inner CameraService opens and closes that device. open
 * starts a handler thread, then blocks on a latch until the device's state callback, running on
 * that thread, reports success or failure. startCapture opens the camera, reports a fixed 640x480
 * frame size to the frame processor, and after the next layout pass asks the processor to size the
 * preview, which setPreviewSize can do by resizing the view. The view and frame processor must be
 * set before startCapture.
 */
package com.torrovik.cardterminal.hal.camera;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.torrovik.cardterminal.hal.exception.camera.CameraNotFoundException;
import com.torrovik.cardterminal.hal.exception.camera.OpenCameraFailException;
import com.torrovik.utils.logger.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Camera2 extends BaseCamera
{
    /**
     * The constructor selects a device only when its id string equals the one of these that
     * matches the lens type.
     */
    public static final String CAMERA_BACK = "0";
    public static final String CAMERA_FRONT = "1";

    private static final String TAG = Camera2.class.getCanonicalName();

    /**
     * Created by startBackgroundThread and passed to openCamera, so the device callbacks run on
     * backgroundThread; both fields are null while no thread runs.
     */
    private Handler backgroundHandler;
    private HandlerThread backgroundThread;

    /**
     * Stays -1 when no id in the list matches the chosen lens type; in that case cameraService
     * also stays null.
     */
    private int cameraId;
    private CameraSettings cameraSettings;
    private CameraManager cameraManager;
    private CameraService cameraService;

    private View cameraView;

    private BaseFrameProcessor frameProcessor;

    public Camera2(CameraManager cameraManager, CameraSettings cameraSettings)
    {
        this.backgroundHandler = null;
        this.cameraId = -1;
        this.cameraManager = cameraManager;
        this.cameraSettings = cameraSettings;

        try
        {
            String[] cameraIds = cameraManager.getCameraIdList();

            // Each pass checks one id against the single lens type from the settings; a match sets
            // both cameraId and cameraService.
            for (String cameraId : cameraIds)
            {
                switch (this.cameraSettings.getType())
                {
                    case BACK:
                    {
                        if (cameraId.equals(CAMERA_BACK))
                        {
                            this.cameraId = Integer.parseInt(cameraId);
                            cameraService = new CameraService(cameraManager, cameraId);
                        }
                        break;
                    }

                    case FRONT:
                    {
                        if (cameraId.equals(CAMERA_FRONT))
                        {
                            this.cameraId = Integer.parseInt(cameraId);
                            cameraService = new CameraService(cameraManager, cameraId);
                        }
                        break;
                    }

                    default:
                    {
                        throw new CameraNotFoundException("Camera not found");
                    }
                }
            }
        } catch (CameraAccessException | CameraNotFoundException x)
        {
            // A CameraAccessException from listing the ids is only logged, which leaves the object
            // without a service.
            Logger.instance().e(TAG, Log.getStackTraceString(x));
        }
    }

    @Override
    public void setCameraView(View cameraView)
    {
        this.cameraView = cameraView;
    }

    @Override
    public void setBaseFrameProcessor(BaseFrameProcessor frameProcessor)
    {
        this.frameProcessor = frameProcessor;
    }

    @Override
    public void open() throws OpenCameraFailException
    {
        // Does nothing when a device is already open, so a second open call has no effect.
        if (!cameraService.isOpen())
        {
            // The thread must exist before openCamera, because openCamera blocks the calling
            // thread on the latch, and the callback that releases it has to run on another thread.
            startBackgroundThread();

            // openCamera returns false unless the device has opened within five seconds.
            if (!cameraService.openCamera())
            {
                throw new OpenCameraFailException("Couldn't open the camera");
            }
        }
    }

    @Override
    public void close()
    {
        // Quits and joins the handler thread first, then closes the device; the next open creates
        // a new thread.
        stopBackgroundThread();
        cameraService.closeCamera();
    }

    private void configureCamera()
    {
        try
        {
            // The size passed on is fixed at 640x480 here; an exception thrown by the processor is
            // printed and does not stop startCapture.
            frameProcessor.onConfigureCamera(640, 480);
        } catch (RuntimeException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Resizes the view so that a previewW x previewH buffer, turned to match the view's
     * orientation, covers the view's measured size while keeping the buffer's aspect ratio. The
     * START fit gives the scale that fits the view inside the buffer; inverting it and mapping the
     * buffer yields the buffer scaled up to cover the view. Example: a 1080x1920 portrait view
     * with 640x480 gives a 480x640 buffer, fit scale min(480/1080, 640/1920) = 1/3, inverse 3, so
     * the view becomes 1440x1920.
     */
    public void setPreviewSize(float previewW, float previewH)
    {
        int W = cameraView.getMeasuredWidth();
        int H = cameraView.getMeasuredHeight();
        // A square view counts as portrait, so the buffer's sides are swapped.
        boolean isLandscape = W > H;
        RectF viewRect = new RectF();
        RectF bufferRect = new RectF();

        viewRect.set(0, 0, W, H);

        if (isLandscape)
        {
            bufferRect.set(0, 0, previewW, previewH);
        }
        else
        {
            bufferRect.set(0, 0, previewH, previewW);
        }

        Matrix matrix = new Matrix();

        matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.START);
        matrix.invert(matrix);
        matrix.mapRect(bufferRect);

        ViewGroup.LayoutParams params = cameraView.getLayoutParams();

        // Layout params are replaced only when the size changed, which avoids requesting another
        // layout for the same size.
        if ((params.width != ((int) bufferRect.right)) || (params.height != ((int) bufferRect.bottom)))
        {
            params.height = (int) bufferRect.bottom;
            params.width = (int) bufferRect.right;
            cameraView.setLayoutParams(params);
        }
    }

    /**
     * open may throw before anything is configured. The one-shot layout listener calls
     * onSetPreviewSize after the view has been laid out, so the processor sees measured sizes.
     */
    public void startCapture() throws OpenCameraFailException
    {
        open();
        configureCamera();
        cameraView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Removing itself first keeps later layout passes from calling onSetPreviewSize
                // again.
                cameraView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                frameProcessor.onSetPreviewSize();
            }
        });
    }

    private void startBackgroundThread()
    {
        // Creates the thread only when none exists, so repeated open calls reuse the running one.
        if (backgroundHandler == null && backgroundThread == null)
        {
            backgroundThread = new HandlerThread("CameraBackground");

            backgroundThread.start();

            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
    }

    private void stopBackgroundThread()
    {
        if (backgroundThread != null && backgroundHandler != null)
        {
            // quitSafely lets queued messages finish before the looper stops; join then waits for
            // the thread to end.
            backgroundThread.quitSafely();
            try
            {
                backgroundThread.join();
                // Fields are cleared only after a successful join; if the join is interrupted they
                // stay set, and startBackgroundThread will not create a new thread.
                backgroundThread = null;
                backgroundHandler = null;
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * As an inner class, openCamera reads the outer backgroundHandler at the moment of the call.
     */
    public class CameraService
    {
        /**
         * Set by onOpened and cleared on disconnect, error or close; isOpen reports whether it is
         * set.
         */
        private CameraDevice cameraDevice;
        private CameraManager cameraManager;
        private String cameraID;
        private CountDownLatch cameraLatch;

        public CameraService(CameraManager cameraManager, String cameraID)
        {
            cameraDevice = null;
            // A fresh latch is created on every openCamera, so each open waits for its own
            // callback.
            this.cameraLatch = new CountDownLatch(1);
            this.cameraManager = cameraManager;
            this.cameraID = cameraID;
        }

        public boolean openCamera()
        {
            try
            {
                cameraLatch = new CountDownLatch(1);
                // Callbacks are delivered on backgroundHandler's thread while this thread waits on
                // the latch below.
                cameraManager.openCamera(cameraID, cameraCallback, backgroundHandler);
                // A timeout or a missing device counts as failure.
                return cameraLatch.await(5, TimeUnit.SECONDS) && cameraDevice != null;
            } catch (CameraAccessException | InterruptedException e)
            {
                return false;
            }
        }

        public boolean isOpen()
        {
            return (cameraDevice != null);
        }

        public void closeCamera()
        {
            // The null check makes closing twice, or closing a device that never opened, do
            // nothing.
            if (cameraDevice != null)
            {
                cameraDevice.close();
                cameraDevice = null;
            }
        }

        /**
         * Each callback counts the latch down once, so whichever of onOpened, onDisconnected or
         * onError arrives first wakes the waiting openCamera.
         */
        private CameraDevice.StateCallback cameraCallback = new CameraDevice.StateCallback()
        {
            @Override
            public void onOpened(CameraDevice camera)
            {
                cameraDevice = camera;
                cameraLatch.countDown();
            }

            @Override
            public void onDisconnected(CameraDevice camera)
            {
                // Uses the argument, so a disconnect arriving before onOpened still closes the
                // device.
                camera.close();
                cameraDevice = null;
                cameraLatch.countDown();
            }

            @Override
            public void onError(CameraDevice camera, int error)
            {
                // The error code is ignored; the device is closed and cleared, so the waiting
                // openCamera sees a null device and returns false.
                camera.close();
                cameraDevice = null;
                cameraLatch.countDown();
            }
        };
    }
}
