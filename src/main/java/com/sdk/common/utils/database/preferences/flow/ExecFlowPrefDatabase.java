/*
 * Stores one boolean flag in a shared-preferences file named by EXEC_FLOW_PREF_NAME, under
 * IS_FLOW_KEY, through the process-wide SharedPreferencesStorage helper. No Context is held here,
 * so callers pass one on every call.
 */
package com.sdk.common.utils.database.preferences.flow;

import android.content.Context;

import com.torrovik.common.preferences.SharedPreferencesStorage;

public class ExecFlowPrefDatabase {

    private static volatile ExecFlowPrefDatabase ourInstance;
    private static final Object lock = new Object();

    /**
     * Double-checked locking. The volatile field lets later calls skip the lock, and the second
     * read inside the lock stops two racing threads from creating two instances.
     */
    public static ExecFlowPrefDatabase getInstance() {
        ExecFlowPrefDatabase localInstance = ourInstance;
        if (localInstance == null) {
            synchronized (lock) {
                localInstance = ourInstance;
                if (localInstance == null) {
                    ourInstance = localInstance = new ExecFlowPrefDatabase();
                }
            }
        }
        return localInstance;
    }

    public ExecFlowPrefDatabase() {}

    private final String EXEC_FLOW_PREF_NAME = "EXEC_FLOW";
    private final String IS_FLOW_KEY = "IS_FLOW";

    public void setIsFlow(Context context, boolean isFlow) {
        SharedPreferencesStorage.getInstance().saveSharedPrefBoolean(IS_FLOW_KEY, isFlow, context, EXEC_FLOW_PREF_NAME);
    }

    public boolean getIsFlow(Context context) {
        return SharedPreferencesStorage.getInstance().getSharedPrefBoolean(IS_FLOW_KEY, context, EXEC_FLOW_PREF_NAME);
    }
}
