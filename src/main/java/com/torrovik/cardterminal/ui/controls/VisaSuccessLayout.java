/*
 * Video view that plays a clip from the configuration files as soon as it is attached, scaled to
 * cover its whole area. onMeasure enlarges one dimension past the available space, keeping the
 * clip's proportions, and stores half of the overflow as a negative offset. layout then applies
 * that offset, so the clip stays centred and the excess is cut evenly from both sides.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.torrovik.common.utils.FilesUtils;

import java.io.File;

public class VisaSuccessLayout extends VideoView
{
    private static String TAG = "com.torrovik.cardterminal.ui.controls.VisaSuccessLayout";

    /**
     * Pixel offsets that every measure pass rewrites and layout consumes.
     */
    private int leftAdjustment;
    private int topAdjustment;

    public VisaSuccessLayout(Context context) {
        super(context);
    }

    public VisaSuccessLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VisaSuccessLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VisaSuccessLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        File file = FilesUtils.getFile(getContext(), "conffiles", "Visa_SensoryTransaction.MP4");

        this.setVideoURI(Uri.fromFile(file));
        // Places the video surface above the window, so other views do not cover it.
        this.setZOrderOnTop(true);

        // Posting start defers playback to a later message-loop pass, after attachment has
        // finished.
        this.post(() -> VisaSuccessLayout.this.start());
    }

    @Override
    protected void onMeasure(int forcedWidth, int forcedHeight)
    {
        super.onMeasure(forcedWidth, forcedHeight);

        int videoWidth = this.getMeasuredWidth();
        int videoHeight = this.getMeasuredHeight();

        // getDefaultSize with a zero minimum yields the spec's size for AT_MOST and EXACTLY, and 0
        // for UNSPECIFIED.
        int widthPattern = getDefaultSize(0, forcedWidth);
        int heightPattern = getDefaultSize(0, forcedHeight);

        this.leftAdjustment = 0;
        this.topAdjustment = 0;

        // Scale to fill the available space keeping the aspect ratio, then center by shifting the layout
        if(videoWidth == widthPattern)
        {
            // Here the width already fills the space. For example, an 800x1280 area with a
            // measured 800x450 gives a coefficient of 1.778, a new width of 2275 and a left offset
            // of -737.
            float coefficient = ((float)videoWidth)/((float)videoHeight);
            int newWidth = (int)((float)heightPattern * coefficient);
            this.setMeasuredDimension(newWidth, heightPattern);
            this.leftAdjustment = (newWidth - widthPattern)/-2;
        }
        else
        {
            float coefficient = ((float)videoHeight)/((float)videoWidth);
            int newHeight = (int)((float)widthPattern * coefficient);
            this.setMeasuredDimension(widthPattern, newHeight);
            this.topAdjustment = (newHeight - heightPattern)/-2;
        }
    }

    @Override
    public void layout(int l, int t, int r, int b)
    {
        // Shifting all four edges by the same amount keeps the measured size and only moves the
        // origin.
        super.layout(l + this.leftAdjustment, t + this.topAdjustment, r + this.leftAdjustment, b + this.topAdjustment);
    }
}
