/*
 * Runs a terminal's certificate onboarding against a certification-authority service and checks
 * the stored result later. loadCertificates sends an init request and reads back a nonce and a CA
 * chain. It validates that chain against the locally stored generic root, then sends a second
 * request carrying an encrypted token, a CSR and an Android Keystore attestation chain. Subclasses
 * supply the network calls, key generation and response handling through abstract hooks, and they
 * persist results through checkNewCertificates. check() reloads the stored root, CA and terminal
 * certificates and verifies their signatures, the private key and expiry. A static flag serialises
 * loadCertificates and check across every instance.
 */
package com.torrovik.cardterminal.hal.onboarding;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.rkl.CSRGenerationException;
import com.torrovik.cardterminal.hal.exception.rkl.EncryptException;
import com.torrovik.cardterminal.hal.exception.rkl.LoadPrivateKeyException;
import com.torrovik.cardterminal.hal.exception.rkl.SavePrivateKeyException;
import com.torrovik.cardterminal.hal.exception.rkl.SavePublicKeyException;
import com.torrovik.cardterminal.service.CAInitRequestMessage;
import com.torrovik.cardterminal.service.CAT2PCertRequestMessage;
import com.torrovik.cardterminal.service.CAT2PResponseMessage;
import com.torrovik.cardterminal.service.T2PCertificationAuthorityService;
import com.torrovik.common.Files;
import com.torrovik.common.Protocol;
import com.torrovik.common.exceptions.IncorrectAddressException;
import com.torrovik.common.exceptions.NetworkErrors;
import com.torrovik.common.exceptions.NotInitializedException;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.common.utils.FilesUtils;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.Translator;
import com.sdk.common.dexprotector.loader.ByteWriter;
import com.sdk.common.exception.NetworkException;
import com.sdk.common.rkl.BaseRKLUtils;
import com.sdk.common.rkl.HashSum;
import com.sdk.common.rkl.KeyStoreEncrypter;
import com.sdk.common.rkl.OnboardingException;
import com.sdk.common.rkl.RKLFilesUtils;
import com.sdk.common.rkl.RKLUtils;
import com.sdk.common.rkl.exception.CADCertificateNotExistsException;
import com.sdk.common.rkl.exception.CADCertificateSaveException;
import com.sdk.common.rkl.exception.CADCertificateSignatureException;
import com.sdk.common.rkl.exception.RootCertificateNotExistsException;
import com.sdk.common.rkl.exception.RootCertificateSaveException;
import com.sdk.common.rkl.exception.TerminalCertificateNotExistsException;
import com.sdk.common.rkl.exception.TerminalCertificateSaveException;
import com.sdk.common.rkl.exception.TerminalCertificateSignatureException;
import com.sdk.common.rkl.onboarding.Onboarding;
import com.sdk.common.rkl.onboarding.StatusUpdater;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Path;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * Holds the certificates and key pair of the onboarding run in progress in instance fields. The
 * protected helpers fill them in a fixed order, so subclasses must call those helpers in the
 * sequence described on each method.
 */
public abstract class T2POnboarding implements Onboarding {

    /**
     * Static, so one flag is shared by every instance and subclass. loadCertificates and check
     * claim it through waitLock and clear it in their finally blocks.
     */
    private static AtomicBoolean lock = new AtomicBoolean(false);
    /**
     * Read by getToken: when it is true, a missing or empty token file marks the returned token as
     * reset.
     */
    public static AtomicBoolean debugTokenBeenCreated = new AtomicBoolean(false);

    protected StatusUpdater statusUpdater;


    private Context context;


    /**
     * Set only by generateCSR during createSecondRequest. saveCertificatesAndKeys persists it only
     * when this object is an OnboardingFull, so a CSR must be generated before the chain is saved.
     */
    private PEMKeyPair keyPair;
    /**
     * These three fields are filled either by loadCerts from storage or by checkNewCertificates
     * from a freshly received chain. The verification and save steps read whichever values were
     * written last.
     */
    private Certificate rootCertificate;
    private Certificate cadCertificate;
    private Certificate termCertificate;

    /**
     * Stays false until checkNewCertificates(Context, Certificate[]) runs, which sets it to true
     * when no valid root is stored yet. loadCertificates passes its current value to
     * checkSecondResponse.
     */
    private boolean needReplaceOldRoot;


    public T2POnboarding(Context context) {
        this.context = context;
    }

