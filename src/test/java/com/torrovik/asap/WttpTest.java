package com.torrovik.asap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torrovik.asap.exception.TimeoutException;
import com.torrovik.asap.protocol.wttp.WTTPPacket;
import com.torrovik.asap.utils.CRC16;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class WttpTest {

    @Test
    public void packetsAreFramedAndChecked() throws Exception {
        assertEquals(0x29B1, CRC16.crc16("123456789".getBytes(StandardCharsets.US_ASCII)));

        byte[] id = new byte[16];
        Arrays.fill(id, (byte) 7);
        byte[] data = new byte[2500];
        Arrays.fill(data, (byte) 'x');
        List<WTTPPacket> packets = WTTPPacket.getListPacket(data, id);
        assertEquals(4, packets.size());
        assertEquals(2500, ByteBuffer.wrap(packets.get(0).getData()).order(ByteOrder.LITTLE_ENDIAN).getInt());
        assertEquals(452, packets.get(3).getLengthData());

        byte[] wire = packets.get(1).toBytes();
        ByteBuffer buffer = ByteBuffer.wrap(wire).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0x02, buffer.get());
        assertEquals(0x45, buffer.get());
        assertEquals(16 + 2 + 1024 + 2, buffer.getShort());
        assertArrayEquals(id, Arrays.copyOfRange(wire, 4, 20));
        assertEquals(1, ByteBuffer.wrap(wire, 20, 2).order(ByteOrder.LITTLE_ENDIAN).getShort());
        int crc = ByteBuffer.wrap(wire, wire.length - 2, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
        assertEquals(CRC16.crc16(Arrays.copyOfRange(wire, 2, wire.length - 2)), crc);

        WTTPPacket corrupted = packets.get(1);
        corrupted.getData()[5] = 'y';
        assertFalse(corrupted.isCorrectCrc16());
    }

    @Test
    public void requestAndReplyCrossTheUsbTransport() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LinkedBlockingQueue<Byte> toServer = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<Byte> toClient = new LinkedBlockingQueue<>();
        ASAPTransport server = UsbTransport.getServer(new Pipe(toClient, toServer));
        ASAPTransport client = UsbTransport.getClient(new Pipe(toServer, toClient));

        byte[] request = new byte[3000];
        Arrays.fill(request, (byte) 'r');
        byte[][] received = new byte[1][];
        server.receive(context, data -> {
            received[0] = data;
            server.send(context, "<RSP>ok</RSP>".getBytes(StandardCharsets.UTF_8));
        });
        byte[] reply = client.exchange(context, request, 20000);
        client.stop();
        server.stop();

        assertArrayEquals(request, received[0]);
        assertTrue(new String(reply, StandardCharsets.UTF_8).equals("<RSP>ok</RSP>"));
    }

    /** With nothing at the far end no request gets through, and the exchange times out. */
    @Test
    public void exchangeWithNoPeerTimesOut() throws Exception {
        ASAPTransport client = UsbTransport.getClient(new Pipe(new LinkedBlockingQueue<>(), new LinkedBlockingQueue<>()));
        AtomicReference<Exception> failure = new AtomicReference<>();
        Thread exchange = new Thread(() -> {
            try {
                client.exchange(RuntimeEnvironment.getApplication(), "ping".getBytes(), 1000);
            } catch (Exception e) {
                failure.set(e);
            }
        });
        exchange.start();
        exchange.join(20000);
        client.stop();
        assertTrue(String.valueOf(failure.get()), failure.get() instanceof TimeoutException);
    }

    /**
     * One end of an in-memory serial line.
     */
    private static class Pipe implements IUsbPort {
        private final LinkedBlockingQueue<Byte> out;
        private final LinkedBlockingQueue<Byte> in;
        private boolean open;

        Pipe(LinkedBlockingQueue<Byte> out, LinkedBlockingQueue<Byte> in) {
            this.out = out;
            this.in = in;
        }

        @Override public void open() { open = true; }
        @Override public void close() { open = false; }
        @Override public boolean isOpen() { return open; }
        @Override public IUsbPort getServer() { return this; }
        @Override public IUsbPort getClient() { return this; }

        @Override
        public void write(byte[] src) {
            for (byte b : src) {
                out.add(b);
            }
        }

        @Override
        public byte[] read(int timeout, int readLength) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            long end = System.currentTimeMillis() + timeout;
            try {
                while (bytes.size() < readLength) {
                    Byte b = in.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                    if (b == null) {
                        break;
                    }
                    bytes.write(b);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return bytes.toByteArray();
        }
    }
}
