/*
 * Holds the model-independent part of a crypto device: the on-screen keyboard flag with its button
 * views, and a small state machine for online PIN entry. A subclass calls beginPin before it
 * starts its pad and forwards the pad's events to pinLength, pinConfirmed, pinCancelled or
 * pinFailed. Every ending path goes through finishPin, which stores the result under pinMutex and
 * wakes the threads blocked in onlinePinEntered. cancel ends a running entry from outside in the
 * same way. The class also supplies the 8-byte padding used around block encryption, and its
 * removal.
 */
package com.torrovik.cardterminal.hal;

import android.view.View;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.utils.logger.Logger;

import java.util.HashMap;

/**
 * Common part of the hardware crypto devices: the log key slot every model writes, whether PIN
 * entry uses the app's own on-screen keyboard, and the state of a running online PIN entry for
 * the models whose PIN pad answers through a listener (beginPin, the pin* reports that tell the
 * PinPadCallback and end the entry, onlinePinEntered).
 */
public abstract class AbstractCryptoDevice implements BaseCryptoDevice {

    /**
     * volatile, so a value written by one thread is seen by readers on another without a lock.
     */
    private volatile boolean customKeyboard = false;

    // State of the running PIN entry, guarded by pinMutex; onlinePinEntered waits on it.
    private final Object pinMutex = new Object();
    /**
     * Starts true, so onlinePinEntered returns at once when no entry was ever begun. It returns 5
     * then, because nothing was entered, cancelled or failed.
     */
    private boolean pinFinished = true;
    private boolean pinEntered;
    private boolean pinError;
    private boolean pinCancelled;
    private byte[] pinBlock;
    /**
     * This is the last digit count the pad reported; pinLength compares each new count with it to
     * tell a press from a clear or a back.
     */
    private int pinLength;

    /**
     * Each user copies the callback into a local before the null check, so a concurrent
     * setPinPadCallback(null) cannot cause a null call.
     */
    private volatile PinPadCallback pinPadCallback;
    /**
     * Guarded by synchronizing on the map itself.
     */
    private final HashMap<String, View> pinButtons = new HashMap<>();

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

    @Override
    public void setPinPadCallback(PinPadCallback callback) {
        this.pinPadCallback = callback;
    }

    @Override
    public void setPinPadUIButtons(HashMap<String, View> buttons) {
        // The button views are only recorded when isCustomKeyboard is true.
        if (isCustomKeyboard() && buttons != null && !buttons.isEmpty()) {
            // Clearing first replaces the whole set, so button keys from an earlier call do not
            // linger.
            synchronized (pinButtons) {
                pinButtons.clear();
                pinButtons.putAll(buttons);
            }
        }
    }

    /** Marks a PIN entry as running; onlinePinEntered waits until finishPin ends it. */
    protected void beginPin() {
        synchronized (pinMutex) {
            // All fields are reset together under the lock, so a waiter never sees the new running
            // state mixed with the last entry's result.
            pinLength = 0;
            pinFinished = false;
            pinEntered = false;
            pinError = false;
            pinCancelled = false;
            pinBlock = null;
        }
    }

    /** The PIN pad shows length digits: a digit was added, the entry cleared, or a digit taken back. */
    protected void pinLength(int length) {
        PinPadCallback callback = pinPadCallback;
        if (callback != null) {
            // Going from 3 to 4 is a press, 4 to 0 a clear and 4 to 3 a back. A repeated nonzero
            // length also counts as a back, and 0 after 0 as a clear.
            if (length > pinLength) callback.onNumPressed();
            else if (length == 0) callback.onClearPressed();
            else callback.onBackPressed();
        }
        pinLength = length;
    }

    /** The cardholder confirmed; block is the PIN block, or null when no PIN was entered. */
    protected void pinConfirmed(byte[] block) {
        PinPadCallback callback = pinPadCallback;
        if (callback != null) callback.onOkPressed();
        // A null block leaves pinEntered false, so onlinePinEntered then returns 5 rather than 0.
        finishPin(block, false, false);
    }

    protected void pinCancelled() {
        PinPadCallback callback = pinPadCallback;
        if (callback != null) callback.onCancelPressed();
        // onlinePinEntered reports this ending as 11008.
        finishPin(null, true, false);
    }

    protected void pinFailed(int code) {
        Logger.instance().e(getClass().getName(), "PIN entry error " + code);
        PinPadCallback callback = pinPadCallback;
        if (callback != null) callback.onCancelPressed();
        // The callback hears a cancel here too; only the error flag makes onlinePinEntered return
        // -1 instead of 11008.
        finishPin(null, false, true);
    }

    protected void finishPin(byte[] block, boolean cancelled, boolean error) {
        synchronized (pinMutex) {
            pinBlock = block;
            pinEntered = block != null;
            pinCancelled = cancelled;
            pinError = error;
            pinFinished = true;
            // notifyAll wakes every waiter, and each one re-checks pinFinished in its loop. A
            // later finish overwrites this result.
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
            // The loop guards against spurious wakeups: only pinFinished, set by finishPin, ends
            // the wait.
            while (!pinFinished) {
                try {
                    pinMutex.wait();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller and returns 5 without waiting
                    // longer. The PIN entry itself is not ended.
                    Thread.currentThread().interrupt();
                    return 5;
                }
            }
            // Success needs a caller array, a stored block and the entered flag. Exactly 8 bytes
            // are copied, so both arrays must hold at least 8.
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
            // Only a running entry is ended, so a finished entry keeps its result. finishPin takes
            // pinMutex again, which Java's reentrant monitors allow. The PinPadCallback is not
            // told.
            if (!pinFinished) {
                finishPin(null, true, false);
            }
        }
    }

    /**
     * Pads the data up to a multiple of 8, filling with bytes equal to the pad count. It always
     * adds between 1 and 8 bytes, so 13 bytes become 16 (three bytes of 0x03) and 16 bytes become
     * 24 (eight bytes of 0x08). Empty input becomes eight bytes of 0x08.
     */
    protected byte[] getPadding(byte[] data) {
        int pos = data.length % 8;
        int num = 8 - pos;
        byte[] paddingData = new byte[data.length + num];
        System.arraycopy(data, 0, paddingData, 0, data.length);
        for (int i = 0; i < num; i++) {
            paddingData[data.length + i] = (byte) num;
        }
        return paddingData;
    }

    /** Strips the padding of getPadding; a last byte that is no pad count gives the error. */
    protected byte[] removePadding(byte[] data, CryptoDeviceErrors error) throws CryptoDeviceException {
        // Java bytes are signed, so a last byte above 0x7F reads as negative and fails the range
        // check. Empty input gives 0 and fails too.
        int num = data.length == 0 ? 0 : data[data.length - 1];
        // The pad count may not exceed the array; a 3-byte array ending in 0x05, for example,
        // throws. Only the last byte is checked, and the other pad bytes are dropped whatever they
        // hold.
        if (num < 1 || num > 8 || num > data.length) {
            throw new CryptoDeviceException(error);
        }
        byte[] resultData = new byte[data.length - num];
        System.arraycopy(data, 0, resultData, 0, resultData.length);
        return resultData;
    }
}
