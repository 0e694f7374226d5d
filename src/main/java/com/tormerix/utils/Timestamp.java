/*
 * Formats the current local time as 17 digits; each call makes its own SimpleDateFormat, as that
 * class is not thread-safe.
 */
package com.tormerix.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time stamps for file names.
 */
public class Timestamp {
    /** The current time as yyyyMMddHHmmssSSS. */
    public static String GetTimesTamp() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
    }
}
