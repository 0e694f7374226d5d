/*
 * Immutable pair of rendered row bytes and their row count, which doWork computes as the byte
 * length divided by DataCollecter.ONELINE.
 */
package com.tormerix.printService;

/**
 * Print rows ready for the printer: line rows of 48 bytes each.
 */
public class PrintStackBean {
    private final byte[] data;
    private final int line;

    public PrintStackBean(byte[] data, int line) {
        this.data = data;
        this.line = line;
    }

    public byte[] getData() {
        return data;
    }

    public int getLine() {
        return line;
    }
}
