package com.garrilio.test.app;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.util.VSNUtils;

/**
 * Stores the VSN string where the terminal reads it (the VSN configuration file) and reads it back
 * from the terminal.
 */
public class MainActivityPreferences {

    private static final String VSN_KEY = "vsn_key";
    private static final String VSN_FILE_NAME = "vsn_file_name";

    public static void saveVSN(Context context, String vsn) {
        VSNUtils.saveVSN(context, vsn);
    }

    /**
     * Returns what the terminal reads as its serial number.
     */
    public static String getVSN(Context context) {
        return AbstractTerminal.getInstance().getSN();
    }
}
