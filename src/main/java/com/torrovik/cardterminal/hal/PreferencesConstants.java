package com.torrovik.cardterminal.hal;

/**
 * Constants describing preferences to save.
 */
public class PreferencesConstants {
    public static String SETTING_AUTOLOAD_CHECK = "SETTING_AUTOLOAD_CHECK";
    public static String SETTING_USE_DUKPT = "SETTING_USE_DUKPT";
}
