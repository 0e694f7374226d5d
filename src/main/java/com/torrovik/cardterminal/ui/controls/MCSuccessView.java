/*
 * Plays a fixed video from the "conffiles" directory as soon as the view is attached, scaled to
 * fill its parent with overflow cropped evenly on both sides. onMeasure enlarges the size that
 * VideoView picks to cover the parent and records how far the view must shift to stay centred.
 * layout applies that shift, so the overflow hangs equally past both edges.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.torrovik.common.utils.FilesUtils;

import java.io.File;

public class MCSuccessView extends VideoView {
   private static String TAG = MCSuccessView.class.getCanonicalName();

    /**
     * Vertical offset, zero or negative, set by onMeasure and added to every edge in layout.
     */
    private int topAdjustment;
    /**
     * Horizontal offset, zero or negative, set by onMeasure and added to every edge in layout.
     */
    private int leftAdjustment;

    public MCSuccessView(Context context) {
        super(context);
    }

    public MCSuccessView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MCSuccessView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MCSuccessView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        File file = FilesUtils.getFile(getContext(), "conffiles", "MC_SensoryTransaction_DL_800x1280.mp4");
        setVideoURI(Uri.fromFile(file));
        // Posting start runs it after the current frame's work, once the video URI has been set.
        post(this::start);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // These are the size VideoView chose to keep the video's aspect ratio, not the parent's
        // size.
        int videoWidth = getMeasuredWidth();
        int videoHeight = getMeasuredHeight();
        int parentWidth = getDefaultSize(0, widthMeasureSpec);
        int parentHeight = getDefaultSize(0, heightMeasureSpec);

        int newWidth;
        int newHeight;

        leftAdjustment = 0;
        topAdjustment = 0;


        // If the width already matches the parent, the height is stretched to the parent and the
        // width grows at the same ratio. Example: parent 800x1280, measured 800x450 gives
        // 2275x1280 with a left shift of -737.
        if (videoWidth == parentWidth) {
            newHeight = parentHeight;
            newWidth = (int) ((float) videoWidth / videoHeight * newHeight);

            setMeasuredDimension(newWidth, newHeight);

            leftAdjustment = -(newWidth - parentWidth) / 2;
        } else {
            // Otherwise the width is forced to the parent's and the height scaled to match; the
            // top shift centres the vertical overflow.
            newWidth = parentWidth;
            newHeight = (int) ((float) videoHeight / videoWidth * newWidth);

            setMeasuredDimension(newWidth, newHeight);
            topAdjustment = -(newHeight - parentHeight) / 2;
        }
    }

    @Override
    public void layout(int left, int top, int right, int bottom) {
        // The shifts move the view without resizing it, since both edges on each axis get the same
        // offset.
        super.layout(
                left + leftAdjustment,
                top + topAdjustment,
                right + leftAdjustment,
                bottom + topAdjustment
        );
    }
}
