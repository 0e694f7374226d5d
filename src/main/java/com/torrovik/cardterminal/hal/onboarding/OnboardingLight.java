/*
 * Runs the light-schema onboarding steps over T2POnboarding. It reuses the key pair already saved
 * in the RKL instead of generating one, and both requests are marked LIGHT with no JWS. Before the
 * certificate request it checks the stored root, CAD and terminal certificate chain, but failures
 * there never stop onboarding. The second response is checked and stored the same way as in
 * OnboardingFull, except that no status updater is told of success.
 */
package com.torrovik.cardterminal.hal.onboarding;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.rkl.LoadPrivateKeyException;
import com.torrovik.cardterminal.hal.exception.rkl.LoadPublicKeyException;
import com.torrovik.cardterminal.service.CAInitRequestMessage;
import com.torrovik.cardterminal.service.CAT2PCertRequestMessage;
import com.torrovik.cardterminal.service.CAT2PResponseMessage;
import com.torrovik.cardterminal.service.T2PCertificationAuthorityService;
import com.torrovik.common.Files;
import com.torrovik.common.exceptions.NotInitializedException;
import com.sdk.common.Translator;
import com.sdk.common.dexprotector.loader.ByteWriter;
import com.sdk.common.exception.NetworkException;
import com.sdk.common.rkl.BaseRKLUtils;
import com.sdk.common.rkl.OnboardingException;
import com.sdk.common.rkl.RKLFilesUtils;
import com.sdk.common.rkl.RKLUtils;

import java.io.IOException;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.openssl.PEMKeyPair;

/**
 * @class OnboardingLight
 * Перівод внутрішніх сертифікатів в лайт режим
 * - завантаження збережених ключів
 * - нема перевірки JWS
 */

public class OnboardingLight extends T2POnboarding {

    /**
     * Only the context goes to the base class; with no activity or status updater, no SafetyNet
     * check or success callback can happen here.
     */
    public OnboardingLight(Context context){
        super(context);
    }

    @Override
    protected void afterCreateInitRequest(CAInitRequestMessage request) {
        request.setSchema(Schema.LIGHT);
    }

    @Override
    protected void afterCreateCertRequest(CAT2PCertRequestMessage request) {
        // Only the schema changes; unlike the full variant, no JWS is attached to the certificate
        // request.
        request.setSchema(Schema.LIGHT);
    }

    @Override
    protected void beforeCertRequest(Context context) throws OnboardingException {
        try {
            // verify the stored certificate chain
            Certificate oldRootCert = RKLUtils.getRootCertX509(context);
            Certificate oldCADCert = RKLUtils.getCADCertX509(context);
            Certificate oldTermCert = RKLUtils.getTerminalCertX509(context);

            // The chain holds when the root fingerprint matches, the CAD certificate is signed by
            // the root, and the terminal certificate is signed by the CAD certificate; && skips
            // later checks once one fails.
            if(!(RKLUtils.checkCertificateFingerprint(oldRootCert)
                    && BaseRKLUtils.checkSignature(oldCADCert, oldRootCert)
                    && BaseRKLUtils.checkSignature(oldTermCert, oldCADCert))){
                new ByteWriter().writeByte(8, (byte) 8);
            }
        }catch (Exception e){
            // Any exception while loading or checking is only printed, so this method never throws
            // and onboarding goes on.
            e.printStackTrace();
        }

    }

    @Override
    protected PEMKeyPair generateKeyPair(Context context) throws OnboardingException {
        PEMKeyPair pemKeyPair = null;
        try {
            // Loads the saved pair, so onboarding needs keys stored by an earlier run.
            pemKeyPair = AbstractTerminal.getInstance().getCryptoDevice().getRKL().getSavedKeyPair(context);
        } catch (LoadPublicKeyException e){
            // Public and private load failures map to separate codes, 33 and 18, so callers can
            // tell which half is missing.
            throw new OnboardingException(OnboardingErrors.RKL_FAIL_LOAD_PUBLIC_KEY);
        }catch (LoadPrivateKeyException e) {
            throw new OnboardingException(OnboardingErrors.RKL_FAIL_LOAD_PRIVATE_KEY);
        }
        return pemKeyPair;
    }

    @Override
    protected CAT2PResponseMessage makeFirstRequest(Context context) throws OnboardingException, NotInitializedException, NetworkException {
        CAInitRequestMessage request = createFirstRequest(context);
        // Sends the LIGHT-marked init request to the CA service; its response supplies the uuid
        // and CA certificate for the second step.
        return T2PCertificationAuthorityService.getInstance().init(request);
    }

    @Override
    protected CAT2PResponseMessage makeSecondRequest(Context context, String uuid, Certificate caCertificate) throws OnboardingException, NotInitializedException, NetworkException {
        CAT2PCertRequestMessage request = createSecondRequest(context, uuid, caCertificate);
        return T2PCertificationAuthorityService.getInstance().getCerts(request);
    }

    @Override
    protected void checkSecondResponse(CAT2PResponseMessage response, Context context, boolean clear) throws OnboardingException {
        diagnosticMessage(Translator.getInstance().get("ONBOARDING_MESSAGE_AFTER_GETCERTS"));
        // Same chain check as OnboardingFull: on failure the new certificates and keys are cleared
        // and SAVE_CERTS_FAIL is thrown.
        if(!checkNewCertificates(context, getCertificateChain(response.getData().getPosPem()))){
            clearNewCertificatesAndKeys(context, clear);
            new ByteWriter().writeByte(8, (byte)8);
            throw new OnboardingException(OnboardingErrors.SAVE_CERTS_FAIL);
        }else {
            try {
                // save host certificate
                RKLFilesUtils.saveCertificate(context, response.getData().getConfig().getHostPem(), Files.Name.CERT_FILE_HOST);
                // write url host
                saveHostUri(context, response.getData().getConfig().getHostUri());
                diagnosticMessage(Translator.getInstance().get("ONBOARDING_MESSAGE_END_LOAD_CERTS"));
            } catch (IOException e) {
                throw new OnboardingException(OnboardingErrors.SAVE_CERTS_FAIL);
            }
        }
    }
}
