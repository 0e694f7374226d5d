/*
 * Loads the native3 library once, when the class loads; detectMagisk returns b() and initialize
 * calls c().
 */
package com.torrovik.emulator.hal;

public class NativeMagiskDetector {

    static {
        System.loadLibrary("native3");
    }

    public boolean detectMagisk() {
        return b();
    }
    public void initialize() {
         c();
    }

    private native void c();
    public native boolean b();
}
