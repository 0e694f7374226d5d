/*
 * Runs the full-schema onboarding steps that T2POnboarding drives. It makes a fresh clear key pair
 * through the terminal's RKL and sends an init request and a certificate request to the
 * certification authority service, both marked FULL. The certificate request also carries a
 * SafetyNet JWS tied to its nonce. The new certificate chain from the response is checked, the
 * host certificate and host URI are stored, and only then is the status updater told that all
 * certificates succeeded.
 */
package com.torrovik.cardterminal.hal.onboarding;

import android.app.Activity;
import android.content.Context;

import com.torrovik.cardterminal.SafetyNet;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.rkl.GenerateKeyPairException;
import com.torrovik.cardterminal.service.CAInitRequestMessage;
import com.torrovik.cardterminal.service.CAT2PCertRequestMessage;
import com.torrovik.cardterminal.service.CAT2PResponseMessage;
import com.torrovik.cardterminal.service.T2PCertificationAuthorityService;
import com.torrovik.common.Files;
import com.torrovik.common.exceptions.NotInitializedException;
import com.sdk.common.Translator;
import com.sdk.common.dexprotector.loader.ByteWriter;
import com.sdk.common.exception.NetworkException;
import com.sdk.common.rkl.OnboardingException;
import com.sdk.common.rkl.RKLFilesUtils;
import com.sdk.common.rkl.onboarding.StatusUpdater;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.openssl.PEMKeyPair;

/**
 * @class OnboardingFull
 * Перівод внутрішніх сертифікатів в повний режим
 * - генерація ключа
 * - налаштування JWS
 */

public class OnboardingFull extends T2POnboarding {
    /**
     * Held weakly so onboarding does not keep the activity alive; once the activity is collected,
     * get() returns null and that null is what getJWS passes to SafetyNet.
     */
    private WeakReference<Activity> activity;

    /**
     * The base class gets only the application context; statusUpdater must not be null, since
     * checkSecondResponse calls certsAllSuccess on it.
     */
    public OnboardingFull(Activity activity, StatusUpdater statusUpdater) throws OnboardingException, NetworkException {
        super(activity.getApplicationContext());
        this.activity = new WeakReference<>(activity);
        this.statusUpdater = statusUpdater;
    }

    @Override
    protected void beforeCertRequest(Context context) throws OnboardingException {}

    @Override
    protected void afterCreateInitRequest(CAInitRequestMessage request) {
        request.setSchema(Schema.FULL);
    }

    @Override
    protected void afterCreateCertRequest(CAT2PCertRequestMessage request) throws OnboardingException {
        // The JWS is bound to the nonce, so the request must already hold its nonce; if SafetyNet
        // times out, getJWS returns null and setJws receives that null.
        String jws = getJWS(request.getNonce());
        request.setJws(jws);
        request.setSchema(Schema.FULL);
    }

    @Override
    protected void diagnosticMessage(String msg) {
        super.diagnosticMessage(msg);
        // short pause after each diagnostic message
        try {
            // Each message gets a 500 ms pause; an interrupt only ends the pause early and is
            // ignored.
            Thread.sleep(500);
        }catch (InterruptedException ignored){}
    }

    @Override
    protected PEMKeyPair generateKeyPair(Context context) throws OnboardingException {
        PEMKeyPair pemKeyPair = null;
        try {
            // A freshly generated clear key pair from the crypto device's RKL, not the saved one
            // OnboardingLight loads.
            pemKeyPair = AbstractTerminal.getInstance().getCryptoDevice().getRKL().generateClearKeyPair();
        } catch (GenerateKeyPairException e) {
            // The original exception is dropped; callers see only RKL_FAIL_GEN_KEY_PAIR.
            throw new OnboardingException(OnboardingErrors.RKL_FAIL_GEN_KEY_PAIR);
        }
        return pemKeyPair;
    }

    @Override
    protected CAT2PResponseMessage makeFirstRequest(Context context) throws OnboardingException, NotInitializedException, NetworkException {
        CAInitRequestMessage request = createFirstRequest(context);
        // Sends the FULL-marked init request to the CA service's init call, and its response feeds
        // the second step.
        return T2PCertificationAuthorityService.getInstance().init(request);
    }

    @Override
    protected CAT2PResponseMessage makeSecondRequest(Context context, String uuid, Certificate caCertificate) throws OnboardingException, NotInitializedException, NetworkException {
        CAT2PCertRequestMessage request = createSecondRequest(context, uuid, caCertificate);
        // Asks for the certificates using the uuid and CA certificate obtained from the first
        // step.
        return T2PCertificationAuthorityService.getInstance().getCerts(request);
    }

    @Override
    protected void checkSecondResponse(CAT2PResponseMessage response, Context context, boolean clear) throws OnboardingException {
        diagnosticMessage(Translator.getInstance().get("ONBOARDING_MESSAGE_AFTER_GETCERTS"));
        // The new chain is parsed from the response's POS PEM and must pass checkNewCertificates
        // before anything is stored.
        if (!checkNewCertificates(context, getCertificateChain(response.getData().getPosPem()))) {
            // On failure the new certificates and keys are cleared, with the clear flag passed
            // through, before SAVE_CERTS_FAIL is thrown.
            clearNewCertificatesAndKeys(context, clear);
            new ByteWriter().writeByte(8, (byte) 8);
            throw new OnboardingException(OnboardingErrors.SAVE_CERTS_FAIL);
        } else {
            try {
                // save host certificate
                RKLFilesUtils.saveCertificate(context, response.getData().getConfig().getHostPem(), Files.Name.CERT_FILE_HOST);
                // write url host
                saveHostUri(context, response.getData().getConfig().getHostUri());
                diagnosticMessage(Translator.getInstance().get("ONBOARDING_MESSAGE_END_LOAD_CERTS"));
                // Reached only after both the host certificate and host URI are saved, so the
                // status updater never hears success after a partial save.
                statusUpdater.certsAllSuccess();
            } catch (IOException e) {
                // A write failure gives the same SAVE_CERTS_FAIL as a failed chain check, so
                // callers can't tell the two apart.
                throw new OnboardingException(OnboardingErrors.SAVE_CERTS_FAIL);
            }
        }
    }

    private String getJWS(String nonce) throws OnboardingException {
        SafetyNet safetyNet = new SafetyNet(nonce);
        // Starts the check with the nonce and the activity, then polls getResult below until a
        // result arrives.
        safetyNet.check(activity.get());
        int attempt=0;
        // Polls every 500 ms; attempt reaches 50 after the 51st sleep, so the wait ends after
        // about 25.5 s, and null is returned if no result has come.
        while (safetyNet.getResult() == null) {
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                // An interrupted sleep aborts with JWS_GEN_FAIL instead of continuing to wait.
                throw new OnboardingException(OnboardingErrors.JWS_GEN_FAIL);
            }
            if (attempt >= 50)
                break;
            attempt++;
        }
        return safetyNet.getResult();
    }
}
