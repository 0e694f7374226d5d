/*
 * Gives static access to one private shared preferences file: every call opens it by the same
 * name, reads strings with an empty default and writes them synchronously.
 */
package com.torrovik.cardterminal.hal.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The crypto device's own key store on the terminal: the wrapped keys and their IVs, as hex
 * strings, in the shared preferences file "com.torrovik.cardterminal_preferences".
 */
public class Preferences {

    public static final String PREFERENCES_NAME = "com.torrovik.cardterminal_preferences";

    private static SharedPreferences get(Context context) {
        // MODE_PRIVATE limits the file to this app's user id.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the stored value, or "" when there is none.
     */
    public static String getDataStr(Context context, String key) {
        // A missing key and a stored empty string read the same.
        return get(context).getString(key, "");
    }

    /**
     * Written at once (commit), so the file on disk holds the value when this returns and its
     * hash sum can be taken right after.
     */
    public static void saveDataStr(Context context, String key, String value) {
        get(context).edit().putString(key, value).commit();
    }
}
