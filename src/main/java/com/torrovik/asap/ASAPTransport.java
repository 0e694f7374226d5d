/*
 * Abstracts how ASAP bytes move: the client side blocks in exchange until a reply arrives or the
 * timeout ends, while the server side registers a handler with receive and replies with send; stop
 * releases whatever the transport holds.
 */
package com.torrovik.asap;

import android.content.Context;

import com.torrovik.asap.exception.TimeoutException;

/**
 * Carries ASAP messages between client and server. A client calls exchange; a server registers
 * its handler with receive and answers each request with send.
 */
public interface ASAPTransport {

    enum Type {TCP, USB, TWO_POINT, INTENT}

    /**
     * Handler of a request received by a server transport.
     */
    interface OnReceived {
        void received(byte[] data);
    }

    Type getType();

    /**
     * Sends data and waits up to timeout ms for the reply.
     */
    byte[] exchange(Context context, byte[] data, long timeout) throws TimeoutException;

    void send(Context context, byte[] data);

    byte[] receive(Context context, OnReceived onReceived);

    void stop();
}
