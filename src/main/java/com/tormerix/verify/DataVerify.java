/*
 * Keeps running totals in private SharedPreferences under the keys icc, picc, mag and print; each
 * verify call adds to one total through the singleton, and nothing is counted while
 * GlobalTransData holds no context.
 */
package com.tormerix.verify;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormerix.utils.GlobalTransData;

/**
 * Usage record of the terminal's parts: the cards read by each reader and the dot lines
 * printed, kept in the app's preferences (once the service context is set).
 */
public class DataVerify {
    private static final String PREFS = "tormerix_usage";
    private static DataVerify instance;

    public static synchronized DataVerify getInstance() {
        if (instance == null) {
            instance = new DataVerify();
        }
        return instance;
    }

    /**
     * Synchronized because reading and writing a total are separate steps; two unsynchronized
     * calls could both read 5 and store 6.
     */
    private synchronized void add(String key, long n) {
        Context context = GlobalTransData.getInstance().mContext;
        if (context == null) {
            return;
        }
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        p.edit().putLong(key, p.getLong(key, 0) + n).apply();
    }

    public void verifyIcc() {
        add("icc", 1);
    }

    public void verifyPicc() {
        add("picc", 1);
    }

    public void verifyMag() {
        add("mag", 1);
    }

    /** dots dot lines are going to be printed. */
    public void verifyPrint(int dots) {
        // Negative dot counts add 0.
        add("print", Math.max(0, dots));
    }
}
