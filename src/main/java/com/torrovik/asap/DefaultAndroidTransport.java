/*
 * Moves ASAP bytes as broadcast extras. exchange registers for the reply action, broadcasts the
 * request and blocks until the reply or the timeout; receive registers the server handler for
 * requests, and send broadcasts the reply. Each instance holds at most one receiver and handler
 * thread at a time, because register always stops the previous one first.
 */
package com.torrovik.asap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.torrovik.asap.exception.TimeoutException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * ASAP over Android broadcasts (type INTENT): the client broadcasts each request and waits for
 * the server's reply broadcast; the server replies with the request it answers (setClientData).
 */
public class DefaultAndroidTransport implements ASAPTransport {

    public static final String ACTION_REQUEST = "com.torrovik.asap.ACTION_REQUEST";
    public static final String ACTION_RESPONSE = "com.torrovik.asap.ACTION_RESPONSE";
    public static final String EXTRA_DATA = "DATA";
    public static final String EXTRA_REQUEST = "REQUEST";

    /**
     * One shared client and one shared server instance, so the two sides in one process keep
     * separate receivers.
     */
    private static DefaultAndroidTransport client;
    private static DefaultAndroidTransport server;

    private BroadcastReceiver receiver;
    private Context receiverContext;
    private HandlerThread thread;
    private byte[] clientData;

    public static DefaultAndroidTransport getClient() {
        if (client == null) {
            client = new DefaultAndroidTransport();
        }
        return client;
    }

    public static DefaultAndroidTransport getServer() {
        if (server == null) {
            server = new DefaultAndroidTransport();
        }
        return server;
    }

    @Override
    public Type getType() {
        return Type.INTENT;
    }

    /**
     * The request the next send answers.
     */
    public void setClientData(byte[] data) {
        clientData = data;
    }

    @Override
    public byte[] exchange(Context context, byte[] data, long timeout) throws TimeoutException {
        // A one-element array lets the receiver lambda hand back the reply.
        final byte[][] result = new byte[1][];
        final CountDownLatch waiter = new CountDownLatch(1);
        // Registered before the broadcast so that a quick reply is not missed.
        register(context, ACTION_RESPONSE, intent -> {
            result[0] = intent.getByteArrayExtra(EXTRA_DATA);
            waiter.countDown();
        });
        try {
            context.sendBroadcast(new Intent(ACTION_REQUEST).putExtra(EXTRA_DATA, data));
            // The await result is ignored and only result[0] decides, so a reply without the DATA
            // extra also ends in TimeoutException.
            waiter.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored; with no reply, the method then throws
            // TimeoutException.
            Thread.currentThread().interrupt();
        } finally {
            // Unregisters the reply receiver on every path; on a shared instance this also drops a
            // receiver registered by receive.
            stop();
        }
        if (result[0] == null) {
            throw new TimeoutException();
        }
        return result[0];
    }

    @Override
    public void send(Context context, byte[] data) {
        // The echoed request is whatever setClientData last stored, or null if it was never
        // called.
        context.sendBroadcast(new Intent(ACTION_RESPONSE)
                .putExtra(EXTRA_DATA, data)
                .putExtra(EXTRA_REQUEST, clientData));
    }

    @Override
    public byte[] receive(Context context, OnReceived onReceived) {
        register(context, ACTION_REQUEST, intent -> onReceived.received(intent.getByteArrayExtra(EXTRA_DATA)));
        return null;
    }

    @Override
    public void stop() {
        if (receiver != null) {
            try {
                receiverContext.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
                // already unregistered
            }
            receiver = null;
        }
        if (thread != null) {
            thread.quitSafely();
            thread = null;
        }
    }

    private interface OnIntent {
        void onIntent(Intent intent);
    }

    private void register(Context context, String action, OnIntent onIntent) {
        stop();
        thread = new HandlerThread("asap_intent");
        thread.start();
        receiverContext = context;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                onIntent.onIntent(intent);
            }
        };
        // Broadcasts are handled on this handler thread, not the main thread, so exchange can
        // block its caller even when the caller is the main thread.
        Handler handler = new Handler(thread.getLooper());
        // From Android 13 a runtime receiver can declare whether other apps may reach it; EXPORTED
        // lets the peer app's broadcasts arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, new IntentFilter(action), null, handler, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, new IntentFilter(action), null, handler);
        }
    }
}