    /**
     * Makes two CA requests in a fixed order: init, validation of the returned chain, then the
     * certificate request. Failures come back as OnboardingException or NetworkException. The
     * shared lock is held for the whole run, and the finally block below releases it on every
     * path, including exceptions.
     */
    @Override
    public void loadCertificates() throws OnboardingException, NetworkException {


        diagnosticMessage(Translator.getInstance().get("ONBOARDING_MESSAGE_START_LOAD_CERTS"));

        log("LOAD_CERTS", "Start load");

        waitLock();

        log("LOAD_CERTS", "End wait lock");

        // waitLock has already set the flag through compareAndSet. This call keeps it set on the
        // path where an interrupt ended the wait early.
        lock.set(true);

        log("LOAD_CERTS", "locked");

        try {


            log("LOAD_CERTS", "Run beforeLoadCerts");
            beforeLoadCerts();


            log("LOAD_CERTS", "CA-Service init");
            try {
                // The service must be initialised before either request. A bad configured address
                // is reported as an unknown host rather than as an onboarding error.
                T2PCertificationAuthorityService.getInstance().init(context);
            } catch (IncorrectAddressException e) {
                throw  new NetworkException(NetworkErrors.UNKNOWN_HOST);
            }
            try {

                log("LOAD_CERTS", "Before init request");
                diagnosticMessage(Translator.getInstance().get("ONBOARDING_MESSAGE_BEFORE_INIT"));

                CAT2PResponseMessage response1 = makeFirstRequest(context);

                log("LOAD_CERTS", "After init request");

                // An unsuccessful init response stops the run before any certificate is parsed, so
                // no stored file is touched.
                if (!response1.isSuccess()) {
                    log("LOAD_CERTS", "Init is ERROR");
                    throw new NetworkException(NetworkErrors.NETWORK);
                }
                log("LOAD_CERTS", "Init is success");

                diagnosticMessage(Translator.getInstance().get("ONBOARDING_MESSAGE_AFTER_INIT"));


                String nonce = response1.getData().getNonce();

                // The CA PEM is expected to hold the root at index 0 and the CA certificate at
                // index 1. Any further entries are ignored here.
                Certificate[] chain = getCertificateChain(response1.getData().getCaPem());

                Certificate rootGeneric = chain[0];
                Certificate cadGeneric = chain[1];

                log("LOAD_CERTS", "Inited certificate chain");

                // Only the fingerprint of the received root is checked. Its signature is not
                // checked here.
                if(!RKLUtils.checkCertificateFingerprint(rootGeneric)){
                    log("LOAD_CERTS", "CA-Root-Cert Fingerprint ERROR");
                    throw new OnboardingException(OnboardingErrors.ROOT_CERT_SIGNATURE);
                }


                if(cadGeneric == null){
                    log("LOAD_CERTS", "CA-Cert not exists ERROR");
                    throw new OnboardingException(OnboardingErrors.CAD_CERT_NOT_EXISTS);
                }

                try {
                    log("LOAD_CERTS", "Checking signature ca-cert");
                    // The received CA certificate is verified against the generic root already
                    // stored on the device, not against the root that arrived in the same
                    // response. A server cannot swap in its own root this way.
                    if(!BaseRKLUtils.checkSignature(cadGeneric, RKLFilesUtils.getRootGenericCertificate(context))){
                        log("LOAD_CERTS", "ERROT checking signature ca-cert");
                        throw new OnboardingException(OnboardingErrors.CAD_CERT_SIGNATURE);
                    }
                    log("LOAD_CERTS", "Checking signature ca-cert is success");
                } catch (CertException | OperatorCreationException e) {
                    log("LOAD_CERTS", "ERROR CA-CERT: "+e.getClass().getSimpleName() + "; Message: "+e.getMessage());
                    throw new OnboardingException(OnboardingErrors.CAD_CERT_SIGNATURE);
                }

                log("LOAD_CERTS", "Before cert request");
                // The hook runs only after the CA certificate has passed its signature check and
                // before the token, CSR and attestation are built.
                beforeCertRequest(context);
                diagnosticMessage(Translator.getInstance().get("ONBOARDING_MESSAGE_BEFORE_GETCERTS"));
                // The nonce from the init response ties the two requests together. The verified CA
                // certificate supplies the RSA key that encrypts the token.
                CAT2PResponseMessage response2 = makeSecondRequest(context, nonce, cadGeneric);
                log("LOAD_CERTS", "After cert request");


                if (!response2.isSuccess()) {
                    throw new NetworkException(NetworkErrors.NETWORK);
                }

                // Storing the new chain is left to the subclass, which receives the current
                // root-replacement flag.
                checkSecondResponse(response2, context, needReplaceOldRoot);

            } catch (NotInitializedException e) {

                log("LOAD_CERTS", "NotInitializedException");

                throw new OnboardingException(OnboardingErrors.CA_SERVICE_NOT_INITED);
            } catch (RootCertificateNotExistsException e){
                log("LOAD_CERTS", "RootCertificateNotExistsException");
                throw new OnboardingException(OnboardingErrors.ROOT_CERT_NOT_EXISTS);
            } catch (ProviderException e){

                log("LOAD_CERTS", "java security exeption " + e.toString());

                throw  new OnboardingException(OnboardingErrors.JWS_GEN_FAIL);
            }


        } finally {

            lock.set(false);

            log("LOAD_CERTS", "unlocked");
        }
    }

