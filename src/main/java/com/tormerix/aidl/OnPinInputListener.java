/*
 * Callbacks of one PIN entry: key presses as they happen, the keyboard layout, then confirm,
 * cancel or an error code at the end.
 */
package com.tormerix.aidl;

/**
 * Events of a PIN entry on the PIN pad.
 */
public interface OnPinInputListener {
    /** A key was pressed: the count of digits entered, and the key code. */
    void onInput(int len, int key);

    /** The keyboard is shown with these key values, in layout order. */
    void onPinpadShow(byte[] keys);

    /** The PIN is entered: its PIN block (null for offline or bypass), and whether no block was made. */
    void onConfirm(byte[] pinBlock, boolean isNonePin);

    void onCancel();

    void onError(int errorCode);
}
