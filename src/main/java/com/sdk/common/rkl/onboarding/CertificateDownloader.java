/*
 * Obtains a certificate chain for remote key loading: a clear key pair and CSR are generated on
 * the terminal's crypto device, the CSR goes over a serial link to a CAD or to a remote
 * certification authority, and the returned terminal, CAD and root certificates are parsed,
 * verified and stored with the key pair. The key pair and parsed certificates live in fields
 * between these steps, so one downloadCertificates call must run them in order. Progress goes to
 * StatusUpdater with fixed pauses, and the Canceller is polled between steps. checkCADConnection
 * is a separate retry loop reporting through CheckConnectionStatusUpdater.
 */
package com.sdk.common.rkl.onboarding;

import android.content.Context;
import android.util.Log;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.rkl.CSRGenerationException;
import com.torrovik.cardterminal.hal.exception.rkl.GenerateKeyPairException;
import com.torrovik.cardterminal.hal.exception.rkl.SavePrivateKeyException;
import com.torrovik.cardterminal.hal.exception.rkl.SavePublicKeyException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataReadException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataWriteException;
import com.torrovik.cardterminal.hal.exception.serial.SerialHardwareException;
import com.torrovik.cardterminal.hal.exception.serial.SerialInvalidParamsException;
import com.torrovik.cardterminal.hal.exception.serial.SerialNotOpenedException;
import com.torrovik.cardterminal.hal.exception.serial.SerialOpenException;
import com.torrovik.cardterminal.hal.exception.serial.SerialTimeoutException;
import com.torrovik.common.BaseCodeException;
import com.torrovik.common.ErrorCode;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.rkl.BaseRKLUtils;
import com.sdk.common.rkl.CADLogic;
import com.sdk.common.rkl.RKLErrors;
import com.sdk.common.rkl.RKLUtils;
import com.sdk.common.rkl.exception.CADCertificateNotExistsException;
import com.sdk.common.rkl.exception.CADCertificateSaveException;
import com.sdk.common.rkl.exception.CADCertificateSignatureException;
import com.sdk.common.rkl.exception.CADFrameException;
import com.sdk.common.rkl.exception.CADMissedACKException;
import com.sdk.common.rkl.exception.CADMissedSTXException;
import com.sdk.common.rkl.exception.RootCertificateBlacklistException;
import com.sdk.common.rkl.exception.RootCertificateNotExistsException;
import com.sdk.common.rkl.exception.RootCertificateSaveException;
import com.sdk.common.rkl.exception.TerminalCertificateNotExistsException;
import com.sdk.common.rkl.exception.TerminalCertificateSaveException;
import com.sdk.common.rkl.exception.TerminalCertificateSignatureException;
import com.sdk.common.services.aria.CACertRequestMessage;
import com.sdk.common.services.aria.CAResponseMessage;
import com.sdk.common.services.aria.CertificationAuthorityService;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcRSAContentVerifierProviderBuilder;

public class CertificateDownloader {

    private static final String TAG = CertificateDownloader.class.getName();
    /**
     * Upper bound on attempts in checkCADConnection; with the 1 s pre-wait and 3 s post-wait, each
     * try takes at least 4 s plus request time, so five failed tries take roughly 20 s or more.
     */
    private static final int MAX_TRY_COUNT = 5;

    /**
     * Positions in the three-element PEM list used by both download paths and by notEmptyChain:
     * terminal first, CAD second, root last; a list built in any other order would be parsed into
     * the wrong fields.
     */
    static final int TERM_CERT_INDEX = 0;
    static final int CAD_CERT_INDEX = 1;
    static final int ROOT_CERT_INDEX = 2;

    private DownloadFrom downloadFrom;
    private StatusUpdater statusUpdater;
    /**
     * Set only through setCheckConnectionStatusUpdater, not the constructor; checkCADConnection
     * calls it unconditionally, so it must be set before that method runs.
     */
    private CheckConnectionStatusUpdater checkConnectionStatusUpdater;
    /**
     * Polled between steps only; a request already in progress is not interrupted by it.
     */
    private Canceller canceller;

    /**
     * Generated by generateCSR and later written by saveCertificatesAndKeys, so it links the two
     * ends of one downloadCertificates run.
     */
    private PEMKeyPair keyPair;
    /**
     * Filled by parsing the received PEM chain and read by the verification and save steps.
     */
    private Certificate terminalCertificate;
    private Certificate cadCertificate;
    private Certificate rootCertificate;

