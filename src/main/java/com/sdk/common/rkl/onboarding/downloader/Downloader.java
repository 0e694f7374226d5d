/*
 * Base for certificate downloaders: start sends the beforeDownloadCertificates notification, waits
 * one second, then hands off to the subclass's load, which does the real fetch. Subclasses share
 * the CSR text, a Canceller they must poll themselves, and a StatusUpdater that falls back to a
 * do-nothing instance when none was set, so notifications can always be sent without null checks.
 */
package com.sdk.common.rkl.onboarding.downloader;

import com.torrovik.common.ErrorCode;
import com.sdk.common.rkl.onboarding.Canceller;
import com.sdk.common.rkl.onboarding.StatusUpdater;

public abstract class Downloader implements Download {

    private final Canceller canceller;
    private StatusUpdater statusUpdater;
    /**
     * Sent by subclasses as the request payload. It is stored as given, with no check for null.
     */
    protected final String CSR;

    public Downloader(String CSR, Canceller canceller) {
        this.CSR = CSR;
        this.canceller = canceller;
    }

    /**
     * Optional. It may be called before start, and a later call replaces the current updater,
     * including the no-op fallback.
     */
    public void setStatusUpdater(StatusUpdater statusUpdater) {
        this.statusUpdater = statusUpdater;
    }

    /**
     * Final, so every downloader runs the same notify, wait, load order. The one-second pause is
     * fixed and does not check the canceller.
     */
    @Override
    public final CertificatesData start() {
        getStatusUpdater().beforeDownloadCertificates();
        sleep(1000);
        return load();
    }

    /**
     * Any exception from the wait, including interruption, is discarded, and the method returns
     * normally.
     */
    protected final void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {
        }
    }

    /**
     * Lazily installs a StatusUpdater whose methods all do nothing, so subclasses can report
     * progress whether or not setStatusUpdater was called. The fallback is then kept and reused.
     */
    protected final StatusUpdater getStatusUpdater() {
        if (statusUpdater == null) {
            statusUpdater = new StatusUpdater() {
                @Override
                public void beforeGenerateCSR() {
                }

                @Override
                public void csrGeneration() {
                }

                @Override
                public void csrGenerationError() {
                }

                @Override
                public void certsAuth() {
                }

                @Override
                public void certsAuthSuccess() {
                }

                @Override
                public void certsAuthError(ErrorCode errorCode) {
                }

                @Override
                public void beforeDownloadCertificates() {
                }

                @Override
                public void certsReceivedSuccess() {
                }

                @Override
                public void certsReceiveError() {
                }

                @Override
                public void certsAllSuccess() {
                }

                @Override
                public void keyPairGeneration() {
                }

                @Override
                public void keyPairGenerationError() {
                }

                @Override
                public void downloadLinkError(ErrorCode errorCode) {
                }

                @Override
                public void downloadResponseError(ErrorCode errorCode) {
                }
            };
        }

        return statusUpdater;
    }

    protected final Canceller getCanceller() {
        return canceller;
    }

    /**
     * Does the actual fetch after the wait in start. It returns whatever data it gathered, which
     * may be incomplete.
     */
    protected abstract CertificatesData load();
}
