/*
 * Detects and strips the placeholder marks in flow values.
 */
package com.sdk.common.utils.database.room.flow;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Placeholders in flow values: %NAME% names a variable or a field of the last message, #NAME# a
 * result of the last form.
 */
public class ShieldHelper {

    /**
     * At least one character must sit between the marks, so "%%" and "##" are not placeholders.
     */
    private static final Pattern PERCENTS = Pattern.compile("%([^%]+)%");
    private static final Pattern SHARP = Pattern.compile("#([^#]+)#");

    public static boolean havePercents(String value) {
        return value != null && PERCENTS.matcher(value).find();
    }

    public static boolean haveSharp(String value) {
        return value != null && SHARP.matcher(value).find();
    }

    /**
     * The name inside the first placeholder ("%PAN%" gives "PAN"); a value without one is returned
     * as it is.
     */
    public static String clearWrapper(String value) {
        // Percent placeholders are tried first: "#A# and %B%" gives "B". A null value throws here,
        // unlike the two checks above.
        Matcher matcher = PERCENTS.matcher(value);
        if (matcher.find())
            return matcher.group(1);
        matcher = SHARP.matcher(value);
        if (matcher.find())
            return matcher.group(1);
        return value;
    }
}
