/*
 * Stores string values in an encrypted SharedPreferences file named "prefs". The store is created
 * on first use and cached in a field. Every save, read and remove goes through getPreferences.
 */
package com.torrovik.common.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.torrovik.common.BaseEncryptPreferences;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class EncryptPreferences implements BaseEncryptPreferences {

    private SharedPreferences preferences;

    private SharedPreferences getPreferences(Context applicationContext) {
        // Once cached, the store is reused, so the context passed to later calls is not used to
        // reopen it.
        if (preferences != null) {
            return preferences;
        }

        try {
            // The master key uses the AES256_GCM scheme and is built from the given context.
            MasterKey mainKey = new MasterKey.Builder(applicationContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            // Key names use deterministic AES256_SIV, so the same name always maps to the same
            // stored entry. Values use AES256_GCM.
            preferences = EncryptedSharedPreferences.create(
                    applicationContext,
                    "prefs",
                    mainKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException | IOException e) {
            // On failure the field stays null, so the next call tries to create the store again.
            e.printStackTrace();
        }

        return preferences;
    }

    @Override
    public void saveData(Context applicationContext, String key, String value) {
        getPreferences(applicationContext).edit().putString(key, value).apply();
    }

    @Override
    public String getData(Context applicationContext, String key) {
        // Returns null when the key is absent.
        return getPreferences(applicationContext).getString(key, null);
    }

    @Override
    public void removeData(Context applicationContext, String key) {
        getPreferences(applicationContext).edit().remove(key).apply();
    }
}
