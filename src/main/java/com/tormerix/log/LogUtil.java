/*
 * Writes the service layer's traces to the Android log. Each trace is tagged with the caller
 * class's simple name, or "tormerix" when the class is null. Info and debug output obey the global
 * ifShowLog switch, and the overloads with a flag also need the given part's LOG_* switch, while
 * error output ignores ifShowLog. IC card traces are also appended, one per line, to a shared
 * buffer that is kept until clearIcData empties it.
 */
package com.tormerix.log;

import android.util.Log;

/**
 * Log of the device-service layer. The LOG_* switches tell which parts write their traces;
 * ifShowLog turns the info logs on or off. IC card data traces (siicdata) are also
 * collected apart until cleared after a transaction.
 */
public class LogUtil {
    public static boolean ifShowLog = true;
    public static boolean LOG_PRINT = true;
    public static boolean LOG_8583 = true;
    public static boolean LOG_INIT = true;
    public static boolean LOG_PBOC = true;

    /**
     * Shared by every thread, and touched only by the synchronized methods, so an append and a
     * clear never interleave.
     */
    private static final StringBuilder icData = new StringBuilder();

    private static String tag(Class<?> cls) {
        return cls == null ? "tormerix" : cls.getSimpleName();
    }

    public static void i(Class<?> cls, String msg) {
        si(cls, msg);
    }

    public static void si(Class<?> cls, String msg) {
        if (ifShowLog) {
            // String.valueOf turns a null message into the text "null", so Log never receives
            // null.
            Log.i(tag(cls), String.valueOf(msg));
        }
    }

    /** Info log of a part whose switch (LOG_*) is given. */
    public static void si(Class<?> cls, boolean enabled, String msg) {
        if (enabled) {
            si(cls, msg);
        }
    }

    public static void see(Class<?> cls, String msg) {
        if (ifShowLog) {
            Log.d(tag(cls), String.valueOf(msg));
        }
    }

    public static void se(Class<?> cls, String msg) {
        Log.e(tag(cls), String.valueOf(msg));
    }

    /** Error log of a part whose switch (LOG_*) is given. */
    public static void se(Class<?> cls, boolean enabled, String msg) {
        if (enabled) {
            se(cls, msg);
        }
    }

    public static void se(Class<?> cls, Exception e) {
        Log.e(tag(cls), String.valueOf(e), e);
    }

    /** IC card data trace: logged and kept until clearIcData. */
    public static synchronized void siicdata(Class<?> cls, String msg) {
        addIcData(msg);
        si(cls, msg);
    }

    public static synchronized void addIcData(String msg) {
        icData.append(msg).append('\n');
    }

    public static synchronized void clearIcData() {
        icData.setLength(0);
    }
}
