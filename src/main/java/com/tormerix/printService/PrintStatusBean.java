/*
 * Immutable pair of a slice's row bytes and its status code, both fixed at construction and
 * returned as given, without any checks.
 */
package com.tormerix.printService;

/**
 * A slice taken from PrintStack: its rows and status (0 wait, 1 slice, 2 last slice).
 */
public class PrintStatusBean {
    private final byte[] data;
    private final int status;

    public PrintStatusBean(byte[] data, int status) {
        this.data = data;
        this.status = status;
    }

    public byte[] getData() {
        return data;
    }

    public int getStatus() {
        return status;
    }
}
