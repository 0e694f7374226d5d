/*
 * Action bar image button whose pictures come from custom attributes of a layout resource. parse
 * clears any existing image and background, then shows a bitmap as the image and a drawable as the
 * background for the normal state. While a finger is down it swaps in the selected pair, and it
 * restores the normal pair on release. Bitmaps are decoded from files under the resources path,
 * and drawables are looked up by name in the drawable resources. Both are cached by key in the
 * ResourceManager singleton, so a key already in the cache is not loaded again.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageButton;

import com.sdk.common.entities.Option;
import com.sdk.common.ui.Constants;
import com.sdk.common.ui.ResourceManager;
import com.sdk.common.ui.Utils;
import com.sdk.common.ui.controls.DynamicUIControl;
import com.sdk.common.ui.resources.ApkResourcesWrapper;

public class ActionbarMenuButton extends AppCompatImageButton implements DynamicUIControl {

    /**
     * Identifier given through setId; it is only stored here.
     */
    protected String viewId;

    /**
     * Two attributes name bitmap files and two name drawable resources, each in a normal and a
     * selected form.
     */
    private static final String BACKGROUND_KEY = "ab_button_external_customBG";
    private static final String BACKGROUND_SELECTED_KEY = "ab_button_external_selected_customBG";
    private static final String BACKGROUND_KEY_XML = "ab_button_external_vectorBG";
    private static final String BACKGROUND_SELECTED_KEY_XML = "ab_button_external_selected_vectorBG";

    public ActionbarMenuButton(Context context) {
        super(context);
    }

    public ActionbarMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionbarMenuButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setId(String id) {
        viewId = id;
    }

    /**
     * Any of the four keys may be absent. The loaders skip null keys, so a layout may give only
     * bitmaps, only drawables, or both.
     */
    @Override
    public void parse(XmlResourceParser parser, Option options) {
        String imageKey = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, BACKGROUND_KEY);
        String selectedImageKey = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, BACKGROUND_SELECTED_KEY);

        String imageKeyXml = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, BACKGROUND_KEY_XML);
        String selectedImageKeyXml = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, BACKGROUND_SELECTED_KEY_XML);

        // Clearing first keeps an image or background from an earlier parse or from the layout
        // from surviving when the new attributes omit a key.
        setImageDrawable(null);
        setBackground(null);

        // The bitmap fills the image layer and the drawable the background layer, so both can show
        // at once.
        setImageBitmap(imageKey);
        setImageBitmapXml(imageKeyXml);

        // On down the selected keys are loaded and on up the normal ones; a null selected key
        // leaves the normal picture in place while pressed.
        setOnTouchListener((view, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setImageBitmap(selectedImageKey);
                    setImageBitmapXml(selectedImageKeyXml);
                    break;
                case MotionEvent.ACTION_UP:
                    setImageBitmap(imageKey);
                    setImageBitmapXml(imageKeyXml);
                    break;
            }
            // Returning false leaves the event unconsumed, so the button's own press and click
            // handling still runs.
            return false;
        });
    }

    /**
     * A cached bitmap is shown directly. On a miss, the file from Utils.getResourcesPath is
     * decoded, cached under the key and shown. A null key does nothing. The call with a Bitmap
     * argument resolves to the platform overload, not to this String method.
     */
    private void setImageBitmap(String key) {
        if (key != null) {
            if (ResourceManager.getInstance().hasImageBitmap(key)) {
                this.setImageBitmap(ResourceManager.getInstance().getImageBitmap(key));
            } else {
                Bitmap image = BitmapFactory.decodeFile(Utils.getResourcesPath(getContext(), key));
                ResourceManager.getInstance().updateImageBitmap(key, image);
                this.setImageBitmap(image);
            }
        }
    }

    /**
     * Same cache pattern for the background. On a miss the drawable is looked up by name in the
     * drawable resources from ApkResourcesWrapper, stored, then applied. The resources object is
     * fetched again on every miss.
     */
    private void setImageBitmapXml(String key) {
        if (key != null) {
            Drawable image;
            if (ResourceManager.getInstance().hasImageDrawable(key)) {
                image = ResourceManager.getInstance().getImageDrawable(key);
                this.setBackground(image);
            } else {
                image = Utils.getCurrentDrawable(ApkResourcesWrapper.getInstance(getContext()).getResource(ApkResourcesWrapper.ResourcesType.DRAWABLE), key, "com.torrovik.svg_res");
                ResourceManager.getInstance().updateImageDrawable(key, image);
                this.setBackground(image);
            }
        }
    }
}
