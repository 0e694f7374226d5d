package com.ex.utils;

/**
 * The PIN pad library's log, written to the Android log.
 */
public class Log {
    private static final String TAG = "ExPinpad";

    public static void writeLog(Throwable tr) {
        android.util.Log.e(TAG, android.util.Log.getStackTraceString(tr));
    }
}
