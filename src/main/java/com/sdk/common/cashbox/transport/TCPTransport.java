/*
 * Serves cashbox requests over TCP. run opens a server socket on the configured port and handles
 * accepted connections one after another on its own thread, each through SocketHandler. The
 * handler reads NUL-terminated UTF-8 requests and passes each non-empty one to the cashbox
 * handler. The returned bytes are written back on the same socket from a small worker pool. stop
 * closes the shared server socket, which makes the blocked accept throw a SocketException, so run
 * logs it and returns.
 */
package com.sdk.common.cashbox.transport;

import android.util.Log;

import com.torrovik.utils.logger.Logger;
import com.sdk.common.CashboxSettings;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class TCPTransport extends AbstractTransport<String, byte[]> {

    /**
     * Size of each connection's worker pool, so at most two requests from one client are processed
     * at the same time.
     */
    private final int MAX_THREADS_TO_SOCKET = 2;

    /**
     * Static, like port below, so every instance shares it; stop on any instance closes the server
     * most recently opened by run.
     */
    private static ServerSocket server;

    private final String TAG = TCPTransport.class.getName();
    public static int port;

    public TCPTransport(CashboxSettings.EthernetSettings settings) {
        // The port setting is parsed as hexadecimal: "1F90" gives port 8080, and a non-hex string
        // throws NumberFormatException here.
        port = Integer.parseInt(settings.getTcpIpPort(), 16);
    }

    class SocketHandler implements Runnable {

        private DataInputStream in;
        private DataOutputStream out;
        private Socket socket;
        private ThreadPoolExecutor executor;

        public SocketHandler(Socket socket) {
            try {
                this.socket = socket;
                this.in = new DataInputStream(socket.getInputStream());
                this.out = new DataOutputStream(socket.getOutputStream());
                // Each connection gets its own pool. It is created last, so if opening either
                // stream fails the executor stays null, which is why run's finally checks it
                // before shutdown.
                executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(MAX_THREADS_TO_SOCKET);
            } catch (IOException e) {
                Logger.instance().e(TAG, Log.getStackTraceString(e));
            }
        }

        @Override
        public void run() {
            try {
                // Each pass assembles and dispatches one request; the loop ends once the socket
                // has been closed.
                while (!socket.isClosed()) {
                    byte[] chunk;
                    ByteArrayOutputStream received = new ByteArrayOutputStream();
                    // A request may span several reads; reading continues while the last byte
                    // received is non-zero, so a chunk ending in a zero byte ends the request.
                    int read;
                    do {
                        chunk = new byte[1024];
                        // End of stream closes the socket and leaves the inner loop. Bytes already
                        // gathered are still decoded and dispatched below, and the outer loop then
                        // exits on its closed check.
                        if ((read = in.read(chunk)) == -1) {
                            this.socket.close();
                            break;
                        }
                        received.write(chunk, 0, read);
                    } while (chunk[read - 1] != 0);

                    // The bytes are decoded once, so a multibyte character split across reads
                    // stays whole.
                    String result = new String(received.toByteArray(), StandardCharsets.UTF_8).trim();

                    // trim already drops trailing NUL terminators, since it removes chars up to
                    // U+0020. An inner NUL cuts the string, so "A\0B\0" arriving in one read
                    // becomes "A" and the rest is dropped.
                    int nulIndex = result.indexOf(0);
                    if (nulIndex != -1) {
                        result = result.substring(0, nulIndex);
                    }

                    String finalRequestData = result;
                    // Blank requests, such as a lone terminator byte, get no response.
                    if (result.length() == 0)
                        continue;
                    // The response is produced on a pool thread, so reading goes on without
                    // waiting, and with two workers two requests can be in flight at once.
                    executor.execute(() -> {
                        byte[] responseData = getCashboxHandler().requestHandler(finalRequestData);
                        // A null response sends nothing back.
                        if (responseData != null) {
                            try {
                                out.write(responseData, 0, responseData.length);
                            } catch (IOException e) {
                                Logger.instance().e(TAG, Log.getStackTraceString(e));
                            }
                        }
                    });
                }
            } catch (IOException e) {
                Logger.instance().e(TAG, Log.getStackTraceString(e));
            } finally {
                // shutdown lets already queued requests finish but takes no new ones.
                if (executor != null)
                    executor.shutdown();
            }
        }
    }

    @Override
    public void run() {
        try {
            server = new ServerSocket(port);
            while (!server.isClosed()) {
                // run() is called directly, not on a new thread, so the next client is accepted
                // only after this connection closes.
                new SocketHandler(server.accept()).run();
            }
        } catch (IOException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    public void stop() {
        try {
            // If stop is called before run has opened a server, it does nothing.
            if (server != null)
                server.close();
        } catch (IOException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
    }

}
