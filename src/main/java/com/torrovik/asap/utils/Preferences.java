/*
 * Reads and writes typed values in one private SharedPreferences file named ASAPPrefs, which is
 * looked up again on every call. Saves use commit(), which writes synchronously; its result is not
 * checked. getDataString also repairs a key stored with another type by saving it back as a
 * string.
 */
package com.torrovik.asap.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    private static final String TAG = Preferences.class.getName();

    public static void saveDataInt(Context context, String key, int value) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("ASAPPrefs", Context.MODE_PRIVATE).edit();
        prefs.putInt(key, value);
        prefs.commit();
    }

    public static int getDataInt(Context context, String key, int defValue) {
        SharedPreferences prefs = context.getSharedPreferences("ASAPPrefs", Context.MODE_PRIVATE);
        return prefs.getInt(key, defValue);
    }

    public static void saveDataBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("ASAPPrefs", Context.MODE_PRIVATE).edit();
        prefs.putBoolean(key, value);
        prefs.commit();
    }

    public static boolean getDataBoolean(Context context, String key, boolean defValue) {
        SharedPreferences prefs = context.getSharedPreferences("ASAPPrefs", Context.MODE_PRIVATE);
        return prefs.getBoolean(key, defValue);
    }

    public static void saveDataString(Context context, String key, String value) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("ASAPPrefs", Context.MODE_PRIVATE).edit();
        prefs.putString(key, value);
        prefs.commit();
    }

    public static String getDataString(Context context, String key, String defValue) {
        SharedPreferences prefs = context.getSharedPreferences("ASAPPrefs", Context.MODE_PRIVATE);
        try {
            return prefs.getString(key, defValue);
        } catch (ClassCastException ce) {
            String strError = String.format("Set preferences key = %s type to string, while get exception: %s", key, ce.getMessage());
            Log.w(context, TAG, strError);
            try{
                // If defValue is not numeric this throws NumberFormatException, which is
                // handled below.
                int nIntValue = Integer.parseInt(defValue);
                // Example: the key holds int 5 and defValue is "0". The parse gives 0 and getInt
                // returns 5, so "5" is saved as a string and returned, and later string reads
                // succeed.
                nIntValue = prefs.getInt(key, nIntValue);
                defValue = String.valueOf(nIntValue);
                prefs.edit().remove(key);
                saveDataString(context, key, defValue);
            } catch (ClassCastException | NumberFormatException ce1) {
                prefs.edit().remove(key);
                // If defValue is not numeric, or the stored value is not an int (a boolean, say),
                // the stored value is lost and defValue is saved in its place. A null defValue
                // also ends up here, and putString with null removes the key.
                saveDataString(context, key, defValue);
            }
            return defValue;
        }
    }

}
