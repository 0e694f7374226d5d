package com.torrovik.cardterminal.hal;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;

/**
 * Common part of the hardware crypto devices: the log key slot every model writes, whether PIN
 * entry uses the app's own on-screen keyboard, and the state of a running online PIN entry for
 * the models whose PIN pad answers through a listener (beginPin, finishPin, onlinePinEntered).
 */
public abstract class AbstractCryptoDevice implements BaseCryptoDevice {

    private volatile boolean customKeyboard = false;

    // State of the running PIN entry, guarded by pinMutex; onlinePinEntered waits on it.
    private final Object pinMutex = new Object();
    private boolean pinFinished = true;
    private boolean pinEntered;
    private boolean pinError;
    private boolean pinCancelled;
    private byte[] pinBlock;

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

    /** Marks a PIN entry as running; onlinePinEntered waits until finishPin ends it. */
    protected void beginPin() {
        synchronized (pinMutex) {
            pinFinished = false;
            pinEntered = false;
            pinError = false;
            pinCancelled = false;
            pinBlock = null;
        }
    }

    protected void finishPin(byte[] block, boolean cancelled, boolean error) {
        synchronized (pinMutex) {
            pinBlock = block;
            pinEntered = block != null;
            pinCancelled = cancelled;
            pinError = error;
            pinFinished = true;
            pinMutex.notifyAll();
        }
    }

    /**
     * Waits until the PIN entry ends, then copies the 8-byte PIN block into the caller's array:
     * 0 on success, 11008 on cancel, -1 on error and 5 otherwise.
     */
    @Override
    public int onlinePinEntered(byte[] pinBlock) {
        synchronized (pinMutex) {
            while (!pinFinished) {
                try {
                    pinMutex.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return 5;
                }
            }
            if (pinBlock != null && this.pinBlock != null && pinEntered) {
                System.arraycopy(this.pinBlock, 0, pinBlock, 0, 8);
                return 0;
            } else if (pinCancelled) {
                return 11008;
            } else {
                return pinError ? -1 : 5;
            }
        }
    }

    @Override
    public void cancel() {
        synchronized (pinMutex) {
            if (!pinFinished) {
                finishPin(null, true, false);
            }
        }
    }
}
