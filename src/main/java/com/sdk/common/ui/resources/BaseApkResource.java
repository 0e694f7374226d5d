/*
 * Base for loaders that read resources from an APK file outside the installed package. It points
 * an AssetManager at the file path given by Utils and wraps it in a Resources object. Subclasses
 * decide how the result is cached and cleared.
 */
package com.sdk.common.ui.resources;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.sdk.common.ui.Utils;

import java.lang.reflect.Method;

abstract class BaseApkResource {

    private Context context;
    private String apkName;

    public BaseApkResource(Context context, String apkName) {
        this.context = context;
        this.apkName = apkName;
    }

    public abstract Resources getResources();

    public abstract void clear();

    protected final Context getContext() {
        return context;
    }

    protected final String getResourcesPath() {
        return Utils.getResourcesPath(context, apkName);
    }

    /**
     * Display metrics and configuration are copied from the app's own Resources, so the loaded APK
     * is resolved against the current screen and configuration.
     */
    protected Resources load() {
        Resources superRes = context.getResources();
        Resources res = new Resources(getAssetManager(), superRes.getDisplayMetrics(), superRes.getConfiguration());

        return res;
    }

    /**
     * Any exception, from creating the AssetManager or from invoking addAssetPath by reflection,
     * is printed and null is returned.
     */
    private AssetManager getAssetManager() {
        AssetManager assets;
        try {
            assets = AssetManager.class.newInstance();
            Method method = assets.getClass().getMethod("addAssetPath", String.class);
            method.invoke(assets, getResourcesPath());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return assets;
    }

}
