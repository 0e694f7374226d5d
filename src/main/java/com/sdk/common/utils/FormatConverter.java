/*
 * Turns text into an int without ever throwing.
 */
package com.sdk.common.utils;

public class FormatConverter {

    /**
     * The decimal value of the text, or 0 when it is null or does not parse.
     */
    public static int strToInt(String value) {
        // parseInt throws NumberFormatException for null as well. So "42" gives 42, while "",
        // "4.2" or the out-of-range "9999999999" all give 0.
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