    public CertificateDownloader(DownloadFrom downloadFrom, StatusUpdater statusUpdater, Canceller canceller) {
        this.downloadFrom = downloadFrom;
        this.statusUpdater = statusUpdater;
        this.canceller = canceller;
    }

    public void setCheckConnectionStatusUpdater(CheckConnectionStatusUpdater checkConnectionStatusUpdater) {
        this.checkConnectionStatusUpdater = checkConnectionStatusUpdater;
    }

    public interface CheckConnectionStatusUpdater {
        void connectCAD();
        void connectedCAD();
        void downloadLinkError(ErrorCode errorCode);
        void downloadResponseError();
        void downloadResponseError(ErrorCode errorCode);
        void receivedSerialNumber(String serialNumber);
    }

    public interface StatusUpdater {

        void beforeGenerateCSR();
        void keyPairGeneration();
        void keyPairGenerationError();
        void csrGeneration();
        void csrGenerationError();
        void beforeDownloadCertificates();
        void downloadLinkError(ErrorCode errorCode);
        void downloadResponseError(ErrorCode errorCode);

        void certsReceiveError();
        void certsReceivedSuccess();
        void certsAuth();
        void certsAuthError(ErrorCode errorCode);
        void certsAuthSuccess();
        void certsAllSuccess();
    }

    public enum DownloadFrom {
        CAD,
        REMOTE_CA
    }

    public interface Canceller {
        boolean cancelled();
    }

    /**
     * Retries up to MAX_TRY_COUNT times: each try reports connectCAD, waits 1 s, then sends a test
     * request through CADLogic. Transport or framing exceptions are reported as response errors,
     * and port open, parameter or hardware exceptions as link errors; both lead to a 3 s wait and
     * another try. A non-empty reply is passed on as the serial number and ends with true; running
     * out of tries or cancellation returns false.
     */
    public boolean checkCADConnection() {

        int tryCount = 0;

        while (tryCount < MAX_TRY_COUNT && !this.canceller.cancelled()) {

            this.checkConnectionStatusUpdater.connectCAD();
            sleep(1000);

            tryCount++;

            // A fresh CADLogic per try; its callback lets the link signal connectedCAD to the
            // updater.
            CADLogic logic = new CADLogic(() -> {
                this.checkConnectionStatusUpdater.connectedCAD();
            });

            String response = null;

            try {
                // If cancellation arrives after the loop check, response stays null, so this pass
                // reports a response error and the loop condition then exits.
                if (!this.canceller.cancelled()) {
                    response = logic.requestTest();
                }
            } catch (SerialTimeoutException | SerialDataWriteException | SerialDataReadException |
                     CADMissedSTXException | CADFrameException | CADMissedACKException e) {
                Logger.instance().e(TAG, Log.getStackTraceString(e));
                this.checkConnectionStatusUpdater.downloadResponseError(e.getErrorCode());
                sleep(3000);
                continue;
            } catch (SerialOpenException | SerialInvalidParamsException | SerialHardwareException |
                     SerialNotOpenedException e) {
                Logger.instance().e(TAG, Log.getStackTraceString(e));
                this.checkConnectionStatusUpdater.downloadLinkError(e.getErrorCode());
                sleep(3000);
                continue;
            }

            if (response == null || response.isEmpty()) {
                this.checkConnectionStatusUpdater.downloadResponseError();
                sleep(3000);
                continue;

            } else {
                this.checkConnectionStatusUpdater.receivedSerialNumber(response);
                sleep(3000);
                return true;
            }
        }

        return false;
    }

    private void logCurrentStatus(Context context, String status) {
        Logger.instance().w(TAG, status);
    }

    /**
     * Runs CSR generation, then the download selected by downloadFrom, then verification and
     * storage; returns true only when the full chain passes. Cancellation before the CSR leaves
     * csr null and is logged as a bad CSR; cancellation before the download leaves result false.
     */
    public boolean downloadCertificates(Context context) {

        String csr = null;

        if (!this.canceller.cancelled()) {
            csr = generateCSR(this.statusUpdater);
        }

        if (csr == null || csr.isEmpty()) {
            logCurrentStatus(context, "ERROR: Bad CSR");
            return false;
        }

        boolean result = false;

        if (!this.canceller.cancelled()) {
            if (this.downloadFrom == DownloadFrom.CAD) {
                result = downloadFromCAD(context, csr);
            } else if (this.downloadFrom == DownloadFrom.REMOTE_CA) {
                result = downloadFromRemoteCA(context, csr);
            }
        }

        logCurrentStatus(context, result ? "SUCCESS" : "ERROR: Download CA");
        return result;
    }

