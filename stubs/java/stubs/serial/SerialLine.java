/*
 * Keeps a static table of in-memory lines by port name; the far end uses send and received, the
 * terminal end write and read. Without a peer, terminal writes queue for received; with one, each
 * chunk goes to the peer outside the lock, and its reply is queued for read, which wakes on send's
 * notifyAll.
 */
package stubs.serial;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in helper for the serial and USB-serial stand-ins (com.odm.tty, cn.wch, com.hoho): the
 * cable behind a port, by port name. The terminal end writes and reads through the stand-in
 * driver; the far end (a test, or a simulated peripheral set with setPeer) reads what the terminal
 * sent and sends bytes back. A line exists once the far end is attached, and stays until it is
 * detached.
 */
public final class SerialLine {

    /** A simulated peripheral: gets each chunk the terminal writes, returns its reply or null. */
    public interface Peer {
        byte[] onData(byte[] data);
    }

    private static final Map<String, SerialLine> LINES = new HashMap<>();

    private final ByteArrayOutputStream toTerminal = new ByteArrayOutputStream();
    private final ByteArrayOutputStream fromTerminal = new ByteArrayOutputStream();
    private Peer peer;

    private SerialLine() {
    }

    /** Attaches (or finds) the line of the named port; its far end. */
    public static synchronized SerialLine attach(String name) {
        return LINES.computeIfAbsent(name, n -> new SerialLine());
    }

    /** The attached line of the port, or null when nothing is attached. */
    public static synchronized SerialLine find(String name) {
        return LINES.get(name);
    }

    public static synchronized void detach(String name) {
        LINES.remove(name);
    }

    public void setPeer(Peer peer) {
        this.peer = peer;
    }

    /** Far end: bytes sent to the terminal. */
    public synchronized void send(byte[] data) {
        toTerminal.write(data, 0, data.length);
        notifyAll();
    }

    /** Far end: everything the terminal sent since the last call. */
    public synchronized byte[] received() {
        byte[] data = fromTerminal.toByteArray();
        fromTerminal.reset();
        return data;
    }

    /** Terminal end: writes len bytes; returns how many were taken. */
    public int write(byte[] data, int len) {
        len = Math.min(len, data.length);
        byte[] chunk = java.util.Arrays.copyOf(data, len);
        Peer p;
        synchronized (this) {
            p = peer;
            if (p == null) fromTerminal.write(chunk, 0, len);
        }
        if (p != null) {
            byte[] reply = p.onData(chunk);
            if (reply != null) send(reply);
        }
        return len;
    }

    /**
     * Terminal end: reads up to max bytes into buffer, waiting up to timeoutMs for the first;
     * returns the count, 0 when nothing came.
     */
    public synchronized int read(byte[] buffer, int max, int timeoutMs) {
        long end = System.currentTimeMillis() + Math.max(timeoutMs, 0);
        try {
            while (toTerminal.size() == 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return 0;
                wait(left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        }
        byte[] all = toTerminal.toByteArray();
        int n = Math.min(Math.min(max, buffer.length), all.length);
        System.arraycopy(all, 0, buffer, 0, n);
        toTerminal.reset();
        toTerminal.write(all, n, all.length - n);
        return n;
    }
}
