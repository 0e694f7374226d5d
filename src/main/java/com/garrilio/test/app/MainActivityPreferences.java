package com.garrilio.test.app;

import android.content.Context;

import com.torrovik.common.preferences.SharedPreferencesStorage;

/**
 * Stores and reads the VSN string in its own shared-preferences file.
 */
public class MainActivityPreferences {

    private static final String VSN_KEY = "vsn_key";
    private static final String VSN_FILE_NAME = "vsn_file_name";

    public static void saveVSN(Context context, String vsn) {
        SharedPreferencesStorage.getInstance().saveSharedPrefString(VSN_KEY, vsn, context, VSN_FILE_NAME);
    }

    /**
     * Returns whatever the storage helper yields when nothing was saved.
     */
    public static String getVSN(Context context) {
        return SharedPreferencesStorage.getInstance().getSharedPrefString(VSN_KEY, context, VSN_FILE_NAME);
    }
}
