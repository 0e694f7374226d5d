/*
 * Keeps a receipt number as a decimal string in its own shared-preferences file. It offers a
 * setter, a reader, and increment and decrement methods that read the value, adjust it by one and
 * write it back. Each operation fetches the storage helper again and takes a Context on every
 * call.
 */
package com.sdk.common.utils.database.preferences.recept;

import android.content.Context;

import com.torrovik.common.preferences.SharedPreferencesStorage;

public class ReceiptNumberDatabase {

    private static volatile ReceiptNumberDatabase ourInstance;
    private static final Object lock = new Object();

    /**
     * Same double-checked locking as the flow flag holder, so the first caller creates the only
     * instance and later callers reuse it.
     */
    public static ReceiptNumberDatabase getInstance() {
        ReceiptNumberDatabase localInstance = ourInstance;
        if (localInstance == null) {
            synchronized (lock) {
                localInstance = ourInstance;
                if (localInstance == null) {
                    ourInstance = localInstance = new ReceiptNumberDatabase();
                }
            }
        }
        return localInstance;
    }

    public ReceiptNumberDatabase() {}

    private final String RCPT_NO_PREF_NAME = "RCPT_NO";
    private final String RCPT_NO_KEY = "RCPT_NO_KEY";

    public void setRcptNo(Context context, String rcptNo) {
        // A null number is ignored, which leaves the stored value as it was rather than clearing
        // it.
        if (rcptNo != null) {
            SharedPreferencesStorage.getInstance().saveSharedPrefString(RCPT_NO_KEY, rcptNo, context, RCPT_NO_PREF_NAME);
        }
    }

    public String getRcptNo(Context context) {
        return SharedPreferencesStorage.getInstance().getSharedPrefString(RCPT_NO_KEY, context, RCPT_NO_PREF_NAME);
    }

    public void incrementRcptNo(Context context) {
        SharedPreferencesStorage sharedPreferencesStorage = SharedPreferencesStorage.getInstance();
        String currentRcptNo = sharedPreferencesStorage.getSharedPrefString(RCPT_NO_KEY, context, RCPT_NO_PREF_NAME);
        String newRcptNo;
        // Null or empty means no number is stored yet, so counting starts at "1". Otherwise the
        // text must parse as an int: "41" becomes "42", and non-numeric text makes
        // Integer.parseInt throw NumberFormatException before anything is saved.
        if (currentRcptNo != null && !currentRcptNo.isEmpty()) {
            newRcptNo = String.valueOf(Integer.parseInt(currentRcptNo) + 1);
        } else {
            newRcptNo = "1";
        }
        sharedPreferencesStorage.saveSharedPrefString(RCPT_NO_KEY, newRcptNo, context, RCPT_NO_PREF_NAME);
    }

    public void decrementRcptNo(Context context) {
        SharedPreferencesStorage sharedPreferencesStorage = SharedPreferencesStorage.getInstance();
        String currentRcptNo = sharedPreferencesStorage.getSharedPrefString(RCPT_NO_KEY, context, RCPT_NO_PREF_NAME);
        String newRcptNo;
        if (currentRcptNo != null && !currentRcptNo.isEmpty()) {
            // A stored "42" becomes "41". There is no lower bound, so "0" becomes "-1".
            newRcptNo = String.valueOf(Integer.parseInt(currentRcptNo) - 1);
        } else {
            newRcptNo = "1";
        }
        sharedPreferencesStorage.saveSharedPrefString(RCPT_NO_KEY, newRcptNo, context, RCPT_NO_PREF_NAME);
    }
}
