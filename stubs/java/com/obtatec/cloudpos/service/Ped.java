package com.obtatec.cloudpos.service;

import android.os.Bundle;
import android.os.RemoteException;

import com.obtatec.cloudpos.aidl.pinpad.AidlPinpad;
import com.obtatec.cloudpos.aidl.pinpad.GetPinListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the PIN pad (PED) of the T1 device service: keys live in its tables (transport,
 * main and DUKPT keys by index, work keys by key type, 1 PIN, 2 data, 3 MAC, and index), encrypted
 * keys are decrypted under the key they name, data is enciphered with the data keys, MACs are ANSI
 * X9.19 (X9.9 for single-length keys) with the MAC keys, check values (key types 0 main, 14
 * transport, 3 to 5 the PIN, data and MAC work keys) are the first bytes of a zero block enciphered. A PIN entry is driven by press(): the PIN
 * block is ISO 9564 format 0 enciphered with the PIN work key.
 */
public class Ped extends AidlPinpad.Stub {
    /** Error codes of the crypto calls. */
    public static final int ERR_NO_KEY = -1, ERR_DATA = -2, ERR_PIN_LENGTH = -3;
    /** Work key types, as loadWorkKey takes them. */
    private static final int PIN_KEY = 1, DATA_KEY = 2, MAC_KEY = 3;

    private final Map<Integer, byte[]> transportKeys = new HashMap<>();
    private final Map<Integer, byte[]> mainKeys = new HashMap<>();
    private final Map<Integer, byte[]> workKeys = new HashMap<>();
    private final Map<Integer, byte[]> dukptKeys = new HashMap<>();
    private final Map<Integer, byte[]> dukptKsn = new HashMap<>();
    private int keyboardMode;

    private GetPinListener pinListener;
    private Bundle pinParam;
    private final StringBuilder pin = new StringBuilder();

    @Override
    public boolean loadTEK(int keyIdx, byte[] key, byte[] checkValue) {
        return store(transportKeys, keyIdx, key, checkValue);
    }

    @Override
    public boolean loadMainkey(int keyIdx, byte[] key, byte[] checkValue) {
        return store(mainKeys, keyIdx, key, checkValue);
    }

    @Override
    public boolean loadEncryptMainkey(int tekIdx, int keyIdx, byte[] key, byte[] checkValue) {
        return store(mainKeys, keyIdx, decryptKey(transportKeys.get(tekIdx), key), checkValue);
    }

    @Override
    public boolean loadWorkKey(int keyType, int mkIdx, int wkIdx, byte[] key, byte[] checkValue) {
        return store(workKeys, workKeyId(keyType, wkIdx), decryptKey(mainKeys.get(mkIdx), key), checkValue);
    }

    @Override
    public boolean loadDuKPTkey(int tekIdx, int keyIdx, byte[] ipek, byte[] ksn) {
        if (ksn == null || ksn.length != 10 || !store(dukptKeys, keyIdx, decryptKey(transportKeys.get(tekIdx), ipek), null))
            return false;
        dukptKsn.put(keyIdx, ksn.clone());
        return true;
    }

    @Override
    public byte[] getKeyCheckValue(int keyType, int keyIdx) {
        byte[] key = keyType == 0 ? mainKeys.get(keyIdx) : keyType == 14 ? transportKeys.get(keyIdx)
                : workKeys.get(workKeyId(keyType - 2, keyIdx));
        return key == null ? null : Arrays.copyOf(cipher(key, true, null, new byte[8]), 4);
    }

    @Override
    public boolean dukptKeyBdkToIpek(int keyIdx) {
        byte[] ksn = dukptKsn.get(keyIdx);
        if (ksn == null) return false;
        // the transaction counter is the low 21 bits of the KSN
        int counter = (((ksn[7] & 0x1f) << 16) | ((ksn[8] & 0xff) << 8) | (ksn[9] & 0xff)) + 1;
        if (counter > 0x1fffff) return false;
        ksn[7] = (byte) ((ksn[7] & 0xe0) | (counter >> 16));
        ksn[8] = (byte) (counter >> 8);
        ksn[9] = (byte) counter;
        return true;
    }

    @Override
    public byte[] getDUKPTKsn(int keyIdx, boolean current) {
        byte[] ksn = dukptKsn.get(keyIdx);
        return ksn == null ? null : ksn.clone();
    }

    @Override
    public int getMac(Bundle param, byte[] mac) {
        byte[] key = workKeys.get(workKeyId(MAC_KEY, param.getInt("wkeyid")));
        byte[] data = param.getByteArray("data");
        if (key == null) return ERR_NO_KEY;
        if (data == null || mac == null || mac.length < 8) return ERR_DATA;
        byte[] padded = Arrays.copyOf(data, Math.max(8, (data.length + 7) / 8 * 8));
        byte[] single = Arrays.copyOf(key, 8);
        byte[] chain = cipher(single, true, new byte[8], padded);
        byte[] last = Arrays.copyOfRange(chain, chain.length - 8, chain.length);
        if (key.length > 8) {
            // X9.19: the last block is deciphered with the right half and enciphered with the left
            last = cipher(Arrays.copyOfRange(key, 8, 16), false, null, last);
            last = cipher(single, true, null, last);
        }
        System.arraycopy(last, 0, mac, 0, 8);
        return 0;
    }