    /**
     * Reports each phase, asks the crypto device for a clear key pair and stores it in keyPair,
     * then builds a CSR from that pair. Any failure reports the matching error callback, waits 3 s
     * and returns null, which downloadCertificates treats as a bad CSR.
     */
    private String generateCSR(StatusUpdater statusUpdater) {

        statusUpdater.beforeGenerateCSR();
        sleep(1000);
        statusUpdater.keyPairGeneration();

        try {
            keyPair = AbstractTerminal.getInstance().getCryptoDevice().getRKL().generateClearKeyPair();
        } catch (GenerateKeyPairException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            statusUpdater.keyPairGenerationError();
            sleep(3000);
            return null;
        }

        statusUpdater.csrGeneration();

        sleep(1000);

        String csr;

        try {
            csr = AbstractTerminal.getInstance().getCryptoDevice().getRKL().generateCSR(keyPair);
        } catch (CSRGenerationException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            statusUpdater.csrGenerationError();
            sleep(3000);
            return null;
        }

        return csr;
    }

    private boolean downloadFromCAD(Context context, String csr) {

        statusUpdater.beforeDownloadCertificates();
        sleep(1000);

        // No connection callback is needed here, so null is passed.
        CADLogic logic = new CADLogic(null);
        List<String> pemCerts = null;

        // If cancelled, pemCerts stays null and checkNewCertificates reports certsReceiveError.
        try {
            if (!this.canceller.cancelled()) {
                pemCerts = logic.requestCerts(csr);
            }
        } catch (SerialTimeoutException | SerialDataWriteException | SerialDataReadException |
                 CADMissedSTXException | CADFrameException | CADMissedACKException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            statusUpdater.downloadResponseError(e.getErrorCode());
            sleep(3000);
            return false;
        } catch (SerialHardwareException | SerialOpenException | SerialInvalidParamsException |
                 SerialNotOpenedException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            statusUpdater.downloadLinkError(e.getErrorCode());
            sleep(3000);
            return false;
        }

        return checkNewCertificates(context, pemCerts);
    }

    /**
     * Sends the CSR to the remote certification authority. Any exception from the call, a null
     * response (including when cancelled), an unsuccessful response or a missing certificate block
     * is reported as downloadResponseError with no error code and returns false.
     */
    private boolean downloadFromRemoteCA(Context context, String csr) {
        statusUpdater.beforeDownloadCertificates();
        sleep(1000);

        CACertRequestMessage caCertRequestMessage = new CACertRequestMessage();
        caCertRequestMessage.setCsr(csr);

        CAResponseMessage caResponseMessage = null;

        if (!this.canceller.cancelled()) {
            try {
                caResponseMessage = CertificationAuthorityService.INSTANCE.getCert(caCertRequestMessage);
            } catch (Exception e) {
                Logger.instance().e(TAG, Log.getStackTraceString(e));
                statusUpdater.downloadResponseError(null);
                sleep(3000);
                return false;
            }
        }

        if (caResponseMessage == null || !caResponseMessage.isSuccess() || caResponseMessage.getCert() == null) {
            statusUpdater.downloadResponseError(null);
            sleep(3000);
            return false;
        }

        String rootCertPEM = caResponseMessage.getCert().getRootCertificate();
        String caCertPEM = caResponseMessage.getCert().getCadCertificate();
        String terminalCertPEM = caResponseMessage.getCert().getCertificate();

        // Reorders the response fields into the index layout checkNewCertificates expects, so both
        // download paths share one verification path.
        List<String> pemCerts = new ArrayList<>(3);
        pemCerts.add(TERM_CERT_INDEX, terminalCertPEM);
        pemCerts.add(CAD_CERT_INDEX, caCertPEM);
        pemCerts.add(ROOT_CERT_INDEX, rootCertPEM);

        return checkNewCertificates(context, pemCerts);
    }

