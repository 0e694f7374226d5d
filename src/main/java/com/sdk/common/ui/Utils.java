/*
 * Static helpers that build the path of an APK in the app's conffiles directory and look up
 * layouts and drawables by name in a given Resources and package.
 */
package com.sdk.common.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import java.io.File;

public class Utils {

    public static String getResourcesPath(Context context, String apkFile) {
        // The directory is neither created nor checked; the result is only a path.
        File dir = new File(context.getFilesDir(), "conffiles");
        File layoutsClasses = new File(dir, apkFile);
        return layoutsClasses.getAbsolutePath();
    }


    public static View getCurrentView(Resources res, String screenName, String layoutsPackage, Context context) {

        View currentView = null;
        if (screenName == null) {
            return null;
        }
        // getIdentifier returns 0 for an unknown name, so the method then returns null.
        int resId = res.getIdentifier(screenName, "layout", layoutsPackage);
        if (resId > 0) {
            XmlResourceParser parser = res.getLayout(resId);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                // With a null root, layout_ attributes on the root element are not turned into
                // layout params.
                currentView = inflater.inflate(parser, null);
            }
        }
        return currentView;
    }


    public static Drawable getCurrentDrawable(Resources res, String drawableName, String drawablePackageName) {
        Drawable drawable = null;
        if (drawableName == null) {
            return null;
        }
        // Same lookup as for layouts but of type drawable; an unknown name gives null.
        int resId = res.getIdentifier(drawableName, "drawable", drawablePackageName);
        if (resId > 0) {
            drawable = res.getDrawable(resId);
        }
        return drawable;
    }


}
