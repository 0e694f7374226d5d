/*
 * Sink object that NativeLogger passes each tagged message to.
 */
package com.torrovik.common.logger;

public class NativeLogSink {

    public void logMessage(String tag, String message) {
    }

    native void l(String tag, String message);
}