    /**
     * Validates the onboarding already stored on the device without any network call. In order, it
     * checks the serial, loads and verifies the three certificates, checks that a private key
     * exists and checks expiry. The first failure throws.
     */
    @Override
    public void check() throws OnboardingException {

        log("CHECK", "Start check");

        waitLock();

        lock.set(true);

        try {

            String vsn = AbstractTerminal.getInstance().getSN();

            // A null or empty serial from the terminal aborts before any certificate is read.
            if(vsn == null || vsn.isEmpty()){
                throw new OnboardingException(OnboardingErrors.VSN_NOT_FOUND);
            }

            // A serial that does not match its stored hash only records a flag through ByteWriter.
            // The check itself carries on.
            if(!HashSum.compare(context, HashSum.Key.VSN, vsn)){
                new ByteWriter().writeByte(8, (byte) (1 << 7));
            }

            // loadCerts must run first, because verifyCertificates and the expiry checks read the
            // fields it assigns.
            loadCerts(context);

            verifyCertificates();

            if(!AbstractTerminal.getInstance().getCryptoDevice().getRKL().hasPrivateKey(context)){
                throw new OnboardingException(OnboardingErrors.KEY_PAIR_NOT_EXISTS);
            }

            // Expiry is checked root first, then CA, then terminal, so when several have expired
            // the root error is the one reported.
            checkExpireCertificate(rootCertificate, OnboardingErrors.ROOT_CERT_EXPIRE);
            checkExpireCertificate(cadCertificate, OnboardingErrors.CAD_CERT_EXPIRE);
            checkExpireCertificate(termCertificate, OnboardingErrors.TERM_CERT_EXPIRE);
        } finally {
            lock.set(false);
        }
    }



    /**
     * Compares the certificate's end date with the current time in milliseconds, using a strict
     * less-than. A certificate ending exactly now is still reported as valid, and one that ended a
     * millisecond ago is expired.
     */
    protected static boolean isExpireCertificate(Certificate cert){
        Date date = new Date();
        long ld = date.getTime();
        return cert.getEndDate().getDate().getTime() < ld;

    }


    /**
     * Fills the three certificate fields from storage in the order root, CA, terminal. If a later
     * read fails, the fields assigned before it keep their new values.
     */
    protected void loadCerts(Context context) throws OnboardingException {

        try {
            rootCertificate = RKLFilesUtils.getRootCertificate(context);
        } catch (RootCertificateNotExistsException e) {
            throw  new OnboardingException(OnboardingErrors.ROOT_CERT_NOT_EXISTS);
        }

        try {
            cadCertificate = RKLFilesUtils.getCADCertificate(context);
        } catch (CADCertificateNotExistsException e) {
            throw new OnboardingException(OnboardingErrors.CAD_CERT_NOT_EXISTS);
        }

        try {
            termCertificate = RKLFilesUtils.getTerminalCertificate(context);
        } catch (TerminalCertificateNotExistsException e) {
            throw new OnboardingException(OnboardingErrors.TERM_CERT_NOT_EXISTS);
        }

    }


    protected void saveHostUri(Context context, String hostUri) {


        if(!hostUri.contains(Protocol.HTTP.value())){
            hostUri = Protocol.HTTP.value()+"://"+hostUri;
        }

        String fileName = Files.Name.CONF_FILE_HOST_URI.fileName();

        File file = new File(FilesUtils.getConffilesDir(context), fileName);

        try {
            FilesUtils.saveFile(file, ByteUtils.bytesToHexString(
                    KeyStoreEncrypter.getInstance().encrypt(hostUri.getBytes())
                ));
            HashSum.Preferences.save(context, HashSum.Key.HOST_URI, HashSum.calculate(hostUri));
        } catch (Exception e) {
            new ByteWriter().writeByte(8, (byte) (1 << 7));
            e.printStackTrace();
        }
    }

    /**
     * Creates an RSA signing key under the alias "Key1" in the Android Keystore with an
     * attestation challenge drawn from the nonce. It returns the key's certificate chain as
     * concatenated PEM blocks.
     */
    protected String getKAPem(String nonce) throws OnboardingException {

        // The last 128 bytes of the nonce serve as attestation challenge
        byte[] bytes = new byte[128];

        // The offset is taken from the character count. A 300-character ASCII nonce gives bytes
        // 172 to 299, and a nonce shorter than 128 characters makes arraycopy throw.
        System.arraycopy(nonce.getBytes(), nonce.length() - 128, bytes, 0, 128);

        KeyPairGenerator kpg = null;
        try {
            // The generator is requested only from API 23. Below that, kpg stays null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                kpg = KeyPairGenerator
                        .getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            }
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new OnboardingException(OnboardingErrors.KA_FAIL_GEN_KEY_PAIR);
        }

