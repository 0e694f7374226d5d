/*
 * Joins objects by their text with commas and splits such a string back into String elements.
 */
package com.tormerix.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of names kept as one comma-separated string.
 */
public class StringListConvert {
    public static String ListToString(List<Object> list) {
        StringBuilder sb = new StringBuilder();
        for (Object o : list) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(o);
        }
        return sb.toString();
    }

    public static List<Object> StringToList(String s) {
        List<Object> list = new ArrayList<>();
        if (s != null && !s.isEmpty()) {
            // split drops trailing empty parts, so "a,,b," gives [a, , b]; an element that
            // contained a comma comes back as two.
            for (String part : s.split(",")) {
                list.add(part);
            }
        }
        return list;
    }
}
