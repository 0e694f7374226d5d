package com.torrovik.cardterminal.hal;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;

/**
 * Common part of the hardware crypto devices: the log key slot every model writes, and whether
 * PIN entry uses the app's own on-screen keyboard.
 */
public abstract class AbstractCryptoDevice implements BaseCryptoDevice {

    private volatile boolean customKeyboard = false;

    @Override
    public abstract void saveLog(byte[] encKeyBuffer) throws CryptoDeviceException;

    @Override
    public boolean isCustomKeyboard() {
        return customKeyboard;
    }

    @Override
    public void setIsCustomKeyboard(boolean customKeyboard) {
        this.customKeyboard = customKeyboard;
    }
}
