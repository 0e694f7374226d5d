package com.torrovik.common.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Typed wrappers over named SharedPreferences files; every save uses commit, so it writes
 * synchronously and blocks the caller until done.
 */
public class SharedPreferencesStorage {

    //region Singleton
    private static volatile SharedPreferencesStorage ourInstance = null;

    private static final Object lock = new Object();

    /**
     * Double-checked locking; the volatile field makes sure other threads see a fully built
     * instance.
     */
    public static SharedPreferencesStorage getInstance() {
        SharedPreferencesStorage result = ourInstance;
        if (result == null) {
            synchronized (lock) {
                result = ourInstance;
                if (result == null) {
                    ourInstance = result = new SharedPreferencesStorage();
                }
            }
        }
        return result;
    }
    //endregion

    public SharedPreferencesStorage() {

    }

    //region String

    /**
     * Retrieve String from preferences file
     *
     * @param key
     * @param context
     * @param preferencesName
     * @return null if could not find the key
     */
    public String getSharedPrefString(String key, Context context, String preferencesName) {
        SharedPreferences preferences = context.getSharedPreferences(preferencesName,
                Context.MODE_PRIVATE);
        // Also null when the key holds a null value.
        return preferences.getString(key, null);
    }

    /**
     * Save a String in preferences file
     *
     * @param key
     * @param value
     * @param context
     * @param preferencesName
     */
    public void saveSharedPrefString(String key, String value, Context context, String preferencesName) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                preferencesName, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }
    //endregion

    //region Int

    /**
     * Retrieve int from preferences file
     *
     * @param key
     * @param context
     * @param preferencesName
     * @return -1 if could not find the key
     */
    public int getSharedPrefInt(String key, Context context, String preferencesName) {
        SharedPreferences preferences = context.getSharedPreferences(preferencesName,
                Context.MODE_PRIVATE);
        // A stored -1 cannot be told apart from a missing key; use getSharedPrefIntIfExist for
        // that.
        return preferences.getInt(key, -1);
    }

    /**
     * Retrieve int from preferences file. If the preference does not exist NULL.
     *
     * @param key
     * @param context
     * @param preferencesName
     * @return Integer
     */
    public Integer getSharedPrefIntIfExist(String key, Context context, String preferencesName) {
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // Checking contains first lets a missing key return null instead of the -1 default.
        if (!preferences.contains(key)) {
            return null;
        }

        return  preferences.getInt(key, -1);
    }

    /**
     * Save a int in preferences file
     *
     * @param key
     * @param value
     * @param context
     * @param preferencesName
     */
    public void saveSharedPrefInt(String key, int value, Context context, String preferencesName) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                preferencesName, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.commit();
    }
    //endregion

    //region Long

    /**
     * Retrieve long from preferences file
     *
     * @param key
     * @param context
     * @param preferencesName
     * @return -1 if could not find the key
     */
    public long getSharedPrefLong(String key, Context context, String preferencesName) {
        SharedPreferences preferences = context.getSharedPreferences(preferencesName,
                Context.MODE_PRIVATE);
        return preferences.getLong(key, -1);
    }

    /**
     * Save a long in preferences file
     *
     * @param key
     * @param value
     * @param context
     * @param preferencesName
     */
    public void saveSharedPrefLong(String key, long value, Context context, String preferencesName) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                preferencesName, Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        editor.commit();
    }
    //endregion

    //region Double
    public double getSharedPrefDouble(String key, Context context, String preferencesName) {
        // A missing key gives the long -1, all bits set, which decodes to NaN, not -1.0.
        return Double.longBitsToDouble(getSharedPrefLong(key, context, preferencesName));
    }

    public void saveSharedPrefDouble(String key, double value, Context context, String preferencesName) {
        // Raw bits keep every double value, NaN payloads included, because SharedPreferences has
        // no double type.
        saveSharedPrefLong(key, Double.doubleToRawLongBits(value), context, preferencesName);
    }
    //endregion

    //region Float

    /**
     * Retrieve float from preferences file
     *
     * @param key
     * @param context
     * @param preferencesName
     * @return -1.0f if could not find the key
     */
    public float getSharedPrefFloat(String key, Context context, String preferencesName) {
        SharedPreferences preferences = context.getSharedPreferences(preferencesName,
                Context.MODE_PRIVATE);
        return preferences.getFloat(key, -1.0f);
    }

    /**
     * Save a float in preferences file
     *
     * @param key
     * @param value
     * @param context
     * @param preferencesName
     */
    public void saveSharedPrefFloat(String key, float value, Context context, String preferencesName) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                preferencesName, Context.MODE_PRIVATE).edit();
        editor.putFloat(key, value);
        editor.commit();
    }
    //endregion

    //region Boolean

    /**
     * Retrieve boolean from preferences file
     *
     * @param key
     * @param context
     * @param preferencesName
     * @return false if could not find the key
     */
    public boolean getSharedPrefBoolean(String key, Context context, String preferencesName) {
        SharedPreferences preferences = context.getSharedPreferences(preferencesName,
                Context.MODE_PRIVATE);
        return preferences.getBoolean(key, false);
    }

    /**
     * Save a boolean in preferences file
     *
     * @param key
     * @param value
     * @param context
     * @param preferencesName
     */
    public void saveSharedPrefBoolean(String key, boolean value, Context context, String preferencesName) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                preferencesName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
    //endregion

    //region List int

    /**
     * Retrieve list of integers from preferences file
     *
     * @param key
     * @param context
     * @param preferencesName
     * @return an empty list object if nothing was found
     */
    public List<Integer> getSharedPrefIntList(String key, Context context, String preferencesName) {
        // Format is values joined by "-", with "null" for null items, e.g. [3, null, 7] is stored
        // as "3-null-7".
        SharedPreferences settings = context.getSharedPreferences(preferencesName,
                Context.MODE_PRIVATE);
        String value = settings.getString(key, null);
        if (value == null) {
            return new ArrayList<>();
        } else {
            if (value.isEmpty()) {
                return new ArrayList<>();
            }
            // Negative numbers break this format: [-1] is stored as "-1", which splits into "" and
            // "1", and "" makes parseInt throw NumberFormatException.
            String[] strvalues = value.split("-");
            List<Integer> result = new ArrayList<>(strvalues.length);
            for (String len : strvalues) {
                if(len.equals("null")) {
                    result.add(null);
                } else {
                    result.add(Integer.parseInt(len));
                }
            }
            return result;
        }
    }

    /**
     * Save a list of integers in preferences file
     *
     * @param key
     * @param values
     * @param context
     * @param preferencesName
     */
    public void saveSharedPrefIntList(String key, List<Integer> values, Context context, String preferencesName) {
        // Throws NullPointerException if values is null; an empty list is stored as "" and reads
        // back as an empty list.
        List<String> listString = new ArrayList<>(values.size());
        for (Integer v : values) {
            if (v == null) {
                listString.add("null");
            } else {
                listString.add(v.toString());
            }
        }
        String serialized = TextUtils.join("-", listString);

        SharedPreferences.Editor editor = context.getSharedPreferences(
                preferencesName, Context.MODE_PRIVATE).edit();
        editor.putString(key, serialized);
        editor.commit();
    }
    //endregion

    //region List long

    /**
     * Retrieve list of long from preferences file
     *
     * @param key
     * @param context
     * @param preferencesName
     * @return an empty list object if nothing was found
     */
    public List<Long> getSharedPrefLongList(String key, Context context, String preferencesName) {
        SharedPreferences settings = context.getSharedPreferences(preferencesName,
                Context.MODE_PRIVATE);
        String value = settings.getString(key, null);
        if (value == null) {
            return new ArrayList<>();
        } else {
            if (value.isEmpty()) {
                return new ArrayList<>();
            }
            // Same "-" format and limit on negative numbers as the int list.
            String[] strvalues = value.split("-");
            List<Long> result = new ArrayList<>(strvalues.length);
            for (String len : strvalues) {
                if(len.equals("null")) {
                    result.add(null);
                } else {
                    result.add(Long.parseLong(len));
                }
            }
            return result;
        }
    }

    /**
     * Save a list of long in preferences file
     *
     * @param key
     * @param values
     * @param context
     * @param preferencesName
     */
    public void saveSharedPrefLongList(String key, List<Long> values, Context context, String preferencesName) {
        // Throws NullPointerException on a null list; an empty list is stored as "".
        List<String> listString = new ArrayList<>(values.size());
        for (Long v : values) {
            if (v == null) {
                listString.add("null");
            } else {
                listString.add(v.toString());
            }
        }
        String serialized = TextUtils.join("-", listString);

        SharedPreferences.Editor editor = context.getSharedPreferences(
                preferencesName, Context.MODE_PRIVATE).edit();
        editor.putString(key, serialized);
        editor.commit();
    }
    //endregion

    //region Strings list
    /**
     * Retrieve a list of String from preferences file
     *
     * @param key
     * @param context
     * @param preferencesName
     * @return an empty list object if nothing was found
     */
    public List<String> getSharedPrefStringList(String key, Context context, String preferencesName) {
        SharedPreferences settings = context.getSharedPreferences(preferencesName,
                Context.MODE_PRIVATE);

        // A missing key gives an empty list; a stored value that is not a JSON array fails below
        // instead.
        if (!settings.contains(key)) {
            return new ArrayList<>();
        }

        String serialized = settings.getString(key, "[]");
        try {
            JSONArray array = new JSONArray(serialized);
            List<String> result = new ArrayList<>(array.length());
            for(int i = 0; i< array.length(); i++) {
                // A null element read back comes out as the text "null", not as null.
                result.add(array.getString(i));
            }
            return result;
        } catch(JSONException e) {
            // Corrupt stored text is reported as an unchecked exception, not as an empty list.
            throw new RuntimeException("Invalid value in storage");
        }
    }

    /**
     * Save a list of Strings in preferences file
     *
     * @param key
     * @param value
     * @param context
     * @param preferencesName
     */
    public void saveSharedPrefStringList(String key, List<String> value, Context context, String preferencesName) {
        if(value == null) {
            throw new IllegalArgumentException("value cant be null");
        }
        // JSON keeps any characters in the items, so no separator can clash as in the number
        // lists.
        JSONArray array = new JSONArray();
        for (String s : value) {
            array.put(s);
        }
        String serialized = array.toString();

        SharedPreferences.Editor editor = context.getSharedPreferences(
                preferencesName, Context.MODE_PRIVATE).edit();
        editor.putString(key, serialized);
        editor.commit();
    }
    //endregion

    //region Strings set
    /**
     * Retrieve a set of String from preferences file
     *
     * @param key
     * @param context
     * @param preferencesName
     * @return an empty set object if nothing was found
     */
    public Set<String> getSharedPrefStringSet(String key, Context context, String preferencesName) {
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);

        if (!preferences.contains(key))
            return new HashSet<>();

        // The returned set belongs to SharedPreferences and must not be changed; copy it before
        // editing.
        return preferences.getStringSet(key, new HashSet<>());
    }

    /**
     * Save a set of Strings in preferences file
     *
     * @param key
     * @param value
     * @param context
     * @param preferencesName
     */
    public void saveSharedPrefStringSet(String key, Set<String> value, Context context, String preferencesName) {
        if(value == null) {
            throw new IllegalArgumentException("value cant be null");
        }

        SharedPreferences.Editor editor = context.getSharedPreferences(
                preferencesName, Context.MODE_PRIVATE).edit();
        // Store a new set rather than changing one read from getSharedPrefStringSet, or the change
        // may never be saved.
        editor.putStringSet(key, value);
        editor.commit();
    }
    //endregion

    /**
     * Remove a preference based on key
     *
     * @param key
     * @param context
     * @param preferencesName
     */
    public void removePref(String key, Context context, String preferencesName) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                preferencesName, Context.MODE_PRIVATE).edit();
        editor.remove(key);
        editor.commit();
    }

    public boolean hasKey(String key, Context context, String preferencesName) {
        SharedPreferences preferences = context.getSharedPreferences(preferencesName,
                Context.MODE_PRIVATE);
        return preferences.contains(key);
    }

    /**
     * Remove all preferences on preferencesName
     *
     * @param context
     * @param preferencesName
     */
    public void clearAll(Context context, String preferencesName) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                preferencesName, Context.MODE_PRIVATE).edit();
        // Removes every key in this file only; other preference files are left as they are.
        editor.clear();
        editor.commit();
    }
}
