/*
 * Drives a USB video camera through a UVC helper singleton. open asks the helper for USB
 * permission once, until close resets the request flag; the view's surface callbacks start and
 * stop the helper's preview while the camera is open. The first preview frame triggers a one-time
 * configuration: the chosen supported size within 640x480 is reported to the frame processor, and
 * onSetPreviewSize follows the next layout pass. Every frame, the first included, is passed to
 * onProgressFrame, so the frame processor must be set before frames arrive.
 */
package com.torrovik.cardterminal.hal.camera;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.usb.UsbDevice;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.torrovik.utils.logger.Logger;
import com.jiangdg.usbcamera.UVCCameraHelper;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.widget.CameraViewInterface;
import com.serenegiant.usb.widget.UVCCameraTextureView;

import java.util.ArrayList;
import java.util.List;

public class UsbCamera extends BaseCamera implements CameraDialog.CameraDialogParent, CameraViewInterface.Callback
{
    private static final String TAG = UsbCamera.class.getCanonicalName();

    /**
     * Upper bounds for getBestPreviewSize; a size larger in either dimension is skipped.
     */
    public static final int PREVIEW_WIDTH = 640;
    public static final int PREVIEW_HEIGHT = 480;

    private CameraSettings cameraSettings;

    private UVCCameraTextureView cameraView;
    private CameraViewInterface mUVCCameraView;
    private UVCCameraHelper cameraHelper;

    private BaseFrameProcessor frameProcessor;

    /**
     * isRequest keeps open from asking for permission again until close clears it; isPreview keeps
     * the surface callbacks from starting or stopping the preview twice.
     */
    private boolean isRequest;
    private boolean isPreview;

    /**
     * Set once the first frame has triggered startCapture and never cleared, so configuration runs
     * once per instance, even across close and open.
     */
    private boolean cameraSizeWasInit = false;

    public UsbCamera(Context context, CameraSettings cameraSettings)
    {
        this.cameraSettings = cameraSettings;

        cameraHelper = UVCCameraHelper.getInstance();
        cameraHelper.setDefaultFrameFormat(1);
        // Runs for each preview frame; frameProcessor must already be set, since it is called on
        // every frame.
        cameraHelper.setOnPreviewFrameListener(nv21Yuv ->
        {
            if (!cameraSizeWasInit)
            {
                startCapture();
                cameraSizeWasInit = true;
            }
            frameProcessor.onProgressFrame(nv21Yuv);
        });
    }

