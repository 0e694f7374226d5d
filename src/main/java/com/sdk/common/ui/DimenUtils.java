/*
 * Reads size attributes from a layout's custom namespace, where each holds the name of a dimen
 * resource in the drawables package, and applies the resolved pixel value to a view. -1 marks a
 * missing attribute or an unknown resource, and the setters change nothing for any negative value.
 */
package com.sdk.common.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.sdk.common.ui.resources.ApkResourcesWrapper;

public class DimenUtils {

    public static enum Attribute {
        /**
         * These strings are the attribute names looked up in CUSTOM_NAMESPACE.
         */
        HEIGHT("dimen_heights"),
        WIDTH("dimen_width"),
        TEXT_SIZE("dimen_textSize");

        private final String value;

        Attribute(String value) {
            this.value = value;
        }


        public String value() {
            return value;
        }
    }

    public static float getValue(Attribute attr, XmlResourceParser parser, Resources resources) {
        String height = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, attr.value());
        if (height != null) {
            // getIdentifier returns 0 for an unknown name, which is mapped to -1 below.
            int resId = resources.getIdentifier(height, "dimen", Constants.DrawablesPackage);
            if (resId != 0) {
                // getDimension already converts to pixels for the current display.
                return resources.getDimension(resId);
            } else {
                return -1f;
            }
        }
        return -1f;
    }


    public static float getValue(Attribute attr, XmlResourceParser parser, Context context) {
        return getValue(attr, parser
                , ApkResourcesWrapper.getInstance(context).getResource(ApkResourcesWrapper.ResourcesType.DRAWABLE));
    }


    public static void setTextSize(TextView textView, XmlResourceParser parser, Context context) {
        float value = getValue(Attribute.TEXT_SIZE, parser, context);
        if (value >= 0) {
            // Pixel unit because the value is already in pixels; the default unit would scale it
            // again.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, value);
        }
    }


    public static void setHeight(View view, XmlResourceParser parser, Context context) {
        float value = getValue(Attribute.HEIGHT, parser, context);
        if (value >= 0) {
            // Requires the view to have layout params; e.g. 12.6 px rounds to 13, and a zero
            // dimension is still applied.
            view.getLayoutParams().height = (int) Math.round(value);
        }
    }

    public static void setWidth(View view, XmlResourceParser parser, Context context) {
        float value = getValue(Attribute.WIDTH, parser, context);
        if (value >= 0) {
            view.getLayoutParams().width = (int) Math.round(value);
        }
    }

}
