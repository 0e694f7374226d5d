package com.odm.tty;

import stubs.serial.SerialLine;

/**
 * Stand-in for the ODM tty library of the P2000L (a serial port by device path). The port is the
 * stubs.serial.SerialLine attached under the same path; opening a path with nothing attached fails
 * as a missing device does.
 */
public class TtyDevice {
    private final String path;
    private SerialLine line;
    private boolean configured;

    public TtyDevice(String path) {
        this.path = path;
    }

    /** Opens the port; returns a descriptor (>= 0) or -1 when there is no such device. */
    public int ttyOpen(int flags) {
        line = SerialLine.find(path);
        return line == null ? -1 : Math.abs(path.hashCode() % 1000);
    }

    public boolean isOpened() {
        return line != null;
    }

    public int ttyClose() {
        if (line == null) return -1;
        line = null;
        configured = false;
        return 0;
    }

    /** Sets the line: 0 when the values are valid, -1 otherwise. */
    public int ttyInit(int baudRate, byte dataBits, byte stopBits, byte parity) {
        configured = line != null && baudRate > 0 && dataBits >= 5 && dataBits <= 8
                && (stopBits == 1 || stopBits == 2) && parity >= 0 && parity <= 4;
        return configured ? 0 : -1;
    }

    /** Sets the port up as a USB gadget serial port, which has no line settings. */
    public int ttyUsbInit(boolean block) {
        configured = line != null;
        return configured ? 0 : -1;
    }

    /** Reads what has arrived: the count, 0 when nothing, -1 when the port is not open. */
    public int ttyRead(byte[] buffer) {
        return ttyRead(buffer, buffer.length);
    }

    public int ttyRead(byte[] buffer, int len) {
        if (line == null) return -1;
        return line.read(buffer, len, 0);
    }

    public int ttyWrite(byte[] data) {
        return ttyWrite(data, data.length);
    }

    /** Writes len bytes; returns the count written, -1 when the port is not open. */
    public int ttyWrite(byte[] data, int len) {
        if (line == null) return -1;
        return line.write(data, len);
    }
}