        KeyGenParameterSpec.Builder builder = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Builds a 2048-bit RSA key with public exponent 65537, valid only for signing.
                // User authentication stays valid for 300 seconds, and the nonce bytes serve as
                // the attestation challenge.
                builder = new KeyGenParameterSpec.Builder(
                        "Key1",
                        KeyProperties.PURPOSE_SIGN
                ).setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(2048,
                        RSAKeyGenParameterSpec.F4))
                        .setUserAuthenticationValidityDurationSeconds(300)
                        .setAttestationChallenge(bytes);

                // From API 28 the key is first requested in StrongBox. The generation step below
                // falls back when the device has no StrongBox.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    builder.setIsStrongBoxBacked(true);
                }

                try {
                    if (kpg == null) {
                        throw new OnboardingException(OnboardingErrors.KA_FAIL_GEN_KEY_PAIR);
                    }
                    kpg.initialize(builder.build());
                } catch (InvalidAlgorithmParameterException e) {
                    throw new OnboardingException(OnboardingErrors.KA_FAIL_GEN_KEY_PAIR);
                }
            }
        }
        // On API 28 and above, generation is tried once with the StrongBox spec. The fallback
        // rebuilds the same parameters without StrongBox, reinitialises the generator and
        // generates again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                kpg.generateKeyPair();
            } catch (StrongBoxUnavailableException e) {
                // Retry without StrongBox
                builder = new KeyGenParameterSpec.Builder("Key1",
                        KeyProperties.PURPOSE_SIGN
                ).setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(2048,
                        RSAKeyGenParameterSpec.F4))
                        .setUserAuthenticationValidityDurationSeconds(300)
                        .setAttestationChallenge(bytes);
                try {
                    kpg.initialize(builder.build());
                } catch (InvalidAlgorithmParameterException e1) {
                    throw new OnboardingException(OnboardingErrors.KA_FAIL_GEN_KEY_PAIR);
                }
                kpg.generateKeyPair();
            }
        } else {
            // On API 23 to 27 the key is generated with the spec built above, which exists only
            // from API 24.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                kpg.generateKeyPair();
            }
        }
        KeyStore keyStore = null;
        try {
            // load(null) opens the Android Keystore provider, which needs no stream or password.
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
            throw new OnboardingException(OnboardingErrors.KA_FAIL_LOAD_KEY_STORE);
        }
        java.security.cert.Certificate[] l = null;
        try {
            l = keyStore.getCertificateChain("Key1");
        } catch (KeyStoreException e) {
            throw new OnboardingException(OnboardingErrors.KA_FAIL_LOAD_CHAIN);
        }

        // Each certificate becomes one PEM "CERTIFICATE" block followed by a blank line, in the
        // order the keystore returns the chain.
        StringBuilder sb = new StringBuilder();

        for (java.security.cert.Certificate c : l) {
            try {
                PemObject obj = new PemObject("CERTIFICATE", c.getEncoded());
                StringWriter sw = new StringWriter();
                PemWriter w = new PemWriter(sw);
                w.writeObject(obj);
                w.flush();
                sb.append(sw.toString());
                sb.append("\n\n");
            } catch (CertificateEncodingException e) {
                throw new OnboardingException(OnboardingErrors.KA_FAIL_CERT_ENCODE);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }


    /**
     * Reads every PEM object from the string in order and parses each one as an X.509 certificate.
     * An empty string yields an empty array, and a read failure yields INVALID_PEM.
     */
    protected Certificate[] getCertificateChain(String caPem) throws OnboardingException {

        Certificate[] array = new Certificate[0];

        List<Certificate> list = new ArrayList<>();

        PEMParser parser = new PEMParser(new StringReader(caPem));

        PemObject object;
        try {
            while ((object = parser.readPemObject()) != null) {
                Certificate c = Certificate.getInstance(object.getContent());
                list.add(c);
            }
        } catch (IOException e) {
            throw new OnboardingException(OnboardingErrors.INVALID_PEM);
        }

        return list.toArray(array);
    }

    /**
     * Accepts a received chain only when it has exactly three non-null certificates. It validates
     * them, persists them with the key pair and returns the stored-state check. A malformed chain
     * returns false before any field changes.
     */
    protected boolean checkNewCertificates(Context context, Certificate[] chain) throws OnboardingException {
        if (!notEmptyChain(chain)) {
            return false;
        }


        rootCertificate = chain[0];
        cadCertificate = chain[1];
        termCertificate = chain[2];

        // Also records whether the stored root must be replaced. This decides whether
        // saveCertificatesAndKeys writes the root.
        needReplaceOldRoot = checkNewCertificates(context);

        saveCertificatesAndKeys(context, needReplaceOldRoot);

        return RKLUtils.checkCertificatesAndKeys(context);
    }

    /**
     * Writes the root only when it is new, then always writes the CA and terminal certificates,
     * each as PEM. Each storage exception is mapped to a matching OnboardingErrors code.
     */
    private void saveCertificatesAndKeys(Context context, boolean saveRootCertificate) throws OnboardingException {

        try {
            if (saveRootCertificate) {
                RKLUtils.saveRootCertificate(context, BaseRKLUtils.getPemFromCertificate(rootCertificate));
            }
            RKLUtils.saveCADCertificate(context, BaseRKLUtils.getPemFromCertificate(cadCertificate));
            RKLUtils.saveTerminalCertificate(context, BaseRKLUtils.getPemFromCertificate(termCertificate));
        } catch (RootCertificateSaveException e) {
            throw new OnboardingException(OnboardingErrors.ROOT_CERT_NOT_SAVED);
        } catch (RootCertificateNotExistsException e) {
            throw new OnboardingException(OnboardingErrors.ROOT_CERT_NOT_EXISTS);
        } catch (CADCertificateNotExistsException e) {
            throw new OnboardingException(OnboardingErrors.CAD_CERT_NOT_EXISTS);
        } catch (CADCertificateSignatureException e) {
            throw new OnboardingException(OnboardingErrors.CAD_CERT_SIGNATURE);
        } catch (CADCertificateSaveException e) {
            throw new OnboardingException(OnboardingErrors.CAD_CERT_NOT_SAVED);
        } catch (TerminalCertificateSaveException e) {
            throw new OnboardingException(OnboardingErrors.TERM_CERT_NOT_SAVED);
        } catch (TerminalCertificateSignatureException e) {
            throw new OnboardingException(OnboardingErrors.TERM_CERT_SIGNATURE);
        } catch (TerminalCertificateNotExistsException e) {
            throw new OnboardingException(OnboardingErrors.TERM_CERT_NOT_EXISTS);
        }

        try {
            // Only the full schema stores the generated key pair. Other subclasses keep whatever
            // key material is already in place.
            if(this instanceof  OnboardingFull){
                AbstractTerminal.getInstance().getCryptoDevice().getRKL().saveKeyPair(context, keyPair);
            }
        } catch (SavePublicKeyException  e) {
            throw new OnboardingException(OnboardingErrors.PUBLIC_KEY_NOT_SAVED);
        } catch (SavePrivateKeyException  e) {
            throw new OnboardingException(OnboardingErrors.PRIVATE_KEY_NOT_SAVED);
        }

    }

    /**
     * Undoes saveCertificatesAndKeys. The root is removed only when it was replaced, while the CA,
     * terminal certificate and key pair are always cleared.
     */
    protected void clearNewCertificatesAndKeys(Context context, boolean clearRootCertificate){
        if(clearRootCertificate){
            RKLUtils.deleteRootCertificate(context);
        }
        RKLUtils.deleteCADCertificate(context);
        RKLUtils.deleteTerminalCertificate(context);
        RKLUtils.clearKeyPair(context);
    }


    /**
     * True only for length three with every entry non-null. A two-element chain, or three entries
     * with a null terminal certificate, both give false.
     */
    private boolean notEmptyChain(Certificate[] chain) {
        boolean response = true;

        if ((chain == null) || chain.length != 3) {
            response = false;
        } else {
            response = chain[0] != null && chain[1] != null && chain[2] != null;
        }

        return response;
    }

    /**
     * Checks the root fingerprint, then that the CA is signed by the root and that the terminal is
     * signed by the CA. It then decides whether a valid root is already stored.
     */
    private boolean checkNewCertificates(Context context) throws OnboardingException {

        if(!RKLUtils.checkCertificateFingerprint(rootCertificate)){
            throw new OnboardingException(OnboardingErrors.ROOT_CERT_SIGNATURE);
        }

        try {
            if (!BaseRKLUtils.checkSignature(cadCertificate, rootCertificate)) {
                throw new OnboardingException(OnboardingErrors.CAD_CERT_SIGNATURE);
            }
        } catch (Exception e) {
            throw new OnboardingException(OnboardingErrors.CAD_CERT_SIGNATURE);
        }

        try {
            if (!BaseRKLUtils.checkSignature(termCertificate, cadCertificate)) {
                throw new OnboardingException(OnboardingErrors.TERM_CERT_SIGNATURE);
            }
        } catch (Exception e) {
            throw new OnboardingException(OnboardingErrors.TERM_CERT_SIGNATURE);
        }

        // Any failure to verify the stored root, including its absence, marks the received root as
        // new, so it will be saved.
        boolean isNewRoot = false;
        try {
            RKLUtils.verifyRootCertificate(context);
        } catch (Exception e) {
            isNewRoot = true;
        }


        // When a valid root is already stored, the received CA must also be signed by that stored
        // root. A server cannot replace the trust anchor of an onboarded device.
        if (!isNewRoot) {
            try {
                Certificate savedRoot = RKLUtils.getRootCertX509(context);

                if (!BaseRKLUtils.checkSignature(cadCertificate, savedRoot)) {
                    throw new OnboardingException(OnboardingErrors.CAD_CERT_SIGNATURE);
                }
            } catch (RootCertificateNotExistsException e) {
            } catch (Exception e) {
                throw new OnboardingException(OnboardingErrors.CAD_CERT_SIGNATURE);
            }
        }

        return isNewRoot;
    }

    /**
     * Runs the same fingerprint and two signature checks as checkNewCertificates on the fields
     * loaded from storage, without comparing them with any other root.
     */
    private void verifyCertificates() throws OnboardingException {

        if(!RKLUtils.checkCertificateFingerprint(rootCertificate)){
            throw new OnboardingException(OnboardingErrors.ROOT_CERT_SIGNATURE);
        }

        try {
            if (!BaseRKLUtils.checkSignature(cadCertificate, rootCertificate)) {
                throw new OnboardingException(OnboardingErrors.CAD_CERT_SIGNATURE);
            }
        } catch (Exception e) {
            throw new OnboardingException(OnboardingErrors.CAD_CERT_SIGNATURE);
        }

        try {
            if (!BaseRKLUtils.checkSignature(termCertificate, cadCertificate)) {
                throw new OnboardingException(OnboardingErrors.TERM_CERT_SIGNATURE);
            }
        } catch (Exception e) {
            throw new OnboardingException(OnboardingErrors.TERM_CERT_SIGNATURE);
        }


    }

    private void checkExpireCertificate(Certificate cert, OnboardingErrors error) throws OnboardingException {
        if(isExpireCertificate(cert)){
            throw new OnboardingException(error);
        }
    }


    /**
     * Builds the init request from the three generic certificates and the device identifiers. The
     * serial-hash and root-fingerprint mismatches only record flags through ByteWriter and do not
     * stop the request.
     */
    protected CAInitRequestMessage createFirstRequest(Context context) throws OnboardingException {

        CAInitRequestMessage request = new CAInitRequestMessage();


        Certificate rootGen, cadGen, termGen;

        try {
            rootGen = RKLFilesUtils.getRootGenericCertificate(context);
        } catch (RootCertificateNotExistsException e) {
            throw new OnboardingException(OnboardingErrors.ROOT_CERT_NOT_EXISTS);
        }

        try {
            cadGen = RKLFilesUtils.getCADGenericCertificate(context);
        } catch (CADCertificateNotExistsException e) {
            throw new OnboardingException(OnboardingErrors.CAD_CERT_NOT_EXISTS);
        }

        try {
            termGen = RKLFilesUtils.getTerminalGenericCertificate(context);
        } catch (TerminalCertificateNotExistsException e) {
            throw new OnboardingException(OnboardingErrors.TERM_CERT_NOT_EXISTS);
        }

        // Unlike check(), this path does not reject a null or empty serial.
        String vsn = AbstractTerminal.getInstance().getSN();

        if(!HashSum.compare(context, HashSum.Key.VSN, vsn)) {
            new ByteWriter().writeByte(8, (byte) (1 << 7));
        }

        if(!RKLUtils.checkCertificateFingerprint(rootGen)){
            new ByteWriter().writeByte(8, (byte) (1 << 5));
        }


        request.setPhone(getPhoneNumber(context));
        request.setImeis(getImeis(context));
        request.setVsn(vsn);
        request.setSn(getSN(context));
        // The POS PEM joins the generic root, CA and terminal certificates in that order.
        request.setPosPem(BaseRKLUtils.getPemFromCertificate(rootGen) + BaseRKLUtils.getPemFromCertificate(cadGen) + BaseRKLUtils.getPemFromCertificate(termGen));


        // The hook runs after every field is set and before logging, so the log lines show any
        // changes the subclass makes.
        afterCreateInitRequest(request);

        Logger.instance().d("ONBOARDING-REQUEST.INIT", "Phone: "+request.getPhone());

        for (String imei: request.getImeis()) {
            Logger.instance().d("ONBOARDING-REQUEST.INIT", "Imei: "+imei);
        }

        Logger.instance().d("ONBOARDING-REQUEST.INIT", "Vsn: "+request.getVsn());
        Logger.instance().d("ONBOARDING-REQUEST.INIT", "Sn: "+request.getSn());
        Logger.instance().d("ONBOARDING-REQUEST.INIT", "Schema: "+request.getSchema());
        Logger.instance().d("ONBOARDING-REQUEST.INIT", "PosPem: "+request.getPosPem());

        return request;
    }

    /**
     * Builds the certificate request. A 16-byte token is encrypted with the CA's RSA key, a fresh
     * key pair and CSR are created, a Keystore attestation chain is added and the token is
     * hex-encoded.
     */
    protected CAT2PCertRequestMessage createSecondRequest(Context context, String nonce, Certificate cadCert) throws OnboardingException {

        CAT2PCertRequestMessage request = new CAT2PCertRequestMessage();

        byte[] bytes = getToken(context);

        byte[] token;

        try {

            RSAPublicKey publicKey = null;

            try {
                // The CA certificate's public-key bits are parsed as a PKCS#1 RSA key. A parse
                // failure is reported as an encryption failure.
                publicKey = RSAPublicKey.getInstance(ASN1Sequence.fromByteArray(cadCert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes()));
            } catch (IOException e) {
                throw new OnboardingException(OnboardingErrors.RKL_FAIL_ENCRYPT);
            }

            token = AbstractTerminal.getInstance().getCryptoDevice().getRKL().encrypt(context, bytes, publicKey);
        } catch (LoadPrivateKeyException e) {
            throw new OnboardingException(OnboardingErrors.RKL_FAIL_LOAD_PRIVATE_KEY);
        } catch (EncryptException e) {
            throw new OnboardingException(OnboardingErrors.RKL_FAIL_ENCRYPT);
        }

        // This call also assigns keyPair, which saveCertificatesAndKeys later persists for the
        // full schema.
        String csr = generateCSR(context);

        request.setNonce(nonce);
        request.setCsr(csr);
        // The attestation generates the "Key1" key with a challenge taken from this same nonce.
        request.setPem(getKAPem(nonce));
        request.setToken(ByteUtils.bytesToHexString(token));


        afterCreateCertRequest(request);

        Logger.instance().d("ONBOARDING-REQUEST", "Nonce: "+request.getNonce());
        Logger.instance().d("ONBOARDING-REQUEST", "Schema: "+request.getSchema());
        Logger.instance().d("ONBOARDING-REQUEST", "Csr: "+request.getCsr());
        Logger.instance().d("ONBOARDING-REQUEST", "Jws: "+request.getJws());
        Logger.instance().d("ONBOARDING-REQUEST", "Pem: "+request.getPem());
        Logger.instance().d("ONBOARDING-REQUEST", "Token: "+request.getToken());


        return request;
    }

    /**
     * Returns a 16-byte token read from the encrypted token file. The data is used only when its
     * hash matches the stored TOKEN hash.
     */
    protected byte[] getToken(Context context) throws OnboardingException {
        byte[] result = new byte[16];
        boolean resetToken = false;
        // Stays true when reading the stored token fails
        boolean readFailed = true;

        // A null file is handled below as "no token".
        File file = FilesUtils.getFile(context, "", Files.Name.CONF_FILE_TOKEN);

        try {

            if (file != null) {
                KeyStoreEncrypter encrypter = KeyStoreEncrypter.getInstance(
                        KeyStoreEncrypter.KeyStoreKeyAlias.TOKEN_KEY);
                // The locker guards the token key. It is released in finally, even when reading
                // the token throws.
                encrypter.getLocker().lock();
                try {
                    Path path = file.toPath();
                    byte[] bytes = java.nio.file.Files.readAllBytes(path);

                    // A non-empty file is decrypted. An empty file counts as no token, and becomes
                    // a reset only when debugTokenBeenCreated is set.
                    if(bytes.length != 0) {
                        byte[] dData = encrypter.decrypt(bytes);


                        if(HashSum.compare(context, HashSum.Key.TOKEN, dData)){
                            // A 20-byte decrypted token keeps bytes 0 to 15, and a 10-byte one
                            // fills bytes 0 to 9 and leaves the rest zero.
                            for (int i = 0; i < dData.length; i++) {
                                // Only the first 16 bytes fit the result.
                                if(16 > i) {
                                    result[i] = dData[i];
                                } else {
                                    break;
                                }
                            }
                        }else {
                            // Data whose hash does not match is not copied. It marks the token as
                            // reset instead.
                            resetToken = true;
                        }

                    }else {
                        if(debugTokenBeenCreated.get()){
                            resetToken = true;
                        }
                    }
                } finally {
                    encrypter.getLocker().unlock();
                }
            }else {
                if(debugTokenBeenCreated.get()){
                    resetToken = true;
                }
            }
            // Reached only if no exception was thrown, so any read, decrypt or lock failure leaves
            // readFailed true.
            readFailed = false;

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Marks the token as invalid
        if(resetToken || readFailed){
            // 1 << 5 is 0x20. It overwrites byte 5 whatever was copied there.
            result[5] = (byte) (1 << 5);
        }

        return result;
    }



    /**
     * Generates the key pair through the subclass hook and stores it in keyPair before building
     * the CSR from it. Only CSR failures are mapped here, and key-generation errors propagate as
     * thrown.
     */
    private String generateCSR(Context context) throws OnboardingException {
        String csr;
        try {
            keyPair = generateKeyPair(context);

            csr = AbstractTerminal.getInstance().getCryptoDevice().getRKL().generateCSR(keyPair);
        } catch (CSRGenerationException e) {
            throw new OnboardingException(OnboardingErrors.RKL_FAIL_GEN_CSR);
        }
        return csr;
    }

    /**
     * Returns device identifiers: none without READ_PHONE_STATE or below API 22, and nothing from
     * API 22 to 22.x. It uses getDeviceId on API 23 to 25, getImei on 26 to 28 and persistent
     * UUIDs from API 29. A device with more than one subscription slot gets two entries.
     */
    protected String[] getImeis(Context context) {

        ArrayList<String> imeis = new ArrayList<>();

        if (!permissionCheck(context, Manifest.permission.READ_PHONE_STATE)) {
            return imeis.toArray(new String[0]);
        }

        TelephonyManager telephonyManager = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            boolean isDualSim = false;
            SubscriptionManager subsManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if (subsManager != null && subsManager.getActiveSubscriptionInfoCountMax() > 1) {
                isDualSim = true;
            }

            if (telephonyManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    imeis.addAll(getUUIDs(context, isDualSim? 2: 1));
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    // A null IMEI becomes an empty string, so the array keeps one entry per slot.
                    imeis.add(formatIMEI(telephonyManager.getImei(0)));

                    if (isDualSim) {
                        imeis.add(formatIMEI(telephonyManager.getImei(1)));
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    imeis.add(formatIMEI(telephonyManager.getDeviceId(0)));

                    if (isDualSim) {
                        imeis.add(formatIMEI(telephonyManager.getDeviceId(1)));
                    }

                }
            }
        }
        return imeis.toArray(new String[0]);
    }

    /**
     * Picks the serial source by API level: ANDROID_ID from API 29, Build.getSerial from 26 with
     * the permission, otherwise the static Build.SERIAL.
     */
    protected String getSN(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && permissionCheck(context, Manifest.permission.READ_PHONE_STATE)) {
            return Build.getSerial();
        } else {
            return Build.SERIAL;
        }
    }

    /**
     * Returns the line number only when all three permissions are granted and the telephony
     * service is present. Any other case, including a null number, gives an empty string.
     */
    protected String getPhoneNumber(Context context) {
        String result = "";

        if (permissionCheck(context, Manifest.permission.READ_SMS) &&
                permissionCheck(context, Manifest.permission.READ_PHONE_NUMBERS) &&
                permissionCheck(context, Manifest.permission.READ_PHONE_STATE)) {

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                    String phoneNumber = telephonyManager != null ? telephonyManager.getLine1Number() : null;

            result = phoneNumber != null ? phoneNumber : "";


        }

        return result;
    }





    /**
     * Called in loadCertificates after the CA certificate has been verified and before the
     * certificate request is made.
     */
    protected abstract void beforeCertRequest(Context context) throws OnboardingException;

    /**
     * Runs first inside the lock, before the CA service is initialised. The default does nothing.
     */
    protected void beforeLoadCerts() throws OnboardingException {

    }

    /**
     * Receives translated progress texts from loadCertificates. The default discards them.
     */
    protected void diagnosticMessage(String message){}

    /**
     * Supplies the key pair whose CSR goes into the certificate request.
     */
    protected abstract PEMKeyPair generateKeyPair(Context context) throws OnboardingException;

    /**
     * Must send the init request, typically built with createFirstRequest, and return the service
     * response.
     */
    protected abstract CAT2PResponseMessage makeFirstRequest(Context context) throws OnboardingException, NotInitializedException, NetworkException;

    /**
     * Must send the certificate request for the given nonce and CA certificate, typically built
     * with createSecondRequest.
     */
    protected abstract CAT2PResponseMessage makeSecondRequest(Context context, String nonce, Certificate cadCert) throws OnboardingException, NotInitializedException, NetworkException;

    protected abstract void afterCreateInitRequest(CAInitRequestMessage request) throws OnboardingException;

    protected abstract void afterCreateCertRequest(CAT2PCertRequestMessage request) throws OnboardingException;

    /**
     * Receives the successful second response. Storing the returned chain, for example through
     * checkNewCertificates, is up to the implementation.
     */
    protected abstract void checkSecondResponse(CAT2PResponseMessage response2, Context context, boolean replaceOldRoot) throws OnboardingException;


    private boolean permissionCheck(Context context, String permission) {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }




    /**
     * Maps null to an empty string and passes any other value through unchanged.
     */
    private String formatIMEI(String imei) {
        return imei == null? "" : imei;
    }

    /**
     * Reads UUIDs from encrypted preferences under keys "UUID_0", "UUID_1" and so on, creating and
     * saving a random one for any missing key. Repeated calls therefore return the same values.
     */
    private ArrayList<String> getUUIDs(Context context, int count) {
        ArrayList<String> uuids = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String uuid;
            String preferencesKey = "UUID_"+i;
            uuid = AbstractTerminal.getInstance().getEncryptPreferences().getData(context, preferencesKey);
            if(uuid == null){
                uuid = UUID.randomUUID().toString();
                AbstractTerminal.getInstance().getEncryptPreferences().saveData(context, preferencesKey, uuid);
            }
            uuids.add(uuid);
        }

        return uuids;
    }

    private void waitLock() {
        // Spin-waits on the static flag and sets it atomically once it is free, so only one
        // thread passes the wait. An interrupt stops the wait early and the caller takes the
        // lock anyway.
        while (!lock.compareAndSet(false, true)) {
            try {
                // Polling every 500 ms means a caller waits in half-second steps after the holder
                // releases the flag.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
        }
    }


    /**
     * Tags each line with the step and the runtime class, for example "ONBOARDING. CHECK.
     * OnboardingFull".
     */
    private void log(String method, String message){
        Logger.instance().d("ONBOARDING. "+method +". " +this.getClass().getSimpleName(), message);
    }



    /**
     * Maps each schema to its code: LIGHT to "P3" and FULL to "P1". value() returns that code.
     */
    public enum Schema {
        LIGHT ("P3"),
        FULL ("P1");

        String value;


        Schema(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

}
