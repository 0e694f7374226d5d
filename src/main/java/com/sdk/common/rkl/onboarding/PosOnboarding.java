/*
 * Runs terminal onboarding on a background thread. It generates a clear key pair and a CSR through
 * the terminal's RKL crypto device, and hands the CSR to a downloader that returns root, CAD and
 * terminal certificates. Those certificates are parsed into fields, checked as a chain, and saved
 * together with the key pair. Every phase reports to the StatusUpdater and is followed by a fixed
 * sleep, and the Canceller is polled between phases. The parsed certificates and key pair are
 * shared instance state, so setCertificates must run before checkNewCertificates(Context), which
 * must run before saveCertificatesAndKeys.
 */
package com.sdk.common.rkl.onboarding;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.rkl.CSRGenerationException;
import com.torrovik.cardterminal.hal.exception.rkl.GenerateKeyPairException;
import com.torrovik.cardterminal.hal.exception.rkl.SavePrivateKeyException;
import com.torrovik.cardterminal.hal.exception.rkl.SavePublicKeyException;
import com.torrovik.common.BaseCodeException;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.rkl.BaseRKLUtils;
import com.sdk.common.rkl.OnboardingException;
import com.sdk.common.rkl.RKLErrors;
import com.sdk.common.rkl.RKLUtils;
import com.sdk.common.rkl.exception.CADCertificateNotExistsException;
import com.sdk.common.rkl.exception.CADCertificateSaveException;
import com.sdk.common.rkl.exception.CADCertificateSignatureException;
import com.sdk.common.rkl.exception.RootCertificateBlacklistException;
import com.sdk.common.rkl.exception.RootCertificateNotExistsException;
import com.sdk.common.rkl.exception.RootCertificateSaveException;
import com.sdk.common.rkl.exception.TerminalCertificateNotExistsException;
import com.sdk.common.rkl.exception.TerminalCertificateSaveException;
import com.sdk.common.rkl.exception.TerminalCertificateSignatureException;
import com.sdk.common.rkl.onboarding.downloader.CertificatesData;
import com.sdk.common.rkl.onboarding.downloader.Downloader;
import com.sdk.common.rkl.onboarding.downloader.DownloaderFactory;
import com.sdk.common.rkl.onboarding.downloader.exceptions.ServiceNotSupportedException;

import java.io.IOException;
import java.io.StringReader;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.List;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcRSAContentVerifierProviderBuilder;

public class PosOnboarding implements Onboarding {
    /**
     * Positions of each certificate in a three-element chain list as checked by notEmptyChain:
     * terminal first, CAD second, root last.
     */
    static final int ROOT_CERT_INDEX = 2;
    static final int CAD_CERT_INDEX = 1;
    static final int TERM_CERT_INDEX = 0;

    private StatusUpdater statusUpdater;
    private Canceller canceller;
    private Context context;

    /**
     * Filled by setCertificates from the downloaded PEM strings and read by the verification and
     * save steps; null until a download has been parsed.
     */
    private Certificate rootCertificate;
    private Certificate cadCertificate;
    private Certificate terminalCertificate;

    /**
     * Set in generateCSR and kept so that the same pair whose CSR was sent is saved once its
     * certificates verify.
     */
    private PEMKeyPair keyPair;

    /**
     * The source is fixed, so DownloaderFactory is always asked for the remote CA downloader.
     */
    private final DownloaderFactory.From downloadFrom = DownloaderFactory.From.REMOTE_CA;

    private static final String TAG = PosOnboarding.class.getName();
    private static final int MAX_TRY_COUNT = 5;

    public PosOnboarding(Activity activity, StatusUpdater statusUpdater,  Canceller canceller) throws OnboardingException {
        this.statusUpdater = statusUpdater;
        this.canceller     = canceller;
        // Only the application context is kept; every later storage and check call uses it.
        this.context = activity.getApplicationContext();
    }

    @Override
    public void check() throws OnboardingException {
        // Passes only when RKLUtils.checkCertificatesAndKeys reports true; otherwise the exception
        // carries no message or cause.
        if (!RKLUtils.checkCertificatesAndKeys(this.context)) {
            throw new OnboardingException(null, null);
        }

    }

