package com.sunmi.pay.hardware.aidlv2.security;

import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the SUNMI pay SDK's security (key) options, the type the SUNMI crypto device takes:
 * the terminal's key storage. Keys are saved by index (in the clear or encrypted under a key
 * already saved), and the stored keys encrypt and decrypt data, give their check value and a
 * MAC, all with JCE DES/3DES (ECB). The storage is the device's, so it is shared by every option
 * object of the pay service and outlives a reconnect. Results: 0 done, below 0 an error.
 */
public class SecurityOptV2 {
    /** saveKey's encryptIndex for a key given in the clear. */
    public static final int PLAIN = -1;
    public static final int ERR_NO_KEY = -2;
    public static final int ERR_BAD_DATA = -3;

    private static final Map<Integer, byte[]> keys = new HashMap<>();
    private static final Map<Integer, byte[]> ksns = new HashMap<>();

    /** Saves keyValue at keyIndex; it is encrypted under the key at encryptIndex unless PLAIN. */
    public int saveKey(int keyIndex, byte[] keyValue, int encryptIndex) throws RemoteException {
        if (keyValue == null || (keyValue.length != 8 && keyValue.length != 16 && keyValue.length != 24)) return ERR_BAD_DATA;
        byte[] key = keyValue.clone();
        if (encryptIndex != PLAIN) {
            key = new byte[keyValue.length];
            int ret = crypt(encryptIndex, Cipher.DECRYPT_MODE, keyValue, key);
            if (ret != 0) return ret;
        }
        synchronized (keys) {
            keys.put(keyIndex, key);
        }
        return 0;
    }

    /** Saves a DUKPT initial key (encrypted under encryptIndex unless PLAIN) with its 10-byte KSN. */
    public int saveKeyDukpt(int keyIndex, byte[] ipek, byte[] ksn, int encryptIndex) throws RemoteException {
        if (ksn == null || ksn.length != 10) return ERR_BAD_DATA;
        int ret = saveKey(keyIndex, ipek, encryptIndex);
        if (ret == 0) {
            synchronized (keys) {
                ksns.put(keyIndex, ksn.clone());
            }
        }
        return ret;
    }

    /** Copies the KSN of the DUKPT key at keyIndex into ksnOut (10 bytes). */
    public int getDukptKsn(int keyIndex, byte[] ksnOut) throws RemoteException {
        synchronized (keys) {
            byte[] ksn = ksns.get(keyIndex);
            if (ksn == null) return ERR_NO_KEY;
            System.arraycopy(ksn, 0, ksnOut, 0, Math.min(ksn.length, ksnOut.length));
        }
        return 0;
    }

    /** Steps the transaction counter (the low 21 bits of the KSN) of the DUKPT key at keyIndex. */
    public int dukptIncreaseKSN(int keyIndex) throws RemoteException {
        synchronized (keys) {
            byte[] ksn = ksns.get(keyIndex);
            if (ksn == null) return ERR_NO_KEY;
            int counter = ((ksn[7] & 0x1F) << 16) | ((ksn[8] & 0xFF) << 8) | (ksn[9] & 0xFF);
            // A plain +1 that wraps 0x1FFFFF round to 0; the DUKPT standard (ANSI X9.24) skips
            // counters with more than ten one bits and stops at the top, which this stub does not.
            counter = (counter + 1) & 0x1FFFFF;
            ksn[7] = (byte) ((ksn[7] & 0xE0) | (counter >> 16));
            ksn[8] = (byte) (counter >> 8);
            ksn[9] = (byte) counter;
        }
        return 0;
    }

    /** The check value of the key at keyIndex: eight zero bytes encrypted with it, into kcvOut. */
    public int getKeyCheckValue(int keyIndex, byte[] kcvOut) throws RemoteException {
        byte[] out = new byte[8];
        int ret = crypt(keyIndex, Cipher.ENCRYPT_MODE, new byte[8], out);
        if (ret == 0) System.arraycopy(out, 0, kcvOut, 0, Math.min(8, kcvOut.length));
        return ret;
    }

    /** Encrypts dataIn (a multiple of 8 bytes) with the key at keyIndex into dataOut. */
    public int dataEncrypt(int keyIndex, byte[] dataIn, byte[] dataOut) throws RemoteException {
        // A DUKPT key encrypts here exactly as saved; the per-transaction key that DUKPT derives
        // from the KSN is never made.
        return crypt(keyIndex, Cipher.ENCRYPT_MODE, dataIn, dataOut);
    }

    /** Decrypts dataIn (a multiple of 8 bytes) with the key at keyIndex into dataOut. */
    public int dataDecrypt(int keyIndex, byte[] dataIn, byte[] dataOut) throws RemoteException {
        return crypt(keyIndex, Cipher.DECRYPT_MODE, dataIn, dataOut);
    }

    /**
     * ANSI X9.19 MAC of dataIn (zero padded to 8 bytes) with the key at keyIndex into macOut:
     * single-DES CBC with the key's left half, the last block then decrypted with the right half
     * and encrypted with the left half again.
     */
    public int calcMac(int keyIndex, byte[] dataIn, byte[] macOut) throws RemoteException {
        byte[] key;
        synchronized (keys) {
            key = keys.get(keyIndex);
        }
        if (key == null) return ERR_NO_KEY;
        if (dataIn == null || macOut == null || macOut.length < 8) return ERR_BAD_DATA;
        try {
            byte[] left = java.util.Arrays.copyOfRange(key, 0, 8);
            byte[] right = key.length > 8 ? java.util.Arrays.copyOfRange(key, 8, 16) : left;
            Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(left, "DES"));
            byte[] block = new byte[8];
            int blocks = Math.max(1, (dataIn.length + 7) / 8);
            for (int i = 0; i < blocks; i++) {
                for (int j = 0; j < 8 && i * 8 + j < dataIn.length; j++) block[j] ^= dataIn[i * 8 + j];
                block = des.doFinal(block);
            }
            Cipher rightDes = Cipher.getInstance("DES/ECB/NoPadding");
            rightDes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(right, "DES"));
            block = des.doFinal(rightDes.doFinal(block));
            System.arraycopy(block, 0, macOut, 0, 8);
            return 0;
        } catch (Exception e) {
            return ERR_BAD_DATA;
        }
    }

    private int crypt(int keyIndex, int mode, byte[] in, byte[] out) {
        byte[] key;
        synchronized (keys) {
            key = keys.get(keyIndex);
        }
        if (key == null) return ERR_NO_KEY;
        if (in == null || out == null || in.length % 8 != 0 || out.length < in.length) return ERR_BAD_DATA;
        try {
            Cipher cipher;
            if (key.length == 8) {
                cipher = Cipher.getInstance("DES/ECB/NoPadding");
                cipher.init(mode, new SecretKeySpec(key, "DES"));
            } else {
                byte[] k = new byte[24];
                System.arraycopy(key, 0, k, 0, 16);
                System.arraycopy(key, key.length == 24 ? 16 : 0, k, 16, 8);
                cipher = Cipher.getInstance("DESede/ECB/NoPadding");
                cipher.init(mode, new SecretKeySpec(k, "DESede"));
            }
            byte[] result = cipher.doFinal(in);
            System.arraycopy(result, 0, out, 0, result.length);
            return 0;
        } catch (Exception e) {
            return ERR_BAD_DATA;
        }
    }
}
