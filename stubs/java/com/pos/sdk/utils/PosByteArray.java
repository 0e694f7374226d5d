/*
 * Stand-in for the P2000L device SDK's PosByteArray: the out-buffer the SDK fills (bytes and length).
 */
package com.pos.sdk.utils;

public class PosByteArray {
    public byte[] buffer;
    public int len;

    public PosByteArray() {
    }

    /** Fills the buffer with the given bytes (used by the stand-in's device calls). */
    public void set(byte[] data) {
        buffer = data == null ? null : data.clone();
        len = data == null ? 0 : data.length;
    }
}
