/*
 * Checked exception thrown by DownloaderFactory.create for a source kind that has no downloader.
 */
package com.sdk.common.rkl.onboarding.downloader.exceptions;

public class ServiceNotSupportedException extends Exception {

    public ServiceNotSupportedException() {
    }
}
