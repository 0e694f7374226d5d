/*
 * isEmpty treats only null and zero length as empty; isNullOrEmpty also treats whitespace-only
 * text as empty.
 */
package com.tormerix.utils;

/**
 * String checks.
 */
public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
