/*
 * Persists CashboxSettings as a JSON string under one key in a named shared-preferences file and
 * reads it back, falling back to an empty instance when parsing yields nothing.
 */
package com.sdk.common;

import android.content.Context;

import com.torrovik.common.preferences.SharedPreferencesStorage;
import com.torrovik.common.utils.JSONUtils;

public class CashboxSettingsPreferences {

    /**
     * Save and read must use the same file name and key; changing either leaves earlier saved
     * settings unreachable by getCashboxSettings.
     */
    public static final String CASHBOX_SETTINGS_FILE_NAME = "cashbox_settings_file_name";
    public static final String CASHBOX_SETTINGS_KEY = "cashbox_settings";

    public static void saveCashboxSettings(CashboxSettings cashboxSettings, Context context) {
        SharedPreferencesStorage storage = SharedPreferencesStorage.getInstance();
        storage.saveSharedPrefString(
                CASHBOX_SETTINGS_KEY,
                JSONUtils.toJSON(cashboxSettings),
                context,
                CASHBOX_SETTINGS_FILE_NAME);
    }

    public static CashboxSettings getCashboxSettings(Context context) {

        SharedPreferencesStorage storage = SharedPreferencesStorage.getInstance();
        String cashboxSettingsJson =
                storage.getSharedPrefString(
                        CASHBOX_SETTINGS_KEY,
                        context,
                        CASHBOX_SETTINGS_FILE_NAME);

        // When fromJSON returns null, a fresh CashboxSettings with all four sections null is
        // returned instead, so this method never returns null.
        CashboxSettings cashboxSettings = JSONUtils.fromJSON(cashboxSettingsJson, CashboxSettings.class);
        if (cashboxSettings != null) {
            return cashboxSettings;
        }

        return new CashboxSettings();
    }
}
