/*
 * Fetches the certificate chain through CADLogic.requestCerts with the CSR and copies the returned
 * list into a CertificatesData by position. Serial and CAD framing failures are not thrown out.
 * Instead they are reported to the StatusUpdater as response or link errors, followed by a
 * three-second pause, and a partly or wholly empty CertificatesData is returned.
 */
package com.sdk.common.rkl.onboarding.downloader.services;

import com.torrovik.cardterminal.hal.exception.serial.SerialDataReadException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataWriteException;
import com.torrovik.cardterminal.hal.exception.serial.SerialHardwareException;
import com.torrovik.cardterminal.hal.exception.serial.SerialInvalidParamsException;
import com.torrovik.cardterminal.hal.exception.serial.SerialNotOpenedException;
import com.torrovik.cardterminal.hal.exception.serial.SerialOpenException;
import com.torrovik.cardterminal.hal.exception.serial.SerialTimeoutException;
import com.sdk.common.rkl.CADLogic;
import com.sdk.common.rkl.exception.CADFrameException;
import com.sdk.common.rkl.exception.CADMissedACKException;
import com.sdk.common.rkl.exception.CADMissedSTXException;
import com.sdk.common.rkl.onboarding.Canceller;
import com.sdk.common.rkl.onboarding.downloader.CertificatesData;
import com.sdk.common.rkl.onboarding.downloader.Downloader;

import java.util.List;

public class CADDownloader extends Downloader {


    public CADDownloader(String CSR, Canceller canceller) {
        super(CSR, canceller);
    }

    @Override
    public CertificatesData load() {
        final CertificatesData certificatesData = new CertificatesData();

        // When reached through start, this notification has already been sent and a second already
        // waited, so the listener hears it twice and the request starts after two seconds in
        // total.
        getStatusUpdater().beforeDownloadCertificates();
        sleep(1000);
        CADLogic logic = new CADLogic(null);
        try {
            // The canceller is checked once, before the request. If it is set, nothing is
            // requested and empty data is returned; cancellation during the request is not
            // observed here.
            if (!getCanceller().cancelled()) {
                final List<String> certs = logic.requestCerts(CSR);
                // Index 0 goes to terminal, 1 to CAD and 2 to root. For example, a two-entry list
                // leaves root null and entries past index 2 are ignored, so only notEmptyChain
                // shows whether the chain is whole.
                for (int i = 0; i < certs.size(); i++) {

                    switch (i) {
                        case CertificatesData.TERM_CERT_INDEX:
                            certificatesData.setTerminalCertificate(certs.get(i));
                            break;
                        case CertificatesData.CAD_CERT_INDEX:
                            certificatesData.setCadCertificate(certs.get(i));
                            break;
                        case CertificatesData.ROOT_CERT_INDEX:
                            certificatesData.setRootCertificate(certs.get(i));
                            break;

                    }

                }
            }

        } catch (SerialTimeoutException | SerialDataWriteException | SerialDataReadException
                | CADMissedSTXException | CADFrameException | CADMissedACKException e) {
            // Timeout, read, write, STX, frame and ACK problems count as a bad response. The
            // exception's own error code is passed on, then the method waits three seconds before
            // returning.
            getStatusUpdater().downloadResponseError(e.getErrorCode());
            sleep(3000);
        } catch (SerialHardwareException | SerialOpenException | SerialInvalidParamsException
                | SerialNotOpenedException e) {
            // Hardware, open, parameter and not-opened errors count as a link failure and are
            // reported through downloadLinkError with the exception's code.
            getStatusUpdater().downloadLinkError(e.getErrorCode());
            sleep(3000);
        }

        return certificatesData;
    }
}
