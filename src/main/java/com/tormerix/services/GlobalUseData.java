/*
 * Saves and reads string values through KeyTools custom data, and keys kin entries by a name built
 * from two numbers.
 */
package com.tormerix.services;

import android.util.Log;

public class GlobalUseData {
    private static final String KINDATA = "KIN_DATA";

    public static void saveData(String key, String value) {
        KeyTools.saveCustormData(key, value);
    }

    public static String getData(String key) {
        return KeyTools.GetCustormData(key);
    }


    public static void saveKinData(int key, int numIndex, String value) {
        // For key 3 and numIndex 2 the stored name is KIN_DATA3_2. The underscore keeps key 1 with
        // index 12 apart from key 11 with index 2.
        String realKey = String.format("%s%d_%d", KINDATA, key, numIndex);
        Log.e("saveKinData", "Key:" + realKey);
        saveData(realKey, value);
    }

    public static String getKinData(int key, int numIndex) {
        String realKey = String.format("%s%d_%d", KINDATA, key, numIndex);
        Log.e("getKinData", "Key:" + realKey);
        return getData(realKey);
    }

}
