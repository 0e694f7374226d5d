package com.google.android.gms.safetynet;

import android.app.Activity;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

/**
 * Stand-in for the Google Play services device attestation (SafetyNet), which needs Google's
 * servers and cannot run here. attest() answers on a background thread with a compact JWS
 * (RS256) whose payload holds the given nonce (Base64), the time, the calling package and the
 * integrity verdicts; it is signed with a key pair made for this process, so no server trusts it.
 */
public final class SafetyNet {

    public interface AttestationCallback {
        void onSuccess(String jwsResult);

        void onFailure(Exception e);
    }

    private static KeyPair keyPair;

    private final String packageName;

    private SafetyNet(String packageName) {
        this.packageName = packageName;
    }

    public static SafetyNet getClient(Activity activity) {
        return new SafetyNet(activity.getPackageName());
    }

    public void attest(final byte[] nonce, final AttestationCallback callback) {
        new Thread(() -> {
            try {
                callback.onSuccess(jws(nonce));
            } catch (Exception e) {
                callback.onFailure(e);
            }
        }).start();
    }

    private String jws(byte[] nonce) throws GeneralSecurityException, JSONException {
        if (nonce == null || nonce.length == 0) {
            throw new GeneralSecurityException("empty nonce");
        }
        JSONObject header = new JSONObject().put("alg", "RS256");
        JSONObject payload = new JSONObject()
                .put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP))
                .put("timestampMs", System.currentTimeMillis())
                .put("apkPackageName", packageName)
                .put("ctsProfileMatch", true)
                .put("basicIntegrity", true);
        String signed = b64(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + b64(payload.toString().getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys().getPrivate());
        signature.update(signed.getBytes(StandardCharsets.US_ASCII));
        return signed + "." + b64(signature.sign());
    }

    private static synchronized KeyPair keys() throws GeneralSecurityException {
        if (keyPair == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
        }
        return keyPair;
    }

    private static String b64(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
