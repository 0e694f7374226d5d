/*
 * Performs one transport exchange of a request XML with a fixed timeout and turns the raw reply
 * into a ResponseWrapper, rejecting server versions that ASAPClient.serverSupportVer does not
 * support. Retrying is left to callers: Initializer loops on it, while SetDataExchanger calls it
 * once.
 */
package com.torrovik.asap.client;

import android.content.Context;

import com.torrovik.asap.ASAPTransport;
import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.protocol.IField;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.utils.Versions;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

class ResponseWaiter<T extends IField> {

    private static final String TAG = ResponseWaiter.class.getCanonicalName();
    private final long timeoutIteration;
    private boolean stopped;

    public long getTimeoutIteration() {
        return timeoutIteration;
    }

    ResponseWaiter(long timeoutIteration) {
        this.stopped = false;
        this.timeoutIteration = timeoutIteration;
    }

    ResponseWrapper<T> waitResponse(Context context,
                               String requestXml,
                               ASAPTransport asapTransport) throws ASAPException {
        // The request is encoded as UTF-8, and timeoutIteration is passed straight to the
        // transport as the timeout of this single call.
        byte[] response = asapTransport.exchange(context,
                requestXml.getBytes(StandardCharsets.UTF_8), timeoutIteration);
        return checkResult(response);
    }

    private ResponseWrapper<T> checkResult(byte [] response) throws ASAPException {
        // A null reply yields null rather than an exception; callers turn that into their own
        // null-response error.
        if (response != null) {
            ResponseWrapper<T> responseWrapper = ResponseWrapper.fromResult(response);

            String[] headVersionSplit = responseWrapper.getHead().getVersion().split(":");

            // Only a version with exactly one colon is checked, e.g. "0.2.5:2.1" tests "2.1"; a
            // version with no colon or with several colons is returned unchecked.
            if (headVersionSplit.length == 2) {

                boolean isSupport = Versions.support(ASAPClient.serverSupportVer,
                        headVersionSplit[1]);

                if (!isSupport) {
                    throw new ASAPException(String.format("No support version ASAP server, required: %s presented: %s",
                            Arrays.asList(ASAPClient.serverSupportVer),
                            headVersionSplit.length < 2 ? "none" : headVersionSplit[1]));
                }
            }

            return responseWrapper;
        }
        return null;
    }

    public void stop() {
        this.stopped = true;
    }
}
