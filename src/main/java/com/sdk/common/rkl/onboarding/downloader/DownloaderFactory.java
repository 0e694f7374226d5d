/*
 * Picks a Downloader implementation by source kind and passes the CSR and canceller through
 * unchanged.
 */
package com.sdk.common.rkl.onboarding.downloader;

import com.sdk.common.rkl.onboarding.Canceller;
import com.sdk.common.rkl.onboarding.downloader.exceptions.ServiceNotSupportedException;
import com.sdk.common.rkl.onboarding.downloader.services.CADDownloader;
import com.sdk.common.rkl.onboarding.downloader.services.RemoteCADownloader;

public abstract class DownloaderFactory {

    public enum From {
        CAD, REMOTE_CA, TAP2PHONE
    }

    /**
     * CAD gives a CADDownloader and REMOTE_CA a RemoteCADownloader. TAP2PHONE has no case, so it
     * reaches default and throws ServiceNotSupportedException, and a null from fails with
     * NullPointerException in the switch.
     */
    public static Downloader create(From from, String CSR, Canceller canceller) throws ServiceNotSupportedException {

        switch (from) {
            case CAD:
                return new CADDownloader(CSR, canceller);
            case REMOTE_CA:
                return new RemoteCADownloader(CSR, canceller);
            default:
                throw new ServiceNotSupportedException();
        }
    }
}
