/*
 * Tests for one or more ASCII digits; null and empty text give false.
 */
package com.tormerix.utils;

/**
 * Small checks of text values.
 */
public class SimpleUtil {
    /** True when s is made of decimal digits only. */
    public static boolean isNumeric(String s) {
        return s != null && s.matches("[0-9]+");
    }
}
