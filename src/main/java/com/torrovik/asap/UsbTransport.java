/*
 * Carries request and reply bytes over a USB port by splitting them into numbered WTTP packets,
 * each answered with ACK or NAK, with every payload wrapped in a minimal HTTP header. The
 * Exchanger base does the framing, retries and on-demand port opening. The client queues requests
 * from exchange, and its worker thread sends them, reads replies and matches them to waiters by
 * the 16-byte exchange id. The server's worker reads a request, passes its body to the receive
 * callback, waits for send to supply the answer and sends it back under the same id. Each worker
 * stops when its flag is set or its thread reference no longer points at it.
 */
package com.torrovik.asap;

import android.content.Context;

import com.torrovik.asap.exception.TimeoutException;
import com.torrovik.asap.exception.UsbPortException;
import com.torrovik.asap.exception.WTTPException;
import com.torrovik.asap.protocol.wttp.WTTPPacket;
import com.torrovik.asap.utils.CRC16;
import com.torrovik.asap.utils.HexUtils;
import com.torrovik.asap.utils.Log;
import com.torrovik.asap.utils.UuidUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class UsbTransport {
    private static UsbTransportClient client;
    private static UsbTransportServer server;

    /**
     * Reuses the cached client only for the same port object, compared by reference; a different
     * port builds a new client, and the replaced one is not stopped here.
     */
    public static ASAPTransport getClient(IUsbPort usbPort) {
        if (client == null || usbPort != client.port) {
            client = new UsbTransportClient(usbPort);
        }
        return client;
    }

    /**
     * Same caching rule as getClient, for the server side.
     */
    public static ASAPTransport getServer(IUsbPort usbPort) {
        if (server == null || usbPort != server.port) {
            server = new UsbTransportServer(usbPort);
        }
        return server;
    }

    /**
     * Framing layer over one IUsbPort; context and TAG only affect logging, which is skipped while
     * context is null.
     */
    static class Exchanger {
        protected Context context = null;
        private String TAG = "";
        protected IUsbPort port;

        Exchanger(IUsbPort port) {
            this.port = port;
        }

        protected void setContext(Context context) {
            this.context = context;
        }

        protected void setTAG(String TAG) {
            this.TAG = TAG;
        }

        protected void setToLog(String message) {
            if(context != null) {
                Log.d(context, TAG, message);
            }
        }

        /**
         * Splits the payload into WTTP packets and sends them in order. Each packet gets up to
         * three write-and-wait attempts, and only an ACK reply counts as delivered; a NAK, no
         * reply or a port error uses up an attempt. A packet that fails all three aborts the whole
         * exchange with UsbPortException, leaving later packets unsent.
         */
        protected void sendExchange(Exchange exchange) throws UsbPortException {
            setToLog("sendExchange");
            boolean isSend;
            List<WTTPPacket> packetArrayList = WTTPPacket.getListPacket(exchange.data, exchange.id);

            for (WTTPPacket packet : packetArrayList) {
                isSend = false;
                for (int countTry = 0; countTry < 3; countTry++) {
                    try {
                        writeToPort(packet.toBytes());
                        WTTPPacket receiveP =
                                readPacket(getTimeoutReadForData(packet.getLengthData()) + (packet.getNumber() == 0 ? 500 : 300));

                        if (receiveP instanceof WTTPPacket.ACKPacket) {
                            isSend = true;
                            break;
                        }
                    } catch (UsbPortException exc) {
                        setToLog(exc.getMessage());
                    }
                }

                if (!isSend) {
                    throw new UsbPortException("Not sent data");
                }
            }
        }

        /**
         * Returns null when nothing, or only an ACK or NAK, arrives within timeout. Otherwise the
         * first packet must be number 0, whose data starts with the total payload size as a
         * little-endian int. The payload then comes in packets 1, 2, 3 and so on, each ACKed once
         * accepted, and the result is their data joined in order under packet 0's id.
         */
        protected ExchangeComplete receiveExchange(int timeout) throws UsbPortException, WTTPException {
            setToLog("receiveExchange");

            byte[] idExchange = null;
            byte[] result = null;
            WTTPPacket packet0 = null;

            WTTPPacket packet;
            boolean isFindPacket0 = false;

            packet = readPacket(timeout);

            if (packet == null) {
                setToLog("not receive paket");
            } else if (packet instanceof WTTPPacket.NAKPacket){
                setToLog("receive NAKPacket");
            } else if (packet instanceof WTTPPacket.ACKPacket){
                setToLog("receive ACKPacket");
            } else if (packet.getNumber() != 0){
                setToLog("first packet number not 0");
                writeToPort(WTTPPacket.createNAK(packet.getIdExchange()).toBytes());
                throw new WTTPException("Not correct start packet");
            } else {
                writeToPort(WTTPPacket.createACK(packet.getIdExchange()).toBytes());
                isFindPacket0 = true;
                packet0 = packet;
            }

            if (isFindPacket0) {
                int dataSize;
                byte[] packet0Data = packet0.getData();
                if (packet0Data == null || packet0Data.length < 4) {
                    throw new WTTPException("Not correct start packet");
                }
                dataSize = ByteBuffer.wrap(packet0Data).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (dataSize < 0) {
                    throw new WTTPException("Data size not correct");
                }
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int dataLength = 0;
                int countErrorPacket;
                int packetNum = 0;
                // A size of 10 is met, for example, by packet 1 with 6 bytes and packet 2 with 4;
                // a size of 0 skips the loop and yields an empty, non-null payload.
                while (dataLength < dataSize) {
                    countErrorPacket = 0;
                    // Each expected packet gets three reads of 300. An empty read, a port error, a
                    // packet with another exchange id, or one whose number is not the next
                    // expected one each use up an attempt. The last two also send a NAK, which
                    // sendExchange on the sending side treats as a failed attempt.
                    for (; countErrorPacket < 3; countErrorPacket++) {
                        try {

                            packet = readPacket(300);

                            if (packet == null) continue;

                            if (!Arrays.equals(packet.getIdExchange(), packet0.getIdExchange())) {
                                setToLog("Not correct idExchange. Packet = "
                                        + HexUtils.bytesToHexString(packet.getIdExchange())
                                        + "; Packet0 = "
                                        + HexUtils.bytesToHexString(packet0.getIdExchange()));
                                writeToPort(WTTPPacket.createNAK(packet0.getIdExchange()).toBytes());
                                continue;
                            }

                            if (packetNum + 1 != packet.getNumber()) {
                                setToLog("Not correct number. Packet = "
                                        + packet.getNumber() + "; need = " + (packetNum + 1));
                                writeToPort(WTTPPacket.createNAK(packet0.getIdExchange()).toBytes());
                                continue;
                            }

                            break;
                        } catch (UsbPortException exc) {
                            //NOP
                        }
                    }

                    // Reached with a count under 3 only through the break, so packet here is the
                    // valid next packet.
                    if (countErrorPacket < 3) {
                        byte[] packetData = packet.getData();
                        int packetLength = packetData == null ? 0 : packetData.length;
                        // A packet carrying more than the bytes still missing is refused, so the
                        // joined data never exceeds dataSize.
                        if (packetLength > dataSize - dataLength) {
                            writeToPort(WTTPPacket.createNAK(packet0.getIdExchange()).toBytes());
                            throw new WTTPException("Data size not correct");
                        }
                        // packetNum advances even for an empty packet, so the following packet
                        // must carry the next number.
                        packetNum = packet.getNumber();
                        if (packetLength > 0) {
                            buffer.write(packetData, 0, packetLength);
                        }
                        dataLength = dataLength + packetLength;
                        writeToPort(WTTPPacket.createACK(packet0.getIdExchange()).toBytes());
                    } else {
                        throw new UsbPortException("Exchange not complete");
                    }
                }

                result = buffer.toByteArray();
                idExchange = packet0.getIdExchange();
            }

            ExchangeComplete exchangeComplete = null;

            if (result != null) {
                exchangeComplete = new ExchangeComplete(result, idExchange);
            }

            return exchangeComplete;
        }

        /**
         * Reads the two start bytes of a frame. Any port error, including a short or timed-out
         * read, ends it with null, which readPacket passes on as no packet. A pair whose second
         * byte is not WTTPPacket.VER is discarded and another pair is read, each read with the
         * full timeout.
         */
        protected byte[] readStartBytes(int timeout) {
            byte[] bytes = null;
            do {
                try {
                    bytes = readFromPort(timeout, 2);
                } catch (UsbPortException exc) {
                    return null;
                }
            } while ( ( bytes[0] != WTTPPacket.ACK &&
                        bytes[0] == WTTPPacket.NAK &&
                        bytes[0] == WTTPPacket.STX)
                    || bytes[1] != WTTPPacket.VER);
            return bytes;
        }

        /**
         * ACK and NAK are followed by a 16-byte exchange id. STX is followed by a 2-byte length, a
         * 16-byte id, a 2-byte number, the data and a 2-byte CRC16. A negative length or a CRC
         * mismatch is answered with NAK and thrown, and any other first byte throws.
         */
        protected WTTPPacket readPacket(int timeout) throws UsbPortException {
            setToLog("readPacket");
            byte[] readBytes = readStartBytes(timeout);
            //try read WTTP packet
            if (readBytes == null) return null;

            if (readBytes[0] == WTTPPacket.ACK) return WTTPPacket.createACK(readFromPort(100, 16));
            if (readBytes[0] == WTTPPacket.NAK) return WTTPPacket.createNAK(readFromPort(100, 16));

            if (readBytes[0] == WTTPPacket.STX) {
                WTTPPacket packet = new WTTPPacket();
                packet.setLength(readFromPort(100, 2));
                packet.setIdExchange(readFromPort(100, 16));
                packet.setNumber(readFromPort(100, 2));

                if (packet.getLengthData() < 0) {
                    writeToPort(WTTPPacket.createNAK(packet.getIdExchange()).toBytes());
                    throw new UsbPortException("Length data not correct");
                }

                if (packet.getLengthData() > 0) {
                    // The data wait grows with its length: 200 bytes wait 300.
                    packet.setData(readFromPort(getTimeoutReadForData(packet.getLengthData()), packet.getLengthData()));
                }

                packet.setCrc16(readFromPort(100, 2));

                if (!packet.isCorrectCrc16()) {
                    writeToPort(WTTPPacket.createNAK(packet.getIdExchange()).toBytes());

                    setToLog("Packet CRC bytes = "
                            + HexUtils.bytesToHexString(packet.toBytesForCRC()) + "("
                            + packet.getCrc16() + ", "
                            + CRC16.crc16(packet.toBytesForCRC()) + ")");
                    throw new UsbPortException("CRC16 not correct("
                            + packet.getCrc16() + ", "
                            + CRC16.crc16(packet.toBytesForCRC()) + ")");
                }
                return packet;
            }

            throw new UsbPortException("Bad bytes");
        }

        /**
         * Opens the port on demand, and a failed open sleeps 3000 ms before rethrowing, so each
         * failed open costs three seconds. A null or short result throws, so callers always get at
         * least count bytes.
         */
        protected byte[] readFromPort(int timeout, int count) throws UsbPortException {
            if (!port.isOpen()) {
                try {
                    port.open();
                } catch (UsbPortException exc) {
                    sleep(3000);
                    throw exc;
                }
            }

            byte[] receiveBytes = port.read(timeout, count);

            if (receiveBytes != null && receiveBytes.length >= count) {
                setToLog("Read from port: " + HexUtils.bytesToHexString(receiveBytes));
            } else {
                throw new UsbPortException("Not receive bytes (" + timeout + ", " + count + ")");
            }
            return receiveBytes;
        }

        /**
         * Uses the same on-demand open as readFromPort, then writes the whole buffer.
         */
        protected void writeToPort(byte[] buff) throws UsbPortException {
            if (!port.isOpen()) {
                try {
                    port.open();
                } catch (UsbPortException exc) {
                    sleep(3000);
                    throw exc;
                }
            }

            setToLog("Write to port: " + HexUtils.bytesToHexString(buff));
            port.write(buff);
        }


        /**
         * Returns the bytes after the first CR LF CR LF, or an empty array when there is none. The
         * body passes through a UTF-8 String and back, so bytes that are not valid UTF-8 come out
         * replaced.
         */
        protected byte[] removeHttpHeader(byte[] receivedData) {
            String strReceiveData = new String(receivedData, StandardCharsets.UTF_8);
            byte[] returnReceiveData = new byte[0];

            int indxData = strReceiveData.indexOf("\r\n\r\n");
            if (indxData == -1) {
                //todo неизвестный формат
            } else {
                strReceiveData = strReceiveData.substring(indxData + 4);
                returnReceiveData = strReceiveData.getBytes(StandardCharsets.UTF_8);
                strReceiveData = null;
            }

            return returnReceiveData;
        }

        /**
         * Content-Length is the byte count of sendBytes. Header lines end with LF only, and the
         * final CR LF CR LF is the separator that removeHttpHeader looks for on the receiving
         * side.
         */
        protected byte[] addHttpHeaderResponse(byte[] sendBytes) {
            return String.format("HTTP/1.1 200 OK\nAccess-Control-Allow-Origin: *\nAccess-Control-Allow-Methods: POST, GET, OPTIONS, DELETE, PUT\nAccess-Control-Allow-Headers: Access-Control-Allow-Headers, Origin,Accept, X-Requested-With, Content-Type, Access-Control-Request-Method, Access-Control-Request-Headers\nServer: MyWebServer\nConnection: keep-alive\nContent-Type: text/xml; charset=utf-8\nContent-Length: %d\r\n\r\n%s",
                    sendBytes.length,
                    new String(sendBytes, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        }

        /**
         * Request form of the same wrapper, applied by the client to every queued payload.
         */
        protected byte[] addHttpHeaderRequest(byte[] sendBytes) {
            return String.format("POST / HTTP/1.1\nAccept: */*\nContent-Type: text/xml; charset=utf-8\nContent-Length: %d\r\n\r\n%s",
                    sendBytes.length,
                    new String(sendBytes, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        }

        /**
         * An interruption is only printed, so the sleep may end early.
         */
        protected void sleep(int time) {
            try {
                Thread.sleep(time);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Length plus 100; 64 data bytes give 164. Used both for reading packet data and for the
         * ACK wait in sendExchange.
         */
        private int getTimeoutReadForData(int dataLength) {
            return (int) (dataLength + 100);
        }

    }

    /**
     * Any thread may call exchange, while one worker thread does all port traffic. listExchanges
     * holds requests not yet fully sent and is locked because both sides touch it.
     * listExchangeWaiters holds sent or failing requests that await a reply and is used only by
     * the worker.
     */
    static class UsbTransportClient extends Exchanger implements ASAPTransport, Runnable {
        private final String TAG = UsbTransportClient.class.getName();

        /**
         * Both maps are keyed by the hex string of the 16-byte exchange id.
         */
        HashMap<String, Exchange> listExchanges = new HashMap<>();
        HashMap<String, ExchangeWaiter> listExchangeWaiters = new HashMap<>();
        volatile Thread treadExchange = null;
        private boolean isStopExchange = false;

        public UsbTransportClient(IUsbPort usbPort) {
            super(usbPort);
            setTAG(TAG);
        }

        @Override
        public Type getType() {
            return Type.USB;
        }

        /**
         * Blocks the caller, polling every 300 ms; the loop ends only when the worker runs one of
         * the two callbacks, and a null answer becomes TimeoutException.
         */
        @Override
        public byte[] exchange(Context context, byte[] data, long timeout) throws TimeoutException {
            super.setContext(context);
            startExchange();

            final AtomicReference<byte[]> answer = new AtomicReference<>();
            final AtomicBoolean isComplete = new AtomicBoolean(false);
            // The timeout is cast to int and is counted from the moment the request is fully sent,
            // or from its first failed send, not from this call.
            addNewExchange(data, (int) timeout, new OnReceiveAnswerCallback() {
                @Override
                public void onComplete(byte[] data) {
                    answer.set(data);
                    isComplete.set(true);
                }

                @Override
                public void onTimeoutExpired() {
                    answer.set(null);
                    isComplete.set(true);
                }
            });

            while (!isComplete.get()) {
                sleep(300);
            }

            byte[] result = answer.get();
            if (result == null) {
                throw new TimeoutException();
            } else {
                return result;
            }
        }

        @Override
        public void send(Context context, byte[] sendBytes) {}

        @Override
        public byte[] receive(Context context, OnReceived callback) {
            return new byte[0];
        }

        /**
         * Stops the worker before closing the port; the worker sees this at its next loop check.
         */
        @Override
        public void stop() {
            stopExchange();
            try {
                this.port.close();
            } catch (UsbPortException e) {
                setToLog("Error close port: " + e.getMessage());
            }
        }

        /**
         * Each pass reads a reply only when some request is waiting, delivers it by id, expires
         * overdue waiters, then tries to send every queued request. Exceptions from a pass are
         * printed and the loop goes on. A failed open here is only logged, since later reads and
         * writes open the port themselves.
         */
        @Override
        public void run() {
            List<String> listRemove = new ArrayList<>();
            ExchangeComplete exchangeComplete;
            try {
                port.open();
            } catch (UsbPortException exc) {
                setToLog("Error open port: " + exc.getMessage());
            }
            // The thread check also ends an old worker after stopExchange and a new startExchange,
            // even though isStopExchange has been reset to false.
            while (!isStopExchange && treadExchange == Thread.currentThread()) {
                try {
                    exchangeComplete = null;
                    if (!listExchangeWaiters.isEmpty()) {
                        exchangeComplete = receiveExchange(100);
                    }

                    if (exchangeComplete != null) {
                        ExchangeWaiter exResult = listExchangeWaiters
                                .get(HexUtils.bytesToHexString(exchangeComplete.id));
                        // A reply with no matching waiter, such as one arriving after its timeout
                        // fired, is dropped.
                        if (exResult != null) {
                            byte[] bytesResult = removeHttpHeader(exchangeComplete.data);
                            exResult.callback.onComplete(bytesResult);
                            listExchangeWaiters.remove(HexUtils.bytesToHexString(exchangeComplete.id));
                        }
                    }

                    checkWaitersTimeout();

                    // A request that fails to send stays queued and is retried on the next pass,
                    // until its reply's timeout, counted from the first failure, runs out.
                    synchronized (listExchanges) {
                        for (Exchange exchange : listExchanges.values()) {
                            try {
                                sendExchange(exchange);
                                // A fresh waiter replaces any left by an earlier failed try,
                                // restarting the timeout now that the request is fully sent;
                                // putIfAbsent on failure keeps the start time of the first
                                // failure.
                                listExchangeWaiters.put(
                                        HexUtils.bytesToHexString(exchange.id),
                                        new ExchangeWaiter(exchange));
                                // Sent ids are removed after the loop, because removing from the
                                // map while iterating its values would break the iteration.
                                listRemove.add(HexUtils.bytesToHexString(exchange.id));
                            } catch (UsbPortException exc) {
                                setToLog("sendExchange error: " + exc.getMessage());
                                listExchangeWaiters.putIfAbsent(
                                        HexUtils.bytesToHexString(exchange.id),
                                        new ExchangeWaiter(exchange));
                            }
                        }

                        for (String idRemove : listRemove) {
                            listExchanges.remove(idRemove);
                        }
                    }
                    listRemove.clear();


                    // Polls faster while replies are pending.
                    sleep(listExchangeWaiters.isEmpty() ? 100 : 50);
                } catch (UsbPortException e) {
                    e.printStackTrace();
                } catch (WTTPException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Starts a worker only when none exists or the last one has ended.
         */
        private void startExchange() {
            if (treadExchange == null || !treadExchange.isAlive()) {
                isStopExchange = false;
                treadExchange = new Thread(this);
                treadExchange.start();
            }
        }

        private void stopExchange() {
            if (treadExchange != null) {
                isStopExchange = true;
                treadExchange = null;
            }
        }

        /**
         * Fires onTimeoutExpired for each overdue waiter and also drops its queued request, so a
         * request that never got sent stops being retried.
         */
        private void checkWaitersTimeout() {
            Iterator<ExchangeWaiter> iterator = listExchangeWaiters.values().iterator();
            while (iterator.hasNext()) {
                ExchangeWaiter ew = iterator.next();
                if (ew.isTimeoutExpired()) {
                    ew.callback.onTimeoutExpired();
                    iterator.remove();
                    synchronized (listExchanges) {
                        listExchanges.remove(HexUtils.bytesToHexString(ew.id));
                    }
                }
            }
        }

        /**
         * A random UUID gives the 16-byte id carried in every packet of this request and of its
         * reply; the payload is stored already wrapped in the HTTP request header.
         */
        private void addNewExchange(byte[] data, int timeout, OnReceiveAnswerCallback callback) {
            UUID uuid = UUID.randomUUID();
            byte[] idUuid = UuidUtils.asBytes(uuid);
            Exchange exchange = new Exchange(idUuid, addHttpHeaderRequest(data), timeout, callback);
            synchronized (listExchanges) {
                listExchanges.put(HexUtils.bytesToHexString(idUuid), exchange);
            }
        }
    }

    /**
     * One worker receives a request, hands its body to the receive callback, waits for send and
     * returns the answer under the request's id, so exchanges are handled one at a time.
     */
    static class UsbTransportServer extends Exchanger implements ASAPTransport, Runnable {
        private final String TAG = UsbTransportServer.class.getName();

        /**
         * Per server instance and volatile, as send runs on another thread than the worker; it is
         * cleared after each response is sent.
         */
        private volatile byte[] sendData;
        volatile Thread treadExchange;
        ASAPTransport.OnReceived onReceived;

        private boolean isStopExchange = false;


        public UsbTransportServer(IUsbPort usbPort) {
            super(usbPort);
            setTAG(TAG);
        }

        @Override
        public Type getType() {
            return Type.USB;
        }

        @Override
        public byte[] exchange(Context context, byte[] data, long timeout) throws TimeoutException {
            return new byte[0];
        }

        @Override
        public void send(Context context, byte[] sendBytes) {
            sendData = sendBytes;
        }

        /**
         * Opens the port, stores the callback and starts a worker if none is set. It always
         * returns null; requests arrive later through the callback on the worker thread.
         */
        @Override
        public byte[] receive(Context context, OnReceived callback) {
            super.setContext(context);
            try {
                this.port.open();
            } catch (UsbPortException e) {
                setToLog("Error open port: " + e.getMessage());
            }
            isStopExchange = false;

            this.onReceived = callback;
            if (treadExchange == null){
                treadExchange = new Thread(this);
                treadExchange.start();
            }
            return null;
        }

        /**
         * Leaves treadExchange null, so the next receive starts a new worker.
         */
        @Override
        public void stop() {
            isStopExchange = true;
            treadExchange = null;
            try {
                this.port.close();
            } catch (UsbPortException e) {
                setToLog("Error close port: " + e.getMessage());
            }
        }

        @Override
        public void run() {
            ExchangeComplete exchangeComplete = null;
            Exchange exchange;
            while (!isStopExchange && treadExchange == Thread.currentThread()) {
                try {
                    // Returns null after a quiet 500 wait, and the loop simply polls again.
                    exchangeComplete = receiveExchange(500);
                    if (exchangeComplete != null) {
                        // Without a callback the request has already been ACKed but gets no
                        // answer.
                        if (onReceived != null) {
                            try {
                                setToLog(new String(exchangeComplete.data, StandardCharsets.UTF_8));
                                int timeoutCount = 0;
                                // Cleared before the callback so the answer can be set from inside
                                // received or later from another thread.
                                sendData = null;
                                onReceived.received(removeHttpHeader(exchangeComplete.data));
                                // Waits up to 1200 times 50 ms, 60 s in all, for send. With no
                                // answer by then nothing is sent, and the client is left to its
                                // own timeout.
                                while (sendData == null) {
                                    if (timeoutCount < 1200) {
                                        sleep(50);
                                        timeoutCount++;
                                    } else {
                                        break;
                                    }
                                }
                                if (sendData != null) {
                                    // The reply reuses the request's id so the client can match
                                    // it; sendExchange reads neither the timeout nor the callback.
                                    exchange = new Exchange(
                                            exchangeComplete.id,
                                            addHttpHeaderResponse(sendData),
                                            12000,
                                            null);
                                    sendExchange(exchange);
                                    sendData = null;
                                }
                            } catch (UsbPortException e) {
                                e.printStackTrace();
                            }
                        }
                        //потенциально можно запусть следующий обмен не дожидаясь запуска функции onReceived
                        //но тогда писать в порт нужно единожды из какого-то процесса, иначе по любому будут конфликты
                    }
                } catch (UsbPortException e) {
                    e.printStackTrace();
                } catch (WTTPException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Queued request: id, payload already HTTP-wrapped, reply timeout and the caller's callback.
     */
    static class Exchange {
        byte[] id;
        byte[] data;
        int timeout;
        OnReceiveAnswerCallback callback;

        public byte[] getId() {
            return id;
        }

        public void setId(byte[] id) {
            this.id = id;
        }

        public byte[] getData() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        public int getTimeout() {
            return timeout;
        }

        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }

        public OnReceiveAnswerCallback getCallback() {
            return callback;
        }

        public void setCallback(OnReceiveAnswerCallback callback) {
            this.callback = callback;
        }

        public Exchange(byte[] id, byte[] data, int timeout, OnReceiveAnswerCallback callback) {
            this.id = id;
            this.data = data;
            this.timeout = timeout;
            this.callback = callback;
        }

    }

    /**
     * Tracks one awaited reply; the clock starts when the waiter is built, not when the request
     * was queued.
     */
    static class ExchangeWaiter {
        byte[] id;
        private int timeout;
        private OnReceiveAnswerCallback callback;
        private long startExchange;

        public byte[] getId() {
            return id;
        }

        public void setId(byte[] id) {
            this.id = id;
        }

        public ExchangeWaiter(byte[] id, int timeout, OnReceiveAnswerCallback callback) {
            this.id = id;
            this.timeout = timeout;
            this.callback = callback;
            this.startExchange = System.currentTimeMillis();
        }

        public ExchangeWaiter(Exchange exchange) {
            this.id = exchange.id;
            this.timeout = exchange.timeout;
            this.callback = exchange.callback;
            this.startExchange = System.currentTimeMillis();
        }

        /**
         * The comparison is strict: with timeout 5000, a waiter built at 10000 ms expires from
         * 15001 on.
         */
        public boolean isTimeoutExpired() {
            return (System.currentTimeMillis() - startExchange > timeout);
        }

        public OnReceiveAnswerCallback getCallback() {
            return callback;
        }
    }

    /**
     * A fully reassembled incoming exchange together with its id.
     */
    static class ExchangeComplete {
        byte[] data;
        byte[] id;

        public byte[] getData() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        public byte[] getId() {
            return id;
        }

        public void setId(byte[] id) {
            this.id = id;
        }

        public ExchangeComplete(byte[] data, byte[] id) {
            this.data = data;
            this.id = id;
        }
    }

    /**
     * onComplete receives the reply body with its HTTP header removed; onTimeoutExpired means the
     * waiter's time ran out first.
     */
    public interface OnReceiveAnswerCallback {
        public void onComplete(byte[] data);
        public void onTimeoutExpired();
    }
}
