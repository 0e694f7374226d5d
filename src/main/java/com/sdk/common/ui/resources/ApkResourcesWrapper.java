/*
 * Process-wide singleton that owns one layout loader and one drawable loader. It hands out, by
 * ResourcesType, either the loader itself or that loader's cached Resources. clear forwards to
 * both loaders, so the next getResource call reloads from the APK files.
 */
package com.sdk.common.ui.resources;

import android.content.Context;
import android.content.res.Resources;

public class ApkResourcesWrapper {
    private static volatile ApkResourcesWrapper ourInstance;
    private static final Object instanceLock = new Object();

    private BaseApkResource layoutResources;
    private BaseApkResource drawableResources;

    public enum ResourcesType {
        LAYOUT,
        DRAWABLE
    }

    private ApkResourcesWrapper(Context context) {
        layoutResources = new ApkLayoutResources(context);
        drawableResources = new ApkDrawablesResources(context);
    }

    /**
     * Double-checked locking on the volatile field builds at most one instance. Only the first
     * caller's Context is used; the Context argument of any later call is ignored.
     */
    public static ApkResourcesWrapper getInstance(Context context) {
        ApkResourcesWrapper localInstance = ourInstance;
        if (localInstance == null) {
            synchronized (instanceLock) {
                localInstance = ourInstance;
                if (localInstance == null) {
                    ourInstance = localInstance = new ApkResourcesWrapper(context);
                }
            }
        }

        return localInstance;
    }

    public void clear() {
        layoutResources.clear();
        drawableResources.clear();
    }

    /**
     * Returns null only when getTerminalResource finds no loader; otherwise it returns that
     * loader's lazily loaded Resources.
     */
    public Resources getResource(ResourcesType type) {
        BaseApkResource terminalResource = getTerminalResource(type);
        if (terminalResource == null) {
            return null;
        }

        return terminalResource.getResources();
    }

    /**
     * A null type throws NullPointerException in the switch rather than reaching default.
     */
    public BaseApkResource getTerminalResource(ResourcesType type) {
        switch (type) {
            case LAYOUT:
                return layoutResources;
            case DRAWABLE:
                return drawableResources;
            default:
                return null;
        }
    }

}