    @Override
    public void loadCertificates() throws OnboardingException {
        // The whole flow runs on a new thread, so this method returns at once and never throws;
        // outcomes reach the caller only through StatusUpdater callbacks.
        new Thread(() -> {
            String csr = null;

            // Cancellation is checked before each phase, so a cancel during CSR generation lets
            // that phase finish but skips the download.
            if (!canceller.cancelled()) {
                csr = generateCSR(statusUpdater);
            }

            if (!canceller.cancelled()) {
                // A null or empty CSR means generateCSR has already reported its error, so the
                // thread simply ends.
                if (!(csr == null || csr.isEmpty())) {
                    try {
                        Downloader downloader = DownloaderFactory.create(this.downloadFrom,
                                csr, this.canceller);
                        downloader.setStatusUpdater(this.statusUpdater);

                        // The returned certificate data is handed to checkNewCertificates for
                        // verification and saving; its boolean result is not used here.
                        CertificatesData certificatesData = downloader.start();

                        checkNewCertificates(context, certificatesData);

                    } catch (ServiceNotSupportedException e) {
                        // Only an unsupported download source is caught, and it is logged without
                        // any status callback.
                        Logger.instance().e(TAG, Log.getStackTraceString(e));
                    }
                }
            }
        }).start();
    }

    /**
     * Returns the CSR, or null on either failure. The key pair is stored in the field before the
     * CSR is requested, so a CSR failure leaves keyPair set but unsaved.
     */
    private String generateCSR(StatusUpdater statusUpdater) {
        //first phase of onboarding
        String csr = null;
        statusUpdater.beforeGenerateCSR();

        sleep(1000);

        statusUpdater.keyPairGeneration();

        try {
            this.keyPair = AbstractTerminal.getInstance().getCryptoDevice().getRKL().generateClearKeyPair();
        } catch (GenerateKeyPairException e1) {
            Logger.instance().e(TAG, Log.getStackTraceString(e1));
            statusUpdater.keyPairGenerationError();
            // The error status is shown for three seconds before null is returned, which stops
            // loadCertificates.
            sleep(3000);
            return csr;
        }

        statusUpdater.csrGeneration();
        sleep(1000);

        try {
            csr = AbstractTerminal.getInstance().getCryptoDevice().getRKL().generateCSR(this.keyPair);
        } catch (CSRGenerationException e2) {
            Logger.instance().e(TAG, Log.getStackTraceString(e2));
            statusUpdater.csrGenerationError();
            sleep(3000);
        }
        return csr;
    }

    /**
     * Returns true only when the certificates were received, parsed, verified and saved, and the
     * final consistency check passes. Every false path reports a status first.
     */
    private boolean checkNewCertificates(Context context, CertificatesData certificatesData) {

        if(certificatesData.notEmptyChain()) {
            statusUpdater.certsReceivedSuccess();
            sleep(3000);

            try {
                // Any parse failure, such as malformed PEM, is reported as a receive error rather
                // than an authentication error.
                setCertificates(certificatesData);
            } catch (Exception e1) {
                Logger.instance().e(TAG, Log.getStackTraceString(e1));
                statusUpdater.certsReceiveError();
                sleep(3000);
                return false;
            }

            statusUpdater.certsAuth();
            sleep(2000);

            // This is the last cancellation point; once verification starts, the flow runs through
            // saving or rollback.
            if (canceller.cancelled()) return false;

            boolean replaceRoot = false;
            try {
                // True means the downloaded root must replace the stored one. The flag is passed
                // to both save and cleanup, so a rollback deletes the root only when this run
                // wrote it.
                replaceRoot = checkNewCertificates(context);
            } catch (RootCertificateBlacklistException |
                    CADCertificateSignatureException |
                    TerminalCertificateSignatureException e) {
                Logger.instance().e(TAG, Log.getStackTraceString(e));
                statusUpdater.certsAuthError(e.getErrorCode());
                sleep(3000);
                return false;
            }

            try {
                saveCertificatesAndKeys(context, replaceRoot);
            } catch (
                    CADCertificateNotExistsException |
                            RootCertificateSaveException |
                            TerminalCertificateNotExistsException |
                            CADCertificateSaveException |
                            TerminalCertificateSaveException |
                            RootCertificateNotExistsException |
                            TerminalCertificateSignatureException |
                            CADCertificateSignatureException
                            e) {
                Logger.instance().e(TAG, Log.getStackTraceString(e));
                // A save can stop partway, so everything this run may have written is removed
                // rather than left as a mixed set.
                clearNewCertificatesAndKeys(context, replaceRoot);
                statusUpdater.certsAuthError(e.getErrorCode());
                sleep(3000);
                return false;
            } catch (SavePublicKeyException | SavePrivateKeyException e) {
                Logger.instance().e(TAG, Log.getStackTraceString(e));
                clearNewCertificatesAndKeys(context, replaceRoot);
                // Key save failures carry no error code of their own, so a fixed RKLErrors code is
                // reported.
                statusUpdater.certsAuthError(RKLErrors.ERROR_SAVE_KEYS);
                sleep(3000);
                return false;
            }

            // Re-checks what is now stored, which catches a set that saved without exceptions but
            // does not check out as a whole.
            if (RKLUtils.checkCertificatesAndKeys(context)) {
                statusUpdater.certsAuthSuccess();
                sleep(3000);
                statusUpdater.certsAllSuccess();
                sleep(3000);
                return true;
            } else {
                clearNewCertificatesAndKeys(context, replaceRoot);
                statusUpdater.certsAuthError(RKLErrors.ERROR_NOT_CONSIST);
                sleep(3000);
                return false;
            }
        } else {
            statusUpdater.certsReceiveError();
            sleep(3000);
            return false;
        }
    }

