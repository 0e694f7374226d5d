/*
 * Small helpers for splitting byte arrays, parsing serial-port device paths and wrapping text at
 * spaces.
 */
package com.sdk.common.utils;

import com.google.common.primitives.Bytes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    /**
     * Returns the bytes before the first separator; for example, {1,2,0,3} with separator 0 gives
     * {1,2}. A null source, or one without the separator, gives an empty array.
     */
    public static byte[] subArray(byte[] source, byte separator) {
        if(source == null || !Bytes.contains(source, separator))
            return new byte[0];
        else
            return Arrays.copyOf(source, Bytes.indexOf(source, separator));
    }

    /**
     * The whole path must be letters and slashes followed by optional digits; for example,
     * "/dev/ttyS3" gives "/dev/ttyS". Anything else falls back to "/dev/ttyUsb".
     */
    public static String getTtyPath(String path) {
        Matcher matcher = Pattern.compile("([A-Za-z/]+)[0-9]*").matcher(path);
        if (matcher.matches()) {
            return matcher.group(1);
        } else {
            return "/dev/ttyUsb";
        }
    }

    /**
     * The path needs at least one trailing digit; for example, "/dev/ttyS3" gives 3. A path
     * without one gives 1, and digits beyond the int range throw NumberFormatException.
     */
    public static int getTtyNumber(String path) {
        Matcher matcher = Pattern.compile("[A-Za-z/]+([0-9]+)").matcher(path);
        if (matcher.matches()) {
            String numberStr = matcher.group(1);
            return new Integer(numberStr);
        } else {
            return 1;
        }
    }

    /**
     * Разбивает строку на массив строк не длиннее maxSymbols символов так, чтобы разрыв по возможности приходился на пробел ' '
     *
     * @param s           исходная строка
     * @param maxSymbols  максимальное ко-во символов в получаемой строке
     */
    public static String[] stringTrimLength(String s, int maxSymbols) {
        if (s.length() <= maxSymbols) return new String[] { s };
        List<String> strings = new ArrayList<>();
        String buf;
        int sep;
        // Each pass cuts at the last space within maxSymbols and drops that space, or cuts hard
        // when there is none. For example, "aaa bbb ccc" with 5 gives "aaa", "bbb", "ccc".
        while (s.length() > maxSymbols) {
            buf = s.substring(0, maxSymbols);
            sep = buf.lastIndexOf(" ");
            if (sep >= 0) {
                buf = buf.substring(0, sep);
                s = s.substring(buf.length() + 1);
            } else {
                s = s.substring(buf.length());
            }
            strings.add(buf);
        }
        strings.add(s);
        return strings.toArray(new String[0]);
    }
}
