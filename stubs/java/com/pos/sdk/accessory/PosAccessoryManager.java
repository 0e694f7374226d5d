/*
 * Stand-in for the P2000L device SDK's PosAccessoryManager: the secure processor (SP) of the
 * terminal, with its beeper, clock, version strings and the raw command channel its printer
 * listens on. Beeps sounded are kept and can be read; version strings (serial number, firmware,
 * ...) are the device's identity, set by the run or a test; raw print commands are framed
 * STX | length(2) | command | package number | data | ETX | LRC: the SP checks the frame, keeps
 * the data of each print package (readable through getPrintedData) and answers every command to
 * the listeners with a frame whose bytes 5 and 6 are the status (00 00 done, FD A7 out of paper).
 */
package com.pos.sdk.accessory;

import com.pos.sdk.utils.PosByteArray;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PosAccessoryManager {

    public interface EventListener {
        void onError(PosAccessoryManager manager, int type, int code);

        void onInfo(PosAccessoryManager manager, int type, int code);

        void onTransmitRawCmdRet(PosAccessoryManager manager, byte[] data);
    }

    public static final int CMD_PRINT_GRAY = 0x31;
    public static final int CMD_PRINT_DATA = 0x32;

    private static final PosAccessoryManager instance = new PosAccessoryManager();

    private final List<EventListener> listeners = new ArrayList<>();
    private final Map<Integer, String> versions = new HashMap<>();
    private final List<int[]> beeps = new ArrayList<>();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private long clockOffset = 0;
    private boolean paper = true;
    private int printGray = -1;
    private int leds = 0;

    public static PosAccessoryManager getDefault() {
        return instance;
    }

    public synchronized void registerListener(EventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unregisterListener(EventListener listener) {
        listeners.remove(listener);
    }

    /** Version string number type (1 firmware, 2 baseband, 3 ..., 4 hardware, 7 serial number, 8 KSN, 9 kernel). */
    public synchronized String getVersion(int type) {
        return versions.get(type);
    }

    /** The device's identity: sets version string number type (a run's device profile or a test). */
    public synchronized void setVersion(int type, String value) {
        versions.put(type, value);
    }

    public String getSpVersion() {
        return getVersion(1);
    }

    /** Sounds the beeper at freq Hz for time ms. */
    public synchronized int setBeep(boolean on, int freq, int time) {
        if (on) {
            beeps.add(new int[]{freq, time});
        }
        return 0;
    }

    /** The beeps sounded so far, each {frequency, duration}. */
    public synchronized List<int[]> getBeeps() {
        return new ArrayList<>(beeps);
    }

    /** Sets the SP clock from BCD YYMMDDhhmmss (6 bytes) or YYYYMMDDhhmmss (7 bytes). */
    public synchronized int setDateTime(byte[] time) {
        if (time == null || (time.length != 6 && time.length != 7)) {
            return -1;
        }
        int[] v = new int[time.length];
        for (int i = 0; i < time.length; i++) {
            v[i] = ((time[i] >> 4) & 0x0f) * 10 + (time[i] & 0x0f);
        }
        int o = time.length - 6;
        int year = o == 1 ? v[0] * 100 + v[1] : 2000 + v[0];
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, v[1 + o] - 1, v[2 + o], v[3 + o], v[4 + o], v[5 + o]);
        clockOffset = c.getTimeInMillis() - System.currentTimeMillis();
        return 0;
    }

    /** The SP clock as BCD YYYYMMDDhhmmss (7 bytes). */
    public synchronized byte[] getDateTime() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis() + clockOffset);
        int[] v = {c.get(Calendar.YEAR) / 100, c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
        byte[] out = new byte[7];
        for (int i = 0; i < 7; i++) {
            out[i] = (byte) (((v[i] / 10) << 4) | (v[i] % 10));
        }
        return out;
    }

    public int transmitRawCmd(boolean wait, byte[] cmd, PosByteArray reply) {
        return transmitRawCmdEx(0, wait, cmd, reply);
    }

    /** Sends a framed command to SP number sp; the answer goes to reply and to the listeners. */
    public int transmitRawCmdEx(int sp, boolean wait, byte[] cmd, PosByteArray reply) {
        byte[] answer;
        synchronized (this) {
            if (cmd == null || cmd.length < 7 || cmd[0] != 0x02) {
                return -1;
            }
            int len = ((cmd[1] & 0xff) << 8) | (cmd[2] & 0xff);
            if (cmd.length != len + 5 || cmd[len + 3] != 0x03) {
                return -1;
            }
            byte lrc = 0;
            for (int i = 1; i < len + 4; i++) {
                lrc ^= cmd[i];
            }
            if (lrc != cmd[len + 4]) {
                return -1;
            }
            int command = cmd[3] & 0xff;
            byte pkg = cmd[4];
            int st = 0x0000;
            if (command == CMD_PRINT_GRAY) {
                if (len >= 6 && cmd[5] == 'A') {
                    printGray = ((cmd[7] & 0xff) << 8) | (cmd[8] & 0xff);
                }
            } else if (command == CMD_PRINT_DATA) {
                if (!paper) {
                    st = 0xFDA7;
                } else {
                    printed.write(cmd, 5, len - 2);
                }
            } else {
                st = 0xFFFF;
            }
            answer = new byte[]{0x02, 0x00, 0x04, (byte) command, pkg, (byte) (st >> 8), (byte) st, 0x03, 0};
            byte l = 0;
            for (int i = 1; i < 8; i++) {
                l ^= answer[i];
            }
            answer[8] = l;
            if (reply != null) {
                reply.set(answer);
            }
        }
        List<EventListener> ls;
        synchronized (this) {
            ls = new ArrayList<>(listeners);
        }
        for (EventListener l : ls) {
            l.onTransmitRawCmdRet(this, answer.clone());
        }
        return 0;
    }

    /** Paper in the SP printer (a test takes it out). */
    public synchronized void setPaper(boolean present) {
        paper = present;
    }

    /** The print data the SP printer has printed so far, in order. */
    public synchronized byte[] getPrintedData() {
        return printed.toByteArray();
    }

    /** The print gray level last set (-1: never). */
    public synchronized int getPrintGray() {
        return printGray;
    }

    /** Switches the status LEDs of the mask (0x10 blue, 0x20 green, 0x40 yellow, 0x80 red) on or off. */
    public synchronized int setLed(int mask, boolean on) {
        leds = on ? (leds | mask) : (leds & ~mask);
        return 0;
    }

    /** The mask of the LEDs lit. */
    public synchronized int getLed() {
        return leds;
    }
}
