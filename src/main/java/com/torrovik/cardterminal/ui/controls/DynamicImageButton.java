/*
 * An image button whose background, icon, click code and height come from custom XML attributes
 * during parse. Vector drawables are looked up by name in external drawable resources and shared
 * through ResourceManager's cache, so repeated names load once. While the button is pressed it
 * swaps to the selected background and icon, and a click hands its click code to whatever Action
 * has been set on it.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

import com.sdk.common.entities.Option;
import com.sdk.common.ui.Constants;
import com.sdk.common.ui.FormResult;
import com.sdk.common.ui.ResourceManager;
import com.sdk.common.ui.Utils;
import com.sdk.common.ui.controls.Action;
import com.sdk.common.ui.controls.Actionable;
import com.sdk.common.ui.controls.DynamicUIControl;
import com.sdk.common.ui.resources.ApkResourcesWrapper;

public class DynamicImageButton extends AppCompatImageButton implements DynamicUIControl, Actionable {

    private static final String BACKGROUND_KEY_XML = "button_external_vectorBG";
    private static final String ICON_KEY_XML = "button_external_vectorIcon";
    private static final String BACKGROUND_SELECTED_KEY_XML = "button_external_selected_vectorBG";
    private static final String ICON_SELECTED_KEY_XML = "button_external_selected_vectorIcon";

    private static final String CLICK_CODE_KEY = "button_click_code";

    private static final String CONTROL_TYPE = "BUTTON";
    private static final String STATIC_CONTROL_TYPE = "STATIC";

    protected Action action;
    protected String viewId;

    /**
     * Loaded lazily by getDrawableResources and then reused for every drawable and dimension
     * lookup of this instance.
     */
    private Resources drawableResources = null;

    public DynamicImageButton(Context context) {
        super(context);
    }

    public DynamicImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAction(Action action) {
        this.action = action;
    }

    @Override
    public void setId(String id) {
        this.viewId = id;
    }

    @Override
    public void parse(XmlResourceParser parser, Option options) {
        // Options naming any control type other than BUTTON or STATIC hide the button and skip all
        // setup; null options still set it up.
        if (options != null && !CONTROL_TYPE.equals(options.getControlType()) && !STATIC_CONTROL_TYPE.equals(options.getControlType())) {
            setVisibility(View.INVISIBLE);
        } else {
            initUI(parser);
            initButton(parser);
        }
    }

    protected void initUI(XmlResourceParser parser) {
        String icon = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, ICON_KEY_XML);
        String iconSelected = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, ICON_SELECTED_KEY_XML);
        String bg = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, BACKGROUND_KEY_XML);
        String bgSelected = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, BACKGROUND_SELECTED_KEY_XML);

        setBackground(bg);
        setIcon(icon);

        // Swaps to the selected look on press and back on release. Returning false leaves the
        // event to the view's own handling, so the click listener still fires. A missing selected
        // name changes nothing, since setBackground and setIcon return early on null.
        setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setBackground(bgSelected);
                    setIcon(iconSelected);
                    break;
                case MotionEvent.ACTION_UP:
                    setBackground(bg);
                    setIcon(icon);
                    break;
            }

            return false;
        });
    }

    private void initButton(XmlResourceParser parser) {
        String clickCode = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, CLICK_CODE_KEY);

        // The action is read when the click happens, so setAction may be called after parse;
        // without an action the click does nothing.
        setOnClickListener(v -> {
            if (action != null) {
                action.action(new FormResult("", "", clickCode));
            }
        });

        // getDimenValue returns -1 when the attribute is missing, so the height is left alone;
        // getLayoutParams is dereferenced, so the button must already have layout params when
        // parse runs.
        float h = getDimenValue("dimen_heights", parser);
        if (h >= 0) {
            getLayoutParams().height = Math.round(h);
        }
    }

    private void setBackground(String backgroundXml) {
        if (backgroundXml == null) {
            return;
        }

        setBackground(getDrawable(backgroundXml));
    }

    private void setIcon(String iconXml) {
        if (iconXml == null) {
            return;
        }

        setImageDrawable(getDrawable(iconXml));
    }

    /**
     * A cache miss is resolved from the external drawable resources and stored under the same name
     * for later lookups by any view.
     */
    private Drawable getDrawable(String drawableXml) {
        Drawable drawable;
        if (ResourceManager.getInstance().hasImageDrawable(drawableXml)) {
            drawable = ResourceManager.getInstance().getImageDrawable(drawableXml);
        }
        else {
            drawable = Utils.getCurrentDrawable(getDrawableResources(), drawableXml, "com.torrovik.svg_res");
            ResourceManager.getInstance().updateImageDrawable(drawableXml, drawable);
        }
        return drawable;
    }

    private float getDimenValue(String key, XmlResourceParser parser) {
        String dimenKey = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, key);
        if (dimenKey != null) {
            Resources dimentions = getDrawableResources();
            // The dimension is found by name in the same external resources as the drawables.
            int id = dimentions.getIdentifier(dimenKey, "dimen", "com.torrovik.svg_res");
            return dimentions.getDimension(id);
        }
        return -1f;
    }

    private Resources getDrawableResources() {
        if (drawableResources == null) {
            drawableResources = ApkResourcesWrapper.getInstance(getContext()).getResource(ApkResourcesWrapper.ResourcesType.DRAWABLE);
        }

        return drawableResources;
    }
}
