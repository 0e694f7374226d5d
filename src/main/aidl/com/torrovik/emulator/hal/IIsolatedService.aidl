// Binder interface of IsolatedService, the root check run in an isolated process.
package com.torrovik.emulator.hal;

interface IIsolatedService {
    // True when the mount table (or, on a single hint, the native detector) shows Magisk.
    boolean isMagiskPresent();
}
