/*
 * Fetches the certificate chain from CertificationAuthorityService by sending the CSR in a
 * CACertRequestMessage, then fills CertificatesData from the response's cert. Every failure path
 * reports downloadResponseError with a null code, pauses three seconds and returns an empty
 * CertificatesData.
 */
package com.sdk.common.rkl.onboarding.downloader.services;

import com.sdk.common.rkl.onboarding.Canceller;
import com.sdk.common.rkl.onboarding.downloader.CertificatesData;
import com.sdk.common.rkl.onboarding.downloader.Downloader;
import com.sdk.common.services.aria.CACertRequestMessage;
import com.sdk.common.services.aria.CAResponseMessage;
import com.sdk.common.services.aria.CertificationAuthorityService;

public class RemoteCADownloader extends Downloader {

    public RemoteCADownloader(String CSR, Canceller canceller) {
        super(CSR, canceller);
    }

    @Override
    public CertificatesData load() {
        final CertificatesData certificatesData = new CertificatesData();

        CAResponseMessage certResponse = null;

        final CACertRequestMessage sertRequest = new CACertRequestMessage();
        sertRequest.setCsr(CSR);

        // When cancelled, no request is sent and certResponse stays null, so the check below
        // reports a response error rather than returning quietly.
        if (!getCanceller().cancelled()) {
            try {
                certResponse = CertificationAuthorityService.INSTANCE.getCert(sertRequest);
            } catch (Exception e) {
                getStatusUpdater().downloadResponseError(null);
                sleep(3000);
                return certificatesData;
            }
        }

        // A missing response, an unsuccessful flag and a missing cert all count as the same
        // response error.
        if (certResponse == null || !certResponse.isSuccess() || certResponse.getCert() == null) {
            getStatusUpdater().downloadResponseError(null);
            sleep(3000);
        } else {
            // The response's plain certificate becomes the terminal one. None of the three values
            // is checked here, so empty ones are left for notEmptyChain to catch.
            certificatesData.setTerminalCertificate(certResponse.getCert().getCertificate());
            certificatesData.setCadCertificate(certResponse.getCert().getCadCertificate());
            certificatesData.setRootCertificate(certResponse.getCert().getRootCertificate());
        }


        return certificatesData;
    }
}
