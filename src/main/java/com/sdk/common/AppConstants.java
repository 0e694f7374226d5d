/*
 * Holds shared preference keys and relative request paths. The connection keys come in two
 * parallel sets, KEY_PREF_* and KEY_CA_PREF_*. The second set's values carry a CA_ prefix, so the
 * two sets never share a stored key. The key fields are static but not final and can be reassigned
 * at run time, while the paths are final.
 */
package com.sdk.common;

public class AppConstants {
    public static String SETTING_LOG_ENABLE = "SETTING_LOG_ENABLE";
    public static String SETTING_AUTOLOAD_CHECK = "SETTING_AUTOLOAD_CHECK";

    public static String KEY_PREF_PROTOCOL = "KEY_PREF_PROTOCOL";
    public static String KEY_PREF_IP = "KEY_PREF_IP";
    public static String KEY_PREF_DNS = "KEY_PREF_DNS";
    public static String KEY_PREF_PORT = "KEY_PREF_PORT";
    public static String KEY_PREF_ADDRESS_TYPE = "KEY_PREF_ADDRESS_TYPE";

    public static String KEY_CA_PREF_PROTOCOL = "CA_KEY_PREF_PROTOCOL";
    public static String KEY_CA_PREF_IP = "CA_KEY_PREF_IP";
    public static String KEY_CA_PREF_DNS = "CA_KEY_PREF_DNS";
    public static String KEY_CA_PREF_PORT = "CA_KEY_PREF_PORT";
    public static String KEY_CA_PREF_ADDRESS_TYPE = "CA_KEY_PREF_ADDRESS_TYPE";


    /**
     * Paths have no leading slash and fall into two groups, one under aria-web/ and one under reg/
     * for the CA_*_URI constants.
     */
    public static final String MESSAGE_URI = "aria-web/message";
    public static final String CERTIFICATION_AUTHORITY_URI = "aria-web/getCadCert";
    public static final String GET_STOP_LIST_URI = "aria-web/getStopList";
    public static final String GET_FILE_URI = "aria-web/getFile";
    public static final String GET_SW_URI = "aria-web/getSoftware";

    public static final String CA_HELLO_URI = "reg/hello";
    public static final String CA_INIT_URI = "reg/init";
    public static final String CA_CHECK_URI = "reg/check";
    public static final String CA_CERTS_URI = "reg/certs";
}
