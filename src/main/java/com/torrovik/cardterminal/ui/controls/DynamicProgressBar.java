/*
 * Shows a spinning image used as a progress indicator. parse picks the image from one of two
 * custom XML attributes: a file path decoded as a bitmap, or a named vector drawable from the APK
 * resources. If both are given, the vector drawable is set last and replaces the bitmap. It then
 * fades the view in over 250 ms while spinning it endlessly about its centre, one turn every 800
 * ms.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import androidx.appcompat.widget.AppCompatImageView;

import com.sdk.common.entities.Option;
import com.sdk.common.ui.Constants;
import com.sdk.common.ui.Utils;
import com.sdk.common.ui.controls.DynamicUIControl;
import com.sdk.common.ui.resources.ApkResourcesWrapper;

public class DynamicProgressBar extends AppCompatImageView implements DynamicUIControl {
    /**
     * Attribute holding a file path that is resolved with Utils.getResourcesPath and decoded as a
     * bitmap.
     */
    private static final String IMAGE_KEY = "image_external_customProgress";
    /**
     * Attribute holding a drawable name looked up in the APK drawable resources.
     */
    private static final String IMAGE_KEY_XML = "image_external_vectorProgress";
    protected String viewId;

    public DynamicProgressBar(Context context) {
        super(context);
    }

    public DynamicProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setId(String id) {
        viewId = id;
    }


    @Override
    public void parse(XmlResourceParser parser, Option options) {
        // Starts fully transparent so the fade to alpha 1 later in this method is visible.
        setAlpha(0f);
        String imagePath = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, IMAGE_KEY);
        String imagePathxml = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, IMAGE_KEY_XML);
        if (imagePath != null) {
            setImageBitmap(BitmapFactory.decodeFile(Utils.getResourcesPath(getContext(), imagePath)));
        }

        if (imagePathxml != null) {
            setImageDrawable(Utils.getCurrentDrawable(ApkResourcesWrapper.getInstance(getContext()).getResource(ApkResourcesWrapper.ResourcesType.DRAWABLE),imagePathxml, "com.torrovik.svg_res"));
        }
        animate().alpha(1f).setDuration(250).start();
        // Pivots of 0.5 relative to the view itself rotate about its centre rather than its
        // top-left corner.
        Animation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        // INFINITE repeat keeps the spinner turning until the animation is cleared or the view
        // goes away.
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setDuration(800);
        startAnimation(rotate);

    }

}
