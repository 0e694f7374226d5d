/*
 * Keeps endpoint-related state in the "ENDPOINT" shared-preferences file through
 * SharedPreferencesStorage: a flag telling whether an endpoint event must be sent, a flow ID, a
 * step ID and a list of variables. Variables are filtered and stored as JSON strings, one per
 * SetVar, and are turned back into objects with Gson on read. getInstance hands out a lazily
 * created shared instance, and the public constructor allows others. Every instance reads and
 * writes the same preferences, because the file name and all keys are constants.
 */
package com.sdk.common.utils.database.preferences.endpoint;

import android.content.Context;

import com.torrovik.common.preferences.SharedPreferencesStorage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sdk.common.messages.aria.entities.CommandAction;
import com.sdk.common.utils.database.room.flow.ShieldHelper;

import java.util.ArrayList;
import java.util.List;

public class EndpointDatabase {
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile EndpointDatabase ourInstance;

    private static final Object lock = new Object();

    private final String ENDPOINT_PREF_NAME = "ENDPOINT";

    private final String ENDPOINT_KEY = "ENDPOINT_KEY";

    private final String FLOW_ID_KEY = "FLOW_ID_KEY";

    private final String STEP_ID_KEY = "STEP_ID_KEY";

    private final String VARIABLES_KEY = "VARIABLES_KEY";

    public static EndpointDatabase getInstance() {
        // The field is read once into a local for the fast path. The second check inside the lock
        // stops two threads that both saw null from each creating an instance.
        EndpointDatabase localInstance = ourInstance;
        if (localInstance == null) {
            synchronized (lock) {
                localInstance = ourInstance;
                if (localInstance == null) {
                    ourInstance = localInstance = new EndpointDatabase();
                }
            }
        }

        return localInstance;
    }

    public EndpointDatabase() {
    }

    /**
     * amount is the flag value stored under ENDPOINT_KEY and later returned by
     * getNeedSendEndpoint.
     */
    public void setNeedSendEndpoint(Context context, boolean amount) {
        SharedPreferencesStorage.getInstance().saveSharedPrefBoolean(ENDPOINT_KEY, amount, context, ENDPOINT_PREF_NAME);
    }

    /**
     * Tells if "endpoint" event is requested for.
     */
    public boolean getNeedSendEndpoint(Context context) {
        return SharedPreferencesStorage.getInstance().getSharedPrefBoolean(ENDPOINT_KEY, context, ENDPOINT_PREF_NAME);
    }

    public void setFlowId(Context context, String amount) {
        SharedPreferencesStorage.getInstance().saveSharedPrefString(FLOW_ID_KEY, amount, context, ENDPOINT_PREF_NAME);
    }

    /**
     * Gets flow ID from shared preferences
     */
    public String getFlowId(Context context) {
        return SharedPreferencesStorage.getInstance().getSharedPrefString(FLOW_ID_KEY, context, ENDPOINT_PREF_NAME);
    }

    public void setStepId(Context context, String amount) {
        SharedPreferencesStorage.getInstance().saveSharedPrefString(STEP_ID_KEY, amount, context, ENDPOINT_PREF_NAME);
    }

    /**
     * Gets step ID from shared preferences
     */
    public String getStepId(Context context) {
        return SharedPreferencesStorage.getInstance().getSharedPrefString(STEP_ID_KEY, context, ENDPOINT_PREF_NAME);
    }

    /**
     * Appends FIN_ variables to the stored list
     */
    public void setVariables(Context context, List<CommandAction.SetVar> newFillSetVars) {
        // Read-modify-write: the stored list is loaded, the filtered new entries are appended and
        // the whole list is written back. Earlier entries are kept, and repeated calls can store
        // the same variable more than once.
        SharedPreferencesStorage instance = SharedPreferencesStorage.getInstance();
        List<String> oldSharedPrefVariables = instance.getSharedPrefStringList(VARIABLES_KEY, context, ENDPOINT_PREF_NAME);
        oldSharedPrefVariables.addAll(convertSetVarsToString(newFillSetVars));

        instance.saveSharedPrefStringList(VARIABLES_KEY, oldSharedPrefVariables, context, ENDPOINT_PREF_NAME);
    }

    public List<CommandAction.SetVar> getVariables(Context context) {
        return convertStringsToSetVars(SharedPreferencesStorage.getInstance().getSharedPrefStringList(VARIABLES_KEY, context, ENDPOINT_PREF_NAME));
    }

    /**
     * Clear database.
     */
    public void clearAll(Context context) {
        // Removes everything in the ENDPOINT file at once: the flag, flow ID, step ID and
        // variables.
        SharedPreferencesStorage.getInstance().clearAll(context, ENDPOINT_PREF_NAME);
    }

    /**
     * Each stored string is parsed as a SetVar JSON object, keeping the order of the stored list.
     */
    private List<CommandAction.SetVar> convertStringsToSetVars(List<String> stringSetVars) {
        List<CommandAction.SetVar> result = new ArrayList<>();
        Gson gson = new GsonBuilder().create();
        for (String str : stringSetVars) {
            CommandAction.SetVar setVar = gson.fromJson(str, CommandAction.SetVar.class);
            result.add(setVar);
        }
        return result;
    }

    private List<String> convertSetVarsToString(List<CommandAction.SetVar> newFillSetVars) {
        List<String> result = new ArrayList<>();

        // Keeps only names that start with FIN_ and are not RC_PAN or RC_EXP_DATE, and whose value
        // fails both ShieldHelper.haveSharp and havePercents; for example, a var named X_AMOUNT is
        // dropped whatever its value. A null name throws once the value checks pass.
        for (CommandAction.SetVar setVar : newFillSetVars) {
            String value = setVar.getValue();
            String name = setVar.getVar();
            if (!ShieldHelper.haveSharp(value)
                    && !ShieldHelper.havePercents(value)
                    && !name.equals("RC_PAN")
                    && !name.equals("RC_EXP_DATE")
                    && name.startsWith("FIN_"))
            {
                // The entry is rebuilt from its name and value, and the string from getJson is
                // what gets stored.
                CommandAction.SetVar setvar = new CommandAction.SetVar(name, value);
                result.add(setvar.getJson());
            }
        }
        return result;
    }
}
