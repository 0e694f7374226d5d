/*
 * Callbacks for each onboarding phase (key and CSR generation, certificate download,
 * authentication and final success), each with error variants that PosOnboarding calls from its
 * background thread.
 */
package com.sdk.common.rkl.onboarding;

import com.torrovik.common.ErrorCode;

public interface StatusUpdater {
    void beforeGenerateCSR();
    void keyPairGeneration();
    void keyPairGenerationError();
    void csrGeneration();
    void csrGenerationError();

    void beforeDownloadCertificates();
    void certsReceivedSuccess();
    void certsReceiveError();
    void downloadResponseError(ErrorCode errorCode);
    void downloadLinkError(ErrorCode errorCode);

    void certsAuth();
    void certsAuthSuccess();
    void certsAuthError(ErrorCode errorCode);

    void certsAllSuccess();
}
