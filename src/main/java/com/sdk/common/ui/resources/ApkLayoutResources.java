/*
 * Same lazy cache as the drawable loader, but for "layouts.apk": the first getResources call loads
 * and stores the Resources, and later calls return that object until clear runs.
 */
package com.sdk.common.ui.resources;

import android.content.Context;
import android.content.res.Resources;

import com.torrovik.utils.logger.Logger;

class ApkLayoutResources extends BaseApkResource {
    private static final String TAG = ApkLayoutResources.class.getName();

    /**
     * Static cache shared by all instances, so clear on any one of them resets it for every one.
     */
    private static Resources resources;

    public ApkLayoutResources(Context context) {
        super(context, "layouts.apk");
    }

    @Override
    public Resources getResources() {
        if (resources != null) {
            return resources;
        }

        resources = load();
        Logger.instance().d(TAG, "Layout APK. Resources loaded");

        return resources;
    }

    @Override
    public void clear() {
        resources = null;
        Logger.instance().d(TAG, "Layout APK. Resources cleared");
    }
}
