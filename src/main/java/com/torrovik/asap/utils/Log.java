/*
 * Wraps android.util.Log so that each call first reads the LOG_ENABLE boolean through Preferences
 * and writes to logcat only when that flag is true. The flag is read on every call, so changing it
 * takes effect from the next log line.
 */
package com.torrovik.asap.utils;

import android.content.Context;

public class Log {

    public static final String KEY_PROP_ENABLE = "LOG_ENABLE";

    public static int	i(Context context, String tag, String msg) {
        if(isEnable(context))
            return android.util.Log.i(tag, msg);
        // When logging is disabled, nothing is written and 0 is returned in place of
        // android.util.Log's result.
        return 0;
    }

    public static int d(Context context, String tag, String msg) {
        if(isEnable(context))
            return android.util.Log.d(tag, msg);
        return 0;
    }

    public static int d(Context context, String tag, String msg, Throwable tr) {
        if(isEnable(context))
            return android.util.Log.d(tag, msg, tr);
        return 0;
    }

    public static int v(Context context, String tag, String msg) {
        if(isEnable(context))
            return android.util.Log.v(tag, msg);
        return 0;
    }

    public static int e(Context context, String tag, String msg) {
        if(isEnable(context))
            return android.util.Log.e(tag, msg);
        return 0;
    }

    public static int w(Context context, String tag, String msg) {
        if(isEnable(context))
            return android.util.Log.w(tag, msg);
        return 0;
    }

    private static boolean isEnable(Context context) {
        // An unset key defaults to true, so logging stays on until LOG_ENABLE is saved as false.
        return com.torrovik.asap.utils.Preferences.getDataBoolean(context, KEY_PROP_ENABLE, true);
    }
}
