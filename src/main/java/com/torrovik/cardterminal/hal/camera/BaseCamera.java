/*
 * Defines the camera contract the terminal uses: give it a view and a frame processor, then open
 * and close it. The nested processor receives a frame size, a preview-size callback after layout,
 * and each frame's bytes.
 */
package com.torrovik.cardterminal.hal.camera;

import android.view.View;

import com.torrovik.cardterminal.hal.exception.camera.OpenCameraFailException;

public abstract class BaseCamera
{
    public interface BaseFrameProcessor
    {
        void onConfigureCamera(int width, int height);

        void onSetPreviewSize();

        void onProgressFrame(byte[] data);
    }

    public abstract void setCameraView(View view);

    public abstract void setBaseFrameProcessor(BaseFrameProcessor frameProcessor);

    public abstract void open() throws OpenCameraFailException;

    public abstract void close();
}
