/*
 * Formats milliseconds since the epoch in the default time zone as six-digit strings: the date as
 * yyMMdd and the time as 24-hour HHmmss. For example, 0 in UTC gives "700101" and "000000".
 */
package com.sdk.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTime {

    public static String getDate(long unixTime) {
        Date date = new Date(unixTime);

        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.getDefault());
        return sdf.format(date);
    }

    public static String getTime(long unixTime) {
        Date date = new Date(unixTime);

        SimpleDateFormat sdf = new SimpleDateFormat("HHmmss", Locale.getDefault());
        return sdf.format(date);
    }

}
