/*
 * Runs one attestation per check call and keeps the JWS it returns in a volatile field, which
 * callers poll through getResult; the nonce text is sent as its UTF-8 bytes.
 */
package com.torrovik.cardterminal;

import android.app.Activity;

import com.torrovik.utils.logger.Logger;

import java.nio.charset.StandardCharsets;

/**
 * Asks the device attestation service for a signed statement (JWS) over the CA's nonce, for the
 * full onboarding scheme. check() starts the request; getResult() stays null until the JWS is
 * there, and stays null when the attestation fails.
 */
public class SafetyNet {
    private static final String TAG = SafetyNet.class.getSimpleName();

    private final String nonce;
    private volatile String result;

    public SafetyNet(String nonce) {
        this.nonce = nonce;
    }

    public void check(Activity activity) {
        // Cleared first so that a JWS from an earlier check is not mistaken for this one.
        result = null;
        // A null nonce is sent as an empty byte array.
        byte[] nonceBytes = nonce == null ? new byte[0] : nonce.getBytes(StandardCharsets.UTF_8);
        com.google.android.gms.safetynet.SafetyNet.getClient(activity).attest(nonceBytes,
                new com.google.android.gms.safetynet.SafetyNet.AttestationCallback() {
                    @Override
                    public void onSuccess(String jwsResult) {
                        result = jwsResult;
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // Failure only logs; result stays null, so a poller cannot tell a failure
                        // from a check that is still running.
                        Logger.instance().e(TAG, "Attestation failed: " + e);
                    }
                });
    }

    /**
     * @return the JWS of the attestation, or null while it runs or after it failed.
     */
    public String getResult() {
        return result;
    }
}