    @Override
    public void setCameraView(View cameraView)
    {
        // The view must be a UVCCameraTextureView; any other view type makes this cast throw
        // ClassCastException.
        this.cameraView = (UVCCameraTextureView) cameraView;
        Context context = cameraView.getContext();

        this.cameraView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                // Widens the view to the width it would have if scaled to the display's height at
                // its current aspect ratio, with the height left to wrap content and the view
                // centered. Example: a display height of 1920 and a 480x640 view give
                // (1920/640)*480 = 1440.
                int deviceHeight = context.getResources().getDisplayMetrics().heightPixels;
                int viewHeight = v.getMeasuredHeight();
                int viewWidth = v.getMeasuredWidth();
                int scale = (int) (((float) deviceHeight / viewHeight) * viewWidth);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(scale, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                cameraView.setLayoutParams(params);
            }
        });

        mUVCCameraView = this.cameraView;
        // Surface callbacks to this object drive startPreview and stopPreview.
        mUVCCameraView.setCallback(this);
    }

    @Override
    public void setBaseFrameProcessor(BaseFrameProcessor frameProcessor)
    {
        this.frameProcessor = frameProcessor;
    }

    @Override
    public void open()
    {
        // Only the first open after construction or after close requests permission; later calls
        // do nothing.
        if (!isRequest)
        {
            isRequest = true;
            if (cameraHelper != null)
            {
                cameraHelper.requestPermission(0);
            }
        }
    }

    @Override
    public void close()
    {
        // Clears the request flag so the next open asks for permission again.
        isRequest = false;
        cameraHelper.closeCamera();
    }

    public USBMonitor getUSBMonitor()
    {
        return cameraHelper.getUSBMonitor();
    }

    @Override
    public void onDialogResult(boolean canceled) {}

    @Override
    public void onSurfaceCreated(CameraViewInterface view, Surface surface)
    {
        // Preview starts only when the helper already reports an open camera; a surface created
        // before that does not start it here.
        if (!isPreview && cameraHelper.isCameraOpened())
        {
            cameraHelper.startPreview(mUVCCameraView);
            isPreview = true;
        }
    }

    @Override
    public void onSurfaceChanged(CameraViewInterface view, Surface surface, int width, int height) {}

    @Override
    public void onSurfaceDestroy(CameraViewInterface view, Surface surface)
    {
        // Stops preview only when it was started and the camera is still open; resetting isPreview
        // lets a new surface start it again.
        if (isPreview && cameraHelper.isCameraOpened())
        {
            cameraHelper.stopPreview();
            isPreview = false;
        }
    }

    private UVCCameraHelper.OnMyDevConnectListener listener = new UVCCameraHelper.OnMyDevConnectListener()
    {
        @Override
        public void onAttachDev(UsbDevice device)
        {
            Logger.instance().d(TAG, "Camera Attached");
            if (!isRequest)
            {
                isRequest = true;

                if (cameraHelper != null)
                {
                    cameraHelper.requestPermission(0);
                }
            }
        }

        @Override
        public void onDettachDev(UsbDevice device)
        {
            Logger.instance().d(TAG, "Camera Detached");
            if (isRequest)
            {
                isRequest = false;
                cameraHelper.closeCamera();
            }
        }

        @Override
        public void onConnectDev(UsbDevice device, boolean isConnected)
        {
            isPreview = isConnected;
        }

        @Override
        public void onDisConnectDev(UsbDevice device) {}
    };

    /**
     * Same cover-the-view resizing as Camera2.setPreviewSize. Example in landscape: a 1920x1080
     * view with 640x480 keeps the buffer at 640x480; fit scale min(640/1920, 480/1080) = 1/3,
     * inverse 3, so the view becomes 1920x1440.
     */
    public void setPreviewSize(float previewW, float previewH)
    {
        int W = cameraView.getMeasuredWidth();
        int H = cameraView.getMeasuredHeight();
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

        if ((params.width != ((int) bufferRect.right)) || (params.height != ((int) bufferRect.bottom)))
        {
            params.height = (int) bufferRect.bottom;
            params.width = (int) bufferRect.right;
            cameraView.setLayoutParams(params);
        }
    }

    private void startCapture()
    {
        // Reports the chosen size, then waits for the next layout pass before asking the processor
        // to size the preview; the listener removes itself, so this fires once.
        configureCamera();
        cameraView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                cameraView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                frameProcessor.onSetPreviewSize();
            }
        });
    }

    private void configureCamera()
    {
        try
        {
            // getBestPreviewSize throws IndexOutOfBoundsException when no supported size fits
            // within 640x480; the catch below logs it, and onConfigureCamera is skipped.
            Size size = getBestPreviewSize();
            frameProcessor.onConfigureCamera(size.width, size.height);

        } catch (RuntimeException e)
        {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
    }

    // Picks the largest supported size that fits within PREVIEW_WIDTH x PREVIEW_HEIGHT
    private Size getBestPreviewSize()
    {
        List<Size> supportedPreviewSizes = cameraHelper.getSupportedPreviewSizes();
        List<Size> listSize = new ArrayList<>();

        // Keeps only sizes within PREVIEW_WIDTH x PREVIEW_HEIGHT, in the helper's order.
        for (Size size : supportedPreviewSizes)
        {
            if ((size.width <= PREVIEW_WIDTH) && (size.height <= PREVIEW_HEIGHT))
            {
                listSize.add(size);
            }
        }

        Size bestSize = listSize.get(0);

        for (int i = 1; i < listSize.size(); i++)
        {
            Size actualSize = listSize.get(i);

            // A candidate replaces the best only when it is at least as large in both dimensions,
            // so the result depends on list order. Example: from 320x240, 640x360, 640x480 the
            // best moves from 320x240 to 640x360 to 640x480; from 640x360 then 480x480 it stays
            // 640x360.
            if((actualSize.width >= bestSize.width) && (actualSize.height >= bestSize.height))
            {
                bestSize = actualSize;
            }
        }
        return bestSize;
    }
}
