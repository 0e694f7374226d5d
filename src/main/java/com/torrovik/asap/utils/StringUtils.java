/*
 * Treats null and "" alike; whitespace-only strings count as non-empty.
 */
package com.torrovik.asap.utils;

public class StringUtils {

    public static boolean isNullOrEmpty(String string) {
        return string == null || string.isEmpty();
    }
}
