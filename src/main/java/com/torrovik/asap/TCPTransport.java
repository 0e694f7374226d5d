/*
 * Provides ASAPTransport implementations that carry messages over raw TCP sockets with a minimal
 * HTTP framing. The client connects per exchange, starts a reader thread, writes a POST header,
 * the body and a trailing zero byte, then waits on a latch for the reply before closing the
 * socket. The server accepts connections on a background thread and runs a handler thread per
 * connection. Each handler reads a request, passes it to the OnReceived callback, then polls for a
 * reply supplied through send. Both sides use ReceiveDataSocket.receiveData, which ends a message
 * at the Content-Length of an HTTP header or, without one, at a zero byte.
 */
package com.torrovik.asap;

import android.content.Context;

import com.torrovik.asap.exception.TimeoutException;
import com.torrovik.asap.utils.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * ASAP传输：TCP
 * <ul>
 * <li>创建客户机传输 {@link #getClient(String, int port)}
 * <li>创建服务器传输 {@link #getServer(int port)}
 */
public class TCPTransport {

    /**
     * 创建客户机的传输
     *
     * @param address 主机地址
     * @param port    端口
     * @return 客户机传输接口实现
     */
    public static ASAPTransport getClient(String address, int port) {
        // A new client object per call; no socket is opened until send or exchange runs.
        return new TCPTransportClient(address, port);
    }

    /**
     * 创建服务器传输
     *
     * @param port 端口
     * @return 服务器传输接口实现
     */
    public static ASAPTransport getServer(int port) {
        // Nothing is bound to the port until receive is called.
        return new TCPTransportServer(port);
    }

    /**
     * 服务器接口实现, 使用 Http 协议通信;
     */
    static class TCPTransportServer implements ASAPTransport {

        private final String TAG = TCPTransportServer.class.getName();
        // 本机端口
        private int port;
        // 服务器异步接收线程对象
        private ServerSocketRunnable serverSocketRunnable;
        /**
         * Created by receive and interrupted by stop; stop touches it only when
         * serverSocketRunnable is non-null, which receive sets first.
         */
        Thread threadServerSocket = null;

        public TCPTransportServer(int port) {
            this.port = port;
        }

        /**
         * 返回 TCP 协议类型
         *
         * @return ASAPTransport.Type.TCP
         */
        @Override
        public Type getType() {
            return Type.TCP;
        }

        @Override
        public void send(Context context, byte[] data) {
            // The reply goes to every handler accepted so far, not only the one that produced the
            // latest request; a send before receive is dropped.
            if (serverSocketRunnable != null) {
                serverSocketRunnable.sendData(data);
            }
        }

        @Override
        public byte[] receive(Context context, OnReceived onReceived) {
            // The accept loop runs on its own thread and requests arrive through onReceived, so
            // this returns null at once.
            serverSocketRunnable = new ServerSocketRunnable(context, onReceived, port);
            threadServerSocket = new Thread(serverSocketRunnable);
            threadServerSocket.start();
            return null;
        }

        @Override
        public byte[] exchange(final Context context, final byte[] data, long timeout) throws TimeoutException {
            // The server only answers requests and never starts an exchange, so this returns null.
            return null;
        }

        @Override
        public void stop() {
            // Closing the ServerSocket makes the blocked accept throw, and the run loop then exits
            // because isClosed is true; the interrupt affects only a thread in an interruptible
            // wait.
            if (serverSocketRunnable != null) {
                serverSocketRunnable.stop();
                threadServerSocket.interrupt();
            }
        }

        /**
         * 异步Sockets服务器
         * 处理多个客户单请求
         */
        class ServerSocketRunnable implements Runnable {

            private Context context;
            private ServerSocket serverSocket;
            OnReceived onReceived;
            /**
             * One entry is added per accepted connection and none is removed when a connection
             * ends, so sendData and stop also visit finished handlers.
             */
            private ArrayList<TCPTransportServer.SocketHandler> clientConnections = new ArrayList<TCPTransportServer.SocketHandler>(0);

            public ServerSocketRunnable(Context context, OnReceived onReceived, int port) {
                this.context = context;
                this.onReceived = onReceived;
                try {
                    // If binding fails the field stays null: the error is only logged and run
                    // exits immediately.
                    serverSocket = new ServerSocket(port);
                } catch (IOException e) {
                    Log.e(context, TAG, android.util.Log.getStackTraceString(e));
                }
            }

            @Override
            public void run() {
                // accept blocks until a client connects; the loop ends only once stop has closed
                // the server socket.
                while (serverSocket != null && !serverSocket.isClosed()) {
                    try {
                        // Each connection is served on its own thread, so one client waiting for a
                        // reply does not block accept.
                        TCPTransportServer.SocketHandler socketHandler = new TCPTransportServer.SocketHandler(context, onReceived, serverSocket.accept());
                        new Thread(socketHandler).start();
                        clientConnections.add(socketHandler);
                    } catch (IOException e) {
                        // After stop, accept throws once more here; the error is logged and the
                        // loop condition then ends the thread.
                        Log.e(context, TAG, android.util.Log.getStackTraceString(e));
                    }
                }
            }

            public void stop() {
                try {
                    if (serverSocket != null) {
                        serverSocket.close();
                    }

                    // Closing each client socket makes that handler's blocked read throw, which
                    // ends its loop.
                    for (TCPTransportServer.SocketHandler socketHandler : clientConnections) {
                        socketHandler.stop();
                    }

                } catch (IOException e) {
                    Log.e(context, TAG, android.util.Log.getStackTraceString(e));
                }
            }

            /**
             * The same array is set on every handler. A handler not waiting for a reply discards
             * it when its next request arrives, because run clears sendData before the callback.
             */
            public void sendData(byte[] data) {
                for (TCPTransportServer.SocketHandler socketHandler : clientConnections) {
                    socketHandler.setSendData(data);
                }
            }
        }

        /**
         * 客户机连接处理函数，处理完整的消息题
         */
        class SocketHandler implements Runnable {

            Socket socket;
            private Context context;
            private DataInputStream in;
            private DataOutputStream out;
            OnReceived onReceived;
            // 发送的数据
            private volatile byte[] sendData;

            /**
             * If getting the streams fails they stay null; receiveData then returns null and run
             * closes the socket.
             */
            public SocketHandler(Context context, OnReceived onReceived, Socket socket) {
                this.context = context;
                this.socket = socket;
                this.onReceived = onReceived;
                try {
                    in = new DataInputStream(socket.getInputStream());
                    out = new DataOutputStream(socket.getOutputStream());
                } catch (IOException e) {
                    Log.e(context, TAG, android.util.Log.getStackTraceString(e));
                }
            }

            @Override
            public void run() {
                while (!socket.isClosed()) {
                    try {
                        // Reads one whole message; the marker "POST / HTTP" detects an HTTP
                        // request so the body can be cut by Content-Length.
                        ReceiveDataSocket receiveData = ReceiveDataSocket.receiveData(context, TAG, socket, in, "POST / HTTP");
                        // null means end of stream or no input stream, i.e. the peer is gone.
                        if (receiveData == null) {
                            Log.e(context, TAG, "connection is down");
                            socket.close();
                            break;
                        }
                        // Empty bodies, such as a message that is only a zero byte, are skipped
                        // with no reply.
                        if (receiveData.data.length() == 0) {
                            continue;
                        }
                        // Cleared before the callback so that only a reply set during or after
                        // onReceived is written, and a stale one from an earlier send is dropped.
                        sendData = null;

                        if (onReceived != null) {
                            // The callback gets the decoded body re-encoded as UTF-8; malformed
                            // input bytes were replaced during decoding, so these bytes can differ
                            // from what was sent.
                            onReceived.received(receiveData.data.getBytes(StandardCharsets.UTF_8));
                        }
                        // 等待发送消息, 超过 2 分钟,则超时
                        for (int index = 0; sendData == null && index < 2400; index++) {
                            // Polls every 50 ms up to 2400 times, i.e. 2400 × 50 ms = 120 s; an
                            // interrupt is only logged and polling continues.
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                Log.e(context, TAG, android.util.Log.getStackTraceString(e));
                            }
                        }
                        // On timeout nothing is written and the connection stays open for the next
                        // request.
                        if (sendData != null) {
                            // A header is added only when the request carried a Content-Length;
                            // zero-terminated raw requests get the bare payload.
                            if (receiveData.isHTTP) {
                                String headerHttpResponse = getHttpHeaderResponse(sendData);
                                Log.v(context, TAG, "OUT >>>" + headerHttpResponse);
                                out.write(headerHttpResponse.getBytes(StandardCharsets.UTF_8));
                            }
                            Log.v(context, TAG, "OUT >>>" + new String(sendData, StandardCharsets.UTF_8));
                            out.write(sendData);
                            // Reset so the same reply is not written again after a later request.
                            sendData = null;
                        }
                    } catch (IOException e) {
                        Log.e(context, TAG, android.util.Log.getStackTraceString(e));
                        // Any IO failure closes this socket and ends the handler thread; the
                        // handler stays in clientConnections.
                        stop();
                        break;
                    }
                }
            }

            public void setSendData(byte[] data) {
                sendData = data;
            }

            public void stop() {
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException e) {
                    Log.e(context, TAG, android.util.Log.getStackTraceString(e));
                }
            }
        }

    }

    /**
     * 客户端接口实现
     */
    static class TCPTransportClient implements ASAPTransport {

        private final String TAG = TCPTransportClient.class.getName();

        // 服务器地址
        private String address;
        // 服务器端口号
        private int port;
        // 接收数据缓存
        private volatile byte[] result;
        // 数据接收等待同步对象
        private CountDownLatch waiter;
        // 本机Socket
        private Socket socket;
        private DataInputStream in;
        private DataOutputStream out;

        /**
         * 构造函数
         *
         * @param address 服务器地址
         * @param port    服务器端口
         */
        public TCPTransportClient(String address, int port) {
            this.address = address;
            this.port = port;
        }

        /**
         * 返回TCP 协议类型
         *
         * @return ASAPTransport.Type.TCP
         */
        @Override
        public Type getType() {
            return Type.TCP;
        }

        @Override
        public void send(Context context, byte[] data) {
            // connect reuses an open socket or opens a new one; if connecting fails the error is
            // only logged, and this send is abandoned or fails on write.
            connect(context);
            if (out == null) {
                Log.e(context, TAG, "connection is down");
                return;
            }
            try {
                // The header's Content-Length counts only the data bytes. The zero byte written
                // after the body lies beyond it, so an HTTP reader stops before the zero byte,
                // while a raw reader uses it as the terminator.
                String headerHttpRequest = getHttpHeaderRequest(address, port, data);
                Log.v(context, TAG, "OUT >>>" + headerHttpRequest);
                out.write(headerHttpRequest.getBytes(StandardCharsets.UTF_8));

                Log.v(context, TAG, "OUT >>>" + new String(data, StandardCharsets.UTF_8));
                out.write(data);
                out.write(0);
                out.flush();
            } catch (IOException e) {
                // Write errors are only logged at info level; exchange then waits out its full
                // timeout.
                Log.i(context, TAG, e.getMessage());
            }
        }

        @Override
        public byte[] receive(Context context, OnReceived onReceived) {
            // The client reads only inside exchange, so a standalone receive returns null.
            return null;
        }

        private void connect(Context context) {
            try {
                // A socket is reused only while connected and open; exchange closes it through
                // disconnect, so each exchange opens a fresh connection.
                if (socket == null || !socket.isConnected() || socket.isClosed()) {
                    socket = new Socket();
                    // connect is called without a timeout, so an unreachable host blocks exchange
                    // before its own reply timeout starts.
                    socket.connect(new InetSocketAddress(address, port));
                    in = new DataInputStream(socket.getInputStream());
                    out = new DataOutputStream(socket.getOutputStream());
                }
            } catch (IOException e) {
                Log.e(context, TAG, e.getMessage());
            }

        }

        private void disconnect(Context context) {
            try {
                if (socket != null && socket.isConnected() && !socket.isClosed()) {
                    socket.close();
                }
            } catch (IOException e) {
                Log.e(context, TAG, e.getMessage());
            }
        }

        /**
         * 发送接收,等待消息
         *
         * @param context 上下文
         * @param data    PRE. （包）
         * @param timeout 超时（毫秒）
         * @return 应答消息(包)
         * @throws TimeoutException 超时
         */
        @Override
        public synchronized byte[] exchange(final Context context, final byte[] data, long timeout) throws TimeoutException {
            // 创建并连接Socket
            connect(context);
            // 清空接收数据缓存
            result = null;
            // 初始化接收等待同步对象
            waiter = new CountDownLatch(1);
            // The reader thread starts before the request is written, so it is already blocked on
            // the stream when the reply comes; result and waiter were reset just above for this
            // exchange.
            startReceive(context);
            // 发送数据
            send( context, data );
            // 等待消息
            boolean timeoutCheck = waitReply(timeout);
            // 关闭
            disconnect(context);
            // Timed out with no reply gives TimeoutException. If the latch fired, or the wait
            // ended early through an interrupt, the current result is returned, which may be null.
            if (timeoutCheck && result == null) {
                throw new TimeoutException();
            }
            return result;
        }

        /**
         * 等待接收消息
         *
         * @param timeout 超时毫秒
         * @return true 超时
         */
        private boolean waitReply(long timeout) {
            // Elapsed time is measured instead of using await's boolean, so a wait that reaches
            // the deadline counts as a timeout; the result check in exchange then decides.
            long startTime = System.currentTimeMillis();
            try {
                waiter.await(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ie) {
                // The interrupt flag is restored and the method returns early, usually reporting
                // no timeout.
                Thread.currentThread().interrupt();
            }

            return System.currentTimeMillis() - startTime >= timeout;
        }

        /**
         * 开启消息(包)接听线程
         */
        private void startReceive(final Context context) {
            // Reads exactly one message. If disconnect closes the socket while the read is still
            // blocked, the read throws, which is logged and ends the thread.
            Thread receiveThread = new Thread() {
                @Override
                public void run() {
                    try {
                        // The marker "HTTP/" matches the reply's status line, so the body is cut
                        // by its Content-Length.
                        ReceiveDataSocket receiveData = ReceiveDataSocket.receiveData(context, TAG, socket, in, "HTTP/");
                        if (receiveData == null) {
                            Log.e(context, TAG, "connection is down");
                            return;
                        }

                        // result is written before countDown, so the waiting thread sees it once
                        // await returns; volatile also covers a reply landing just after a
                        // timeout.
                        result = receiveData.data.getBytes(StandardCharsets.UTF_8);
                        waiter.countDown();
                    } catch (IOException e) {
                        Log.e(context, TAG, e.getMessage());
                    }
                }
            };
            receiveThread.start();
        }


        /**
         * Nothing to release here, because each exchange closes its own socket.
         */
        @Override
        public void stop() {

        }

    }



    /**
     * 返回来自发送方的消息
     */
    private static class ReceiveDataSocket {
        /**
         * Message body, already cut to Content-Length or at the first zero char.
         */
        String data;
        /**
         * True when a Content-Length header was parsed, not merely when the marker matched.
         */
        boolean isHTTP;

        public ReceiveDataSocket(String data, boolean isHTTP) {
            this.data = data;
            this.isHTTP = isHTTP;
        }

        /*接收消息*/
        private static ReceiveDataSocket receiveData(Context context, String TAG, Socket socket, DataInputStream in, String marker) throws IOException {
            // Collects decoded text across reads. For HTTP it is reset to just the body once the
            // header is parsed.
            StringBuilder stringBuilder = new StringBuilder();
            // REPLACE substitutes a replacement char for invalid bytes instead of throwing, so
            // decoding never stops on bad input.
            CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE);
            // Holds undecoded bytes between reads; the 4 extra bytes leave room for an incomplete
            // UTF-8 sequence of up to three bytes plus a full 1024-byte read.
            ByteBuffer pending = ByteBuffer.allocate(1024 + 4);
            int size = 0;
            // Stays -1 until a Content-Length is parsed; after that it is the byte count the body
            // must reach.
            int length = -1;
            while (!socket.isClosed()) {

                if (in == null) {
                    return null;
                }

                byte[] buffer = new byte[1024];
                int receive = in.read(buffer);
                // End of stream before a complete message yields null, and any partial data is
                // discarded.
                if (receive == -1) {
                    return null;
                }
                // size counts raw bytes. Once the header is removed it is reduced by the header's
                // char count, which equals its byte count for an ASCII header, so from then on it
                // tracks body bytes.
                size += receive;

                pending.put(buffer, 0, receive);
                pending.flip();
                CharBuffer chars = CharBuffer.allocate(pending.remaining());
                // endOfInput false keeps an incomplete trailing multibyte sequence in pending
                // instead of replacing it; compact moves it to the front for the next read.
                decoder.decode(pending, chars, false);
                chars.flip();
                stringBuilder.append(chars);
                pending.compact();
                if (length == -1) {
                    // Only the last byte of this read is checked, so a zero terminator counts only
                    // when it ends a read chunk.
                    int end = buffer[receive - 1];
                    // Once the marker is in the text so far, Content-Length is looked up; without
                    // it, length stays -1 and later reads retry the search.
                    if (stringBuilder.indexOf(marker) != -1) {
                        Log.d(context, TAG, "Request is http");
                        String resultRequest = stringBuilder.toString();
                        int resultSize = resultRequest.length();
                        length = getLengthBody(resultRequest);
                        if (length != -1) {
                            resultRequest = removeHttpHeader(resultRequest);
                            // delta is the header length in chars. Example: a 90-char header and
                            // 10 body bytes in one read give size 100 − 90 = 10, which meets
                            // Content-Length 10 and ends the loop.
                            int delta = resultSize - resultRequest.length();

                            stringBuilder = new StringBuilder();
                            stringBuilder.append(resultRequest);
                            size -= delta;
                            Log.d(context, TAG, "Length = " + String.valueOf(length));
                            if (size >= length) {
                                break;
                            }
                        }

                    } else if (end == 0) {
                        break;
                    }
                } else {
                    // Header already parsed: keep reading until the body byte count reaches
                    // Content-Length.
                    if (size >= length) {
                        break;
                    }
                }
            }

            return new ReceiveDataSocket(getFinalReceiveData(stringBuilder.toString(), length), length != -1);
        }
    }

    // 取得Content-Length
    private static int getLengthBody(String data) {
        // Content-Length:
        int length = -1;
        // Matches this exact case and single space; a header written differently is not found, and
        // the message is then treated as non-HTTP.
        String marker = "Content-Length: ";
        int start = data.indexOf(marker);
        if (start != -1) {

            // The value runs to the line end or the end of the text; a trailing carriage return is
            // dropped before parsing.
            int end = data.indexOf("\n", start);
            if (end == -1) {
                end = data.length();
            }
            start += marker.length();
            String subData = data.substring(start, end);
            if (subData.charAt(subData.length() - 1) == '\r') {
                subData = subData.substring(0, subData.length() - 1);
            }
            // Integer.valueOf throws NumberFormatException on a non-numeric value, such as one
            // with trailing spaces, and that runtime exception escapes receiveData.
            length = Integer.valueOf(subData);
        }
        return length;
    }

    // 除掉HTTP Header
    private static String removeHttpHeader(String data) {
        // Returns the text after the first blank line, e.g. "H: 1\r\n\r\nbody" gives "body";
        // without a blank line the result is empty.
        String endHeader = "\r\n\r\n";
        int marker = data.indexOf(endHeader);
        if (marker != -1) {
            marker += endHeader.length();
            return data.substring(marker);
        }
        return "";
    }

    private static String getHttpHeaderResponse(byte[] data) {

        // The last line ends with CRLF CRLF, the separator that removeHttpHeader searches for;
        // Content-Length is the byte length of data.
        String header = String.format("HTTP/1.1 200 OK\n" +
                "Access-Control-Allow-Origin: *\n" +
                "Access-Control-Allow-Methods: POST, GET, OPTIONS, DELETE, PUT\n" +
                "Access-Control-Allow-Headers: Access-Control-Allow-Headers, Origin,Accept, X-Requested-With, Content-Type, Access-Control-Request-Method, Access-Control-Request-Headers\n" +
                "Server: MyWebServer\n" +
                "Connection: keep-alive\n" +
                "Content-Type: text/xml; charset=utf-8\n" +
                "Content-Length: %d\r\n\r\n", data.length);
        return header;
    }

    private static String getHttpHeaderRequest(String address, int port, byte[] data) {
        // Same layout as the response header; Host carries the configured address and port.
        String header = String.format("POST / HTTP/1.1\n" +
                "Host: %s:%d\n" +
                "Accept: */*\n" +
                "Content-Type: text/xml; charset=utf-8\n" +
                "Content-Length: %d\r\n\r\n", address, port, data.length);
        return header;
    }


    // 根据content-Length得到真正的数据

    private static String getFinalReceiveData(String data, int length) {
        // Without Content-Length, the text is cut at the first NUL char, dropping the zero
        // terminator and anything after it.
        if (length == -1) {
            int end = data.indexOf(0);
            if (end != -1) {
                data = data.substring(0, end);
            }

        } else {
            // With Content-Length, text beyond it, such as the client's trailing zero, is cut; the
            // cut counts chars, which match bytes for an ASCII body.
            if (data.length() > length) {
                data = data.substring(0, length);
            }
        }
        return data;
    }


}