    /**
     * Validates, parses, verifies and saves the chain in that order, reporting each outcome.
     * Parsing goes root, CAD, terminal, and any parse exception is a receive error. After
     * verification decides replaceRoot, the certificates and key pair are saved, then RKLUtils
     * re-checks their consistency. Any save or consistency failure deletes what this run stored;
     * the stored root is deleted only when replaceRoot was true, so an existing root that was kept
     * is not removed.
     */
    private boolean checkNewCertificates(Context context, List<String> pemCerts) {

        if (!notEmptyChain(pemCerts)) {
            statusUpdater.certsReceiveError();
            sleep(3000);
            return false;
        }

        statusUpdater.certsReceivedSuccess();
        sleep(3000);

        try {
            rootCertificate = BaseRKLUtils.getCertificateFromPemReader(new StringReader(pemCerts.get(ROOT_CERT_INDEX)));
            cadCertificate = BaseRKLUtils.getCertificateFromPemReader(new StringReader(pemCerts.get(CAD_CERT_INDEX)));
            terminalCertificate = BaseRKLUtils.getCertificateFromPemReader(new StringReader(pemCerts.get(TERM_CERT_INDEX)));
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            statusUpdater.certsReceiveError();
            sleep(3000);
            return false;
        }

        statusUpdater.certsAuth();

        sleep(2000);

        // Last cancellation point; after this, verification and saving run to completion.
        if (this.canceller.cancelled()) {
            return false;
        }

        boolean replaceRoot = false;

        try {
            replaceRoot = checkNewCertificates(context);
        } catch (RootCertificateBlacklistException | CADCertificateSignatureException |
                 TerminalCertificateSignatureException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            statusUpdater.certsAuthError(e.getErrorCode());
            sleep(3000);
            return false;
        }

        try {
            saveCertificatesAndKeys(context, replaceRoot);

        } catch (CADCertificateNotExistsException | RootCertificateSaveException | TerminalCertificateNotExistsException |
                 CADCertificateSaveException | TerminalCertificateSaveException | RootCertificateNotExistsException |
                 TerminalCertificateSignatureException | CADCertificateSignatureException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            clearNewCertificatesAndKeys(context, replaceRoot);
            statusUpdater.certsAuthError(e.getErrorCode());
            sleep(3000);
            return false;

        } catch (SavePublicKeyException | SavePrivateKeyException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            clearNewCertificatesAndKeys(context, replaceRoot);
            // Key save failures carry their own exception types, so one fixed error code is
            // reported instead of the exception's.
            statusUpdater.certsAuthError(RKLErrors.ERROR_SAVE_KEYS);
            sleep(3000);
            return false;
        }

        if (!RKLUtils.checkCertificatesAndKeys(context)) {
            clearNewCertificatesAndKeys(context, replaceRoot);
            statusUpdater.certsAuthError(RKLErrors.ERROR_NOT_CONSIST);
            sleep(3000);
            return false;
        }

        statusUpdater.certsAuthSuccess();
        sleep(3000);

        statusUpdater.certsAllSuccess();
        sleep(3000);
        return true;
    }

