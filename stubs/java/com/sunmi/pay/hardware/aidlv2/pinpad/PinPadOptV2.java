package com.sunmi.pay.hardware.aidlv2.pinpad;

import android.os.RemoteException;

import com.sunmi.pay.hardware.aidlv2.security.SecurityOptV2;

/**
 * Stand-in for the SUNMI pay SDK's PIN pad options, the type the SUNMI crypto device takes: a PIN
 * entry is started for a card number and a PIN key saved in the security options' key storage;
 * the cardholder's keys (given by a run or test through inputPin / cancelInputPin) reach the
 * listener, and a confirmed PIN comes back as an ISO 9564 format 0 PIN block encrypted with that
 * key. Results: 0 done, below 0 an error.
 */
public class PinPadOptV2 {
    public static final int ERR_BUSY = -1;
    public static final int ERR_NO_ENTRY = -2;
    public static final int ERR_PIN_LENGTH = -4;

    /** What the PIN pad tells during an entry. */
    public interface PinPadListener {
        void onPinLength(int length);

        void onConfirm(byte[] pinBlock);

        void onCancel();

        void onError(int code);
    }

    private String pan;
    private int pinKeyIndex;
    private int minLength;
    private int maxLength;
    private PinPadListener listener;

    /** Starts a PIN entry; only one runs at a time. */
    public synchronized int initPinPad(String pan, int pinKeyIndex, int minLength, int maxLength, PinPadListener listener) throws RemoteException {
        if (this.listener != null) return ERR_BUSY;
        if (pan == null || listener == null) return ERR_NO_ENTRY;
        this.pan = pan;
        this.pinKeyIndex = pinKeyIndex;
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.listener = listener;
        return 0;
    }

    /** The cardholder types digits and presses enter. */
    public int inputPin(String digits) throws RemoteException {
        PinPadListener l;
        synchronized (this) {
            l = listener;
        }
        if (l == null) return ERR_NO_ENTRY;
        for (int i = 1; i <= digits.length(); i++) l.onPinLength(i);
        if (digits.length() < minLength || digits.length() > maxLength || !digits.matches("[0-9]*")) {
            finish();
            l.onError(ERR_PIN_LENGTH);
            return ERR_PIN_LENGTH;
        }
        byte[] clear = new byte[8];
        String pinField = String.format("0%X%s", digits.length(), digits) + "FFFFFFFFFFFFFF";
        String digitsOfPan = pan.length() > 1 ? pan.substring(0, pan.length() - 1) : "";
        digitsOfPan = "000000000000" + digitsOfPan;
        String panField = "0000" + digitsOfPan.substring(digitsOfPan.length() - 12);
        for (int i = 0; i < 8; i++) {
            clear[i] = (byte) (Integer.parseInt(pinField.substring(2 * i, 2 * i + 2), 16)
                    ^ Integer.parseInt(panField.substring(2 * i, 2 * i + 2), 16));
        }
        byte[] block = new byte[8];
        int ret = new SecurityOptV2().dataEncrypt(pinKeyIndex, clear, block);
        finish();
        if (ret != 0) {
            l.onError(ret);
            return ret;
        }
        l.onConfirm(block);
        return 0;
    }

    /** Ends the running entry, as the cancel key does. */
    public int cancelInputPin() throws RemoteException {
        PinPadListener l;
        synchronized (this) {
            l = listener;
        }
        if (l == null) return ERR_NO_ENTRY;
        finish();
        l.onCancel();
        return 0;
    }

    private synchronized void finish() {
        listener = null;
    }
}