    /**
     * Checks in order: the root fingerprint, the CAD signed by the new root, the terminal signed
     * by the CAD, and, when the stored root verifies, the CAD also signed by that old root.
     * Returns true when the stored root fails verification, so the new root should be written.
     */
    private boolean checkNewCertificates(Context context)
            throws RootCertificateBlacklistException,
            CADCertificateSignatureException,
            TerminalCertificateSignatureException {

        // A rejected root fingerprint stops the process before any signature work.
        if(!RKLUtils.checkCertificateFingerprint(this.rootCertificate)) {
            throw new RootCertificateBlacklistException();
        }

        try {
            X509CertificateHolder cadCertHolder  = new X509CertificateHolder(this.cadCertificate);
            X509CertificateHolder rootCertHolder = new X509CertificateHolder(this.rootCertificate);

            DefaultDigestAlgorithmIdentifierFinder digestAlgorithmIdentifierFinder =
                    new DefaultDigestAlgorithmIdentifierFinder();

            // The verifier is built from the root certificate's public key using BouncyCastle's
            // RSA verifier builder.
            ContentVerifierProvider contentVerifierProvider =
                    (new BcRSAContentVerifierProviderBuilder(digestAlgorithmIdentifierFinder)).build(rootCertHolder);

            // verification part one
            boolean isCadValid = cadCertHolder.isSignatureValid(contentVerifierProvider);

            if (!isCadValid) {
                throw new CADCertificateSignatureException();
            }

        } catch (Exception e) {
            // Any failure, whether a parse error or a bad signature, is rethrown as the same
            // exception, so the caller sees a single error code.
            throw new CADCertificateSignatureException();
        }

        try {
            X509CertificateHolder terminalCertHolder  = new X509CertificateHolder(this.terminalCertificate);
            X509CertificateHolder cadCertHolder = new X509CertificateHolder(this.cadCertificate);

            DefaultDigestAlgorithmIdentifierFinder digestAlgorithmIdentifierFinder =
                    new DefaultDigestAlgorithmIdentifierFinder();

            ContentVerifierProvider contentVerifierProvider =
                    (new BcRSAContentVerifierProviderBuilder(digestAlgorithmIdentifierFinder)).build(cadCertHolder);

            // verification part two
            boolean isTerminalValid = terminalCertHolder.isSignatureValid(contentVerifierProvider);

            if (!isTerminalValid) {
                throw new TerminalCertificateSignatureException();
            }

        } catch (Exception e) {
            // Parse errors and bad signatures alike surface as a terminal signature error.
            throw new TerminalCertificateSignatureException();
        }

        boolean replaceOldRoot = false;
        try {
            // Any exception while verifying the stored root, for example when none is stored,
            // marks the root for replacement.
            RKLUtils.verifyRootCertificate(context);
        } catch (Exception e) {
            replaceOldRoot = true;
        }

        if (!replaceOldRoot) {
            try {
                // With a valid stored root, a new CAD must verify against both roots. A CAD signed
                // only by the new root fails here and ends the run with an authentication error.
                Certificate oldRootCertificate = RKLUtils.getRootCertX509(context);

                X509CertificateHolder cadCertHolder  = new X509CertificateHolder(this.cadCertificate);
                X509CertificateHolder oldRootCertHolder = new X509CertificateHolder(oldRootCertificate);

                DefaultDigestAlgorithmIdentifierFinder digestAlgorithmIdentifierFinder =
                        new DefaultDigestAlgorithmIdentifierFinder();

                ContentVerifierProvider contentVerifierProvider =
                        (new BcRSAContentVerifierProviderBuilder(digestAlgorithmIdentifierFinder)).build(oldRootCertHolder);

                // verification part three
                boolean isCadValid = cadCertHolder.isSignatureValid(contentVerifierProvider);

                if (!isCadValid) {
                    throw new TerminalCertificateSignatureException();
                }

            } catch (RootCertificateNotExistsException e) {
                //ignore
            } catch (Exception e) {
                // Other failures become a CAD signature error, while a missing stored root is
                // caught above and leaves replaceOldRoot false.
                throw new CADCertificateSignatureException();
            }
        }
        return replaceOldRoot;
    }

