/*
 * Read-only view of an Intent that carries the host's reply; the constants are its extra keys.
 */
package com.tormerix.define;

import android.content.Intent;

/**
 * The host's answer to an online PBOC request: response code (field 39), authorisation code
 * and the issuer's IC data (field 55, hex).
 */
public class InputPBOCOnlineData extends BaseDecoration {
    public static final String RESPONSE_CODE = "response_code";
    public static final String AUTH_CODE = "auth_code";
    public static final String IC_DATA = "ic_data";

    public InputPBOCOnlineData(Intent intent) {
        super(intent);
    }

    public String getResponseCode() {
        // Each getter returns null when its key was never put on the Intent.
        return intent.getStringExtra(RESPONSE_CODE);
    }

    public String getAuthCode() {
        return intent.getStringExtra(AUTH_CODE);
    }

    public String getICData() {
        return intent.getStringExtra(IC_DATA);
    }
}
