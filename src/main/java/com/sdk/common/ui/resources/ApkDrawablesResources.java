/*
 * Lazily builds and caches a Resources object over the "drawables.apk" file that the base class
 * locates. clear drops the cache, so the next getResources call loads the file again.
 */
package com.sdk.common.ui.resources;

import android.content.Context;
import android.content.res.Resources;

import com.torrovik.utils.logger.Logger;

class ApkDrawablesResources extends BaseApkResource {
    private static final String TAG = ApkDrawablesResources.class.getName();

    /**
     * Static, so every instance of this class shares one cache, whatever Context each instance was
     * built with.
     */
    private static Resources resources;

    public ApkDrawablesResources(Context context) {
        super(context, "drawables.apk");
    }

    @Override
    public Resources getResources() {
        if (resources != null) {
            return resources;
        }

        resources = load();
        Logger.instance().d(TAG, "Drawable APK. Resources loaded");

        return resources;
    }

    @Override
    public void clear() {
        resources = null;
        Logger.instance().d(TAG, "Drawable APK. Resources cleared");
    }
}
