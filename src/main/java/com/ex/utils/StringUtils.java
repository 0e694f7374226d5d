package com.ex.utils;

public class StringUtils {

    /** Left-pads str with fill up to len characters: ("5", '0', 3) gives "005". */
    public static String FillStr(String str, char fill, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = str.length(); i < len; i++) {
            sb.append(fill);
        }
        return sb.append(str).toString();
    }
}