    /**
     * Writes in a fixed order: the root (only when replacing), then the CAD, then the terminal
     * certificate, then the key pair. A throw at any step leaves the earlier items written, and
     * the caller then clears them.
     */
    private void saveCertificatesAndKeys(Context context, boolean replaceOldRoot)
            throws RootCertificateSaveException,
            TerminalCertificateSaveException,
            CADCertificateNotExistsException,
            TerminalCertificateSignatureException,
            TerminalCertificateNotExistsException,
            RootCertificateNotExistsException,
            CADCertificateSaveException,
            CADCertificateSignatureException,
            SavePublicKeyException, SavePrivateKeyException {

        if (replaceOldRoot) {
            RKLUtils.saveRootCertificate(context,
                    BaseRKLUtils.getPemFromCertificate(this.rootCertificate));
        }

        RKLUtils.saveCADCertificate(context,
                BaseRKLUtils.getPemFromCertificate(this.cadCertificate));

        RKLUtils.saveTerminalCertificate(context,
                BaseRKLUtils.getPemFromCertificate(this.terminalCertificate));

        // The key pair from generateCSR is saved last, only after all certificates are stored.
        AbstractTerminal
                .getInstance()
                .getCryptoDevice()
                .getRKL()
                .saveKeyPair(context, this.keyPair);
    }

    /**
     * The stored root is deleted only if this run was replacing it; the CAD, terminal certificate
     * and key pair are always cleared.
     */
    private void clearNewCertificatesAndKeys(Context context, boolean replaceOldRoot) {
        if (replaceOldRoot) {RKLUtils.deleteRootCertificate(context);}

        RKLUtils.deleteCADCertificate(context);
        RKLUtils.deleteTerminalCertificate(context);
        RKLUtils.clearKeyPair(context);
    }

    private void setCertificates(CertificatesData certificatesData)
            throws CertificateException, NoSuchProviderException, IOException  {

        // Fields are set one at a time, so a failure partway leaves the earlier fields updated and
        // the later ones holding their previous values.
        this.rootCertificate = BaseRKLUtils.getCertificateFromPemReader(
                new StringReader(certificatesData.getRootCertificate()));

        this.cadCertificate = BaseRKLUtils.getCertificateFromPemReader(
                new StringReader(certificatesData.getCadCertificate()));

        this.terminalCertificate = BaseRKLUtils.getCertificateFromPemReader(
                new StringReader(certificatesData.getTerminalCertificate()));
    }

    private boolean notEmptyChain(List<String> chain) {
        // Short-circuiting means get is only called on a list of exactly three entries; for
        // example, a two-element list or an empty CAD entry yields false.
        boolean result = chain != null && chain.size() == 3;

        result = result && chain.get(ROOT_CERT_INDEX)!= null && !chain.get(ROOT_CERT_INDEX).isEmpty();
        result = result && chain.get(CAD_CERT_INDEX)!= null && !chain.get(CAD_CERT_INDEX).isEmpty();
        result = result && chain.get(TERM_CERT_INDEX)!= null && !chain.get(TERM_CERT_INDEX).isEmpty();

        return result;
    }

    /**
     * An interruption is only logged, and the flow goes on with the next step.
     */
    private void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
    }

}
