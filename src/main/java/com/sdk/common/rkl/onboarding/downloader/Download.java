/*
 * Declares the single call that fetches a certificate chain as CertificatesData.
 */
package com.sdk.common.rkl.onboarding.downloader;

interface Download {

    /**
     * Заглушка - эмуляция ожидания (1сек.)
     * Загрузка сертификатов
     */
    public CertificatesData start();

}
