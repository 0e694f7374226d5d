/*
 * Reports the start, the finish or the failure of one print job, with an error code and a detail
 * text on failure.
 */
package com.tormerix.aidl;

/**
 * Progress of a print job.
 */
public interface OnPrinterListener {
    void onStart();

    void onFinish();

    void onError(int errorCode, String detail);
}
