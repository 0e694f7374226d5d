/*
 * Connects two in-process endpoints with no device in between: exchange on the shared PointOne
 * hands the request straight to the shared PointTwo, and PointTwo's registered receive callback
 * handles it on the caller's thread. The callback answers by calling send on PointTwo, and that
 * stored response becomes the return value of exchange.
 */
package com.torrovik.asap;

import android.content.Context;

import com.torrovik.asap.exception.TimeoutException;

public class TwoPointTransport {
    protected static final PointOne pointOne = new PointOne();
    protected static final PointTwo pointTwo = new PointTwo();

    public static PointOne getPointOne() {
        return pointOne;
    }

    public static PointTwo getPointTwo() {
        return pointTwo;
    }

    /**
     * Base for both points; any operation a point does not override does nothing and returns null
     * where it has a result.
     */
    abstract static class Transport implements ASAPTransport {
        @Override
        public Type getType() {
            return Type.TWO_POINT;
        }

        @Override
        public byte[] exchange(Context context, byte[] data, long timeout) throws TimeoutException { return null; }

        @Override
        public void send(Context context, byte[] data) { }

        @Override
        public byte[] receive(Context context, OnReceived handleRequest) { return null; }

        @Override
        public void stop() { }
    }

    static class PointOne extends Transport {
        @Override
        public byte[] exchange(Context context, byte[] data, long timeout) {
            // Runs on the caller's thread and blocks until PointTwo answers or gives up.
            return TwoPointTransport.getPointTwo().handleRequest(data, timeout);
        }
    }

    static class PointTwo extends Transport {
        private byte[] response = null;
        private OnReceived requestHandler;

        @Override
        public void send(Context context, byte[] data) {
            response = data;
        }

        @Override
        public byte[] receive(Context context, OnReceived handleRequest) {
            requestHandler = handleRequest;
            return null;
        }

        public byte[] handleRequest(byte[] data, long timeout) {
            // Cleared first so a response left over from an earlier request is not returned.
            response = null;

            long timeoutInterval = 50;
            // Polls every 50 ms, up to timeout / 50 times, for a handler set by receive; timeout
            // 1000 gives 20 polls, while a timeout under 50 gives none and returns null. A
            // response comes back only if the handler calls send before received returns.
            for (int i = 0; i < (int) (timeout / timeoutInterval); i++) {
                if (TwoPointTransport.getPointTwo().requestHandler != null) {
                    TwoPointTransport.getPointTwo().requestHandler.received(data);
                    return response;
                } else {
                    try {
                        Thread.sleep(timeoutInterval);
                    } catch (InterruptedException  e) { /*continue*/ }
                }
            }

            return response;
        }
    }
}
