/*
 * Reads and writes string settings in the one preferences file named by APP_PREF_NAME, through the
 * shared SharedPreferencesStorage instance. Every key read or saved here lives in that file, so
 * keys must not collide.
 */
package com.sdk.common.utils.database.preferences;

import android.content.Context;

import com.torrovik.common.preferences.SharedPreferencesStorage;

/**
 * The app's own settings (server addresses, ports, protocols and the terminal's preferences) as
 * strings in one preferences file.
 */
public class AppPreferences {

    private static final String APP_PREF_NAME = "APP_PREFERENCES";

    public static void saveData(Context context, String key, String value) {
        SharedPreferencesStorage.getInstance().saveSharedPrefString(key, value, context, APP_PREF_NAME);
    }

    /**
     * The stored value, or "" when the key is unset.
     */
    public static String getData(Context context, String key) {
        return getData(context, key, "");
    }

    public static String getData(Context context, String key, String defaultValue) {
        String value = SharedPreferencesStorage.getInstance().getSharedPrefString(key, context, APP_PREF_NAME);
        // A null from storage becomes the caller's default. For example, getData(ctx, "port",
        // "8080") yields "8080" when nothing is stored under "port".
        return value != null ? value : defaultValue;
    }
}
