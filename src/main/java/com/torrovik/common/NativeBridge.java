/*
 * Loads a native library on class load and wraps two native methods in public calls.
 */
package com.torrovik.common;

public class NativeBridge {

    static {
        System.loadLibrary("native5");
    }

    public byte[] readBytes() {
        return b();
    }

    public void writeByte(int pos, byte b) {
        c(pos, b);
    }

    private native void c(int pos, byte b);

    private native byte[] b();
}