    /**
     * Accepts only a list of exactly three entries where each of root, CAD and terminal PEM is
     * non-null and non-empty; a null list, a list of two or four, or any blank entry returns
     * false.
     */
    private boolean notEmptyChain(List<String> pemCerts) {
        if (pemCerts == null || pemCerts.size() != 3) {
            return false;
        }

        if (pemCerts.get(ROOT_CERT_INDEX) == null || pemCerts.get(ROOT_CERT_INDEX).isEmpty()) {
            return false;
        }

        if (pemCerts.get(CAD_CERT_INDEX) == null || pemCerts.get(CAD_CERT_INDEX).isEmpty()) {
            return false;
        }

        if (pemCerts.get(TERM_CERT_INDEX) == null || pemCerts.get(TERM_CERT_INDEX).isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * Any exception while building a verifier for the new chain is folded into the matching
     * signature exception. The result decides whether the stored root gets replaced: if
     * RKLUtils.verifyRootCertificate throws, true is returned and the stored root will be
     * overwritten. Otherwise the new CAD must also verify against the stored root, and true is
     * never returned on that path; if no stored root is found that check is skipped and false is
     * returned.
     */
    private boolean checkNewCertificates(Context context) throws RootCertificateBlacklistException,
            CADCertificateSignatureException, TerminalCertificateSignatureException {
        // Check Root Fingerprint
        if (!RKLUtils.checkCertificateFingerprint(rootCertificate)) {
            throw new RootCertificateBlacklistException();
        }

        // Check signature of CAD certificate (by Root new)
        try {
            X509CertificateHolder caCertificateIn = new X509CertificateHolder(this.cadCertificate);
            X509CertificateHolder rootCertIn = new X509CertificateHolder(this.rootCertificate);
            if (!caCertificateIn.isSignatureValid(new BcRSAContentVerifierProviderBuilder(
                    new DefaultDigestAlgorithmIdentifierFinder()).build(rootCertIn))) {
                throw new CADCertificateSignatureException();
            }
        } catch (Exception exc) {
            throw new CADCertificateSignatureException();
        }

        // Check signature of Terminal certificate (by CAD new)
        try {
            X509CertificateHolder certIn = new X509CertificateHolder(this.terminalCertificate);
            X509CertificateHolder caCertIn = new X509CertificateHolder(this.cadCertificate);
            if (!certIn.isSignatureValid(new BcRSAContentVerifierProviderBuilder(
                    new DefaultDigestAlgorithmIdentifierFinder()).build(caCertIn))) {
                throw new TerminalCertificateSignatureException();
            }
        } catch (Exception exc) {
            throw new TerminalCertificateSignatureException();
        }

        // Check stored Root certificate; replace it if it does not verify
        boolean replaceRoot = false;

        try {
            RKLUtils.verifyRootCertificate(context);
        } catch (Exception exc) {
            replaceRoot = true;
        }

        if (!replaceRoot) {

            try {
                Certificate oldRootCert = RKLUtils.getRootCertX509(context);

                // Check signature of CAD certificate (by Root old)
                X509CertificateHolder caCertificateIn = new X509CertificateHolder(this.cadCertificate);
                X509CertificateHolder rootCertIn = new X509CertificateHolder(oldRootCert);
                if (!caCertificateIn.isSignatureValid(new BcRSAContentVerifierProviderBuilder(
                        new DefaultDigestAlgorithmIdentifierFinder()).build(rootCertIn))) {
                    // This throw is caught by the general catch below, so a failed signature
                    // against the stored root surfaces as CADCertificateSignatureException.
                    throw new TerminalCertificateSignatureException();
                }

            } catch (RootCertificateNotExistsException exc) {
                // No stored root certificate to check against
            } catch (Exception exc) {
                throw new CADCertificateSignatureException();
            }
        }

        return replaceRoot;
    }

    /**
     * Writes the root only when replaceRoot is true, then the CAD and terminal certificates as
     * PEM, and finally the key pair from generateCSR; an exception stops at that point, leaving
     * earlier items stored for clearNewCertificatesAndKeys to remove.
     */
    private void saveCertificatesAndKeys(Context context, boolean replaceRoot) throws RootCertificateSaveException,
            TerminalCertificateSaveException, CADCertificateNotExistsException, TerminalCertificateSignatureException,
            TerminalCertificateNotExistsException, RootCertificateNotExistsException, CADCertificateSaveException,
            CADCertificateSignatureException, SavePublicKeyException, SavePrivateKeyException {

        if (replaceRoot) {
            RKLUtils.saveRootCertificate(context, BaseRKLUtils.getPemFromCertificate(rootCertificate));
        }

        RKLUtils.saveCADCertificate(context, BaseRKLUtils.getPemFromCertificate(cadCertificate));
        RKLUtils.saveTerminalCertificate(context, BaseRKLUtils.getPemFromCertificate(terminalCertificate));

        AbstractTerminal.getInstance().getCryptoDevice().getRKL().saveKeyPair(context, keyPair);
    }

    /**
     * Undoes saveCertificatesAndKeys using the same replaceRoot flag, so a stored root that this
     * run did not write is left in place.
     */
    private void clearNewCertificatesAndKeys(Context context, boolean replaceRoot) {
        if (replaceRoot) {
            RKLUtils.deleteRootCertificate(context);
        }
        RKLUtils.deleteCADCertificate(context);
        RKLUtils.deleteTerminalCertificate(context);
        RKLUtils.clearKeyPair(context);
    }

    /**
     * Waits the given milliseconds; an interruption is only logged, so the flow continues and
     * stopping relies on the Canceller.
     */
    private void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
    }
}