    @Override
    public int encryptByTdk(int keyIdx, byte mode, byte[] random, byte[] data, byte[] result) {
        return cryptByTdk(keyIdx, mode, data, random, result);
    }

    @Override
    public int cryptByTdk(int keyIdx, byte mode, byte[] data, byte[] random, byte[] result) {
        byte[] key = workKeys.get(workKeyId(DATA_KEY, keyIdx));
        if (key == null) return ERR_NO_KEY;
        if (data == null || data.length % 8 != 0 || result == null || result.length < data.length
                || (mode != 3 && mode != 4)) return ERR_DATA;
        byte[] out = cipher(key, mode == 3, random, data);
        System.arraycopy(out, 0, result, 0, out.length);
        return 0;
    }

    @Override
    public void setPinKeyboardMode(int mode) {
        keyboardMode = mode;
    }

    @Override
    public synchronized void getPin(Bundle param, GetPinListener listener) {
        pinParam = param;
        pinListener = listener;
        pin.setLength(0);
    }

    @Override
    public void stopGetPin() throws RemoteException {
        GetPinListener listener = endPin();
        if (listener != null) listener.onStopGetPin();
    }

    /**
     * Keys pressed by the cardholder: digits, 'B' back, 'C' cancel, 'E' enter. Keys pressed with
     * no entry running are lost, as on the device.
     */
    public void press(String keys) throws RemoteException {
        for (char key : keys.toCharArray()) {
            GetPinListener listener;
            synchronized (this) {
                listener = pinListener;
            }
            if (listener == null) return;
            int max = pinParam.getInt("maxlength", 12), min = pinParam.getInt("minlength", 4);
            if (Character.isDigit(key) && pin.length() < max) {
                pin.append(key);
                listener.onInputKey(pin.length(), "*");
            } else if (key == 'B' && pin.length() > 0) {
                pin.setLength(pin.length() - 1);
                listener.onInputKey(pin.length(), "*");
            } else if (key == 'C') {
                endPin().onCancelKeyPress();
            } else if (key == 'E') {
                if (pin.length() < min && pin.length() != 0) {
                    listener.onError(ERR_PIN_LENGTH);
                    continue;
                }
                byte[] pinKey = workKeys.get(workKeyId(PIN_KEY, pinParam.getInt("wkeyid")));
                if (pinKey == null) {
                    endPin().onError(ERR_NO_KEY);
                } else {
                    byte[] block = pin.length() == 0 ? null : cipher(pinKey, true, null, pinBlock(pin.toString(), pinParam.getString("pan")));
                    endPin().onConfirmInput(block);
                }
            }
        }
    }

    /** The mode the last setPinKeyboardMode chose. */
    public int getKeyboardMode() {
        return keyboardMode;
    }

    private synchronized GetPinListener endPin() {
        GetPinListener listener = pinListener;
        pinListener = null;
        pin.setLength(0);
        return listener;
    }

    /** ISO 9564 format 0: the PIN field XOR the 12 rightmost PAN digits before the check digit. */
    static byte[] pinBlock(String pin, String pan) {
        StringBuilder pinField = new StringBuilder(String.format("0%X", pin.length())).append(pin);
        while (pinField.length() < 16) pinField.append('F');
        String digits = pan == null ? "" : pan.replaceAll("\\D", "");
        String account = digits.length() > 1 ? digits.substring(0, digits.length() - 1) : "";
        account = "0000" + String.format("%12s", account.length() > 12 ? account.substring(account.length() - 12) : account).replace(' ', '0');
        byte[] block = new byte[8];
        for (int i = 0; i < 8; i++) {
            block[i] = (byte) (Integer.parseInt(pinField.substring(2 * i, 2 * i + 2), 16)
                    ^ Integer.parseInt(account.substring(2 * i, 2 * i + 2), 16));
        }
        return block;
    }

    private static boolean store(Map<Integer, byte[]> table, int idx, byte[] key, byte[] checkValue) {
        if (key == null || (key.length != 8 && key.length != 16 && key.length != 24)) return false;
        if (checkValue != null && checkValue.length > 0) {
            byte[] kcv = cipher(key, true, null, new byte[8]);
            if (!Arrays.equals(Arrays.copyOf(kcv, checkValue.length), checkValue)) return false;
        }
        table.put(idx, key.clone());
        return true;
    }

    /** Work keys are kept per key type and index. */
    private static int workKeyId(int keyType, int keyIdx) {
        return keyType << 16 | keyIdx;
    }

    private static byte[] decryptKey(byte[] under, byte[] encrypted) {
        if (under == null || encrypted == null || encrypted.length % 8 != 0) return null;
        return cipher(under, false, null, encrypted);
    }

    /** DES (8-byte key) or 3DES, ECB, or CBC when iv is given. */
    static byte[] cipher(byte[] key, boolean encrypt, byte[] iv, byte[] data) {
        try {
            boolean des = key.length == 8;
            byte[] k = key.length == 16 ? Arrays.copyOf(key, 24) : key;
            if (key.length == 16) System.arraycopy(key, 0, k, 16, 8);
            String mode = iv == null ? "/ECB/NoPadding" : "/CBC/NoPadding";
            Cipher c = Cipher.getInstance((des ? "DES" : "DESede") + mode);
            SecretKeySpec spec = new SecretKeySpec(k, des ? "DES" : "DESede");
            int op = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            if (iv == null) c.init(op, spec);
            else c.init(op, spec, new IvParameterSpec(iv));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
