/*
 * Stand-in for the P2000L device SDK's PosSecurityManager: the PED (PIN entry device) of the
 * terminal. It keeps keys by (key type, index) with their algorithm (DES/3DES or SM4), loads keys
 * in plain or under another stored key with an optional check value, runs DES/SM4 and MACs with
 * stored keys, makes KCVs, keeps named key entries, DUKPT key groups, and runs PIN entry: a PIN
 * request shows the keyboard to the registered listeners and the PIN typed (given by a test
 * through inputPin) comes back as an ISO 9564 format 0 PIN block under the chosen key.
 * No state-secret (GM) chip is fitted: the Gm* calls throw, as on a device without one.
 */
package com.pos.sdk.security;

import com.pos.sdk.utils.PosByteArray;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

public class PosSecurityManager {

    public interface EventListener {
        void onPedPinBlockRet(PosSecurityManager manager, int errorCode, byte[] pin);

        void onPedVerifyPin(PosSecurityManager manager, int pinType, byte[] result);

        void onKeyboardInput(PosSecurityManager manager, int key);

        void onKeyboardShow(PosSecurityManager manager, byte[] keyData, int timeout);

        void onInfo(PosSecurityManager manager, int type, int code);

        void onPedKeyManageRet(PosSecurityManager manager, int ret);

        void onHwSelfCheckRet(PosSecurityManager manager, int type, int code);

        void onHwSensorTriggered(PosSecurityManager manager, int type, byte[] data1, byte[] data2);

        void onError(PosSecurityManager manager, int type, int code);
    }

    public static final int ALG_DES = 0;
    public static final int ALG_SM4 = 32;
    /** Error codes of the PED. */
    public static final int ERR_NO_KEY = -1;
    public static final int ERR_KCV = -2;
    public static final int ERR_PARAM = -3;
    public static final int ERR_TLK_EXISTS = 65223;
    /** onError codes: PIN entry ended by cancel. */
    public static final int PIN_CANCEL = 65531;
    private static final int ONLINE_PIN = 131;
    private static final int OFFLINE_PIN = 134;

    private static final PosSecurityManager instance = new PosSecurityManager();

    private static class PedKey {
        final byte[] value;
        final int alg;

        PedKey(byte[] value, int alg) {
            this.value = value;
            this.alg = alg;
        }
    }

    private static class DukptGroup {
        byte[] ipek;
        byte[] ksn;
    }

    private final List<EventListener> listeners = new ArrayList<>();
    private final Map<String, PedKey> keys = new HashMap<>();
    private final Map<String, byte[]> entries = new TreeMap<>();
    private final Map<Integer, DukptGroup> dukpt = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private byte[] keyLayout = "123456789\u0000\u00010\u0002\u0003".getBytes();
    private int writeKeyResult = -1;

    // the PIN request waiting for the holder's keys
    private int pinType = 0;
    private int pinMode;
    private int pinKeyIdx;
    private byte[] pinPan;
    private String pinLens;

    public static PosSecurityManager getDefault() {
        return instance;
    }

    public synchronized void registerListener(EventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unregisterListener(EventListener listener) {
        listeners.remove(listener);
    }

    private synchronized List<EventListener> listeners() {
        return new ArrayList<>(listeners);
    }

    // ---------------------------------------------------------------- keys

    private static String slot(int type, int idx) {
        return type + ":" + idx;
    }

    private PedKey key(int type, int idx) {
        return keys.get(slot(type, idx));
    }

    /** True when a key is stored at (type, idx). */
    public int PedKeyExist(int type, int idx) {
        return key(type, idx) != null ? 0 : ERR_NO_KEY;
    }

    /**
     * Writes key dstType/dstIdx. With srcType 0 the key is plain, else it is decrypted (ECB) with
     * the stored key srcType/srcIdx. With kcvMode 1, checkBuf = [n, kcv(n)] must match the first n
     * bytes of the new key's encryption of zeros.
     */
    public synchronized int PedWriteKey(int srcType, int srcIdx, int dstType, int dstIdx, int alg, byte[] keyValue,
                                        int kcvMode, byte[] checkBuf) {
        if (keyValue == null || keyValue.length == 0) {
            return ERR_PARAM;
        }
        if (alg == ALG_SM4 ? keyValue.length != 16 : keyValue.length % 8 != 0 || keyValue.length > 24) {
            return ERR_PARAM;
        }
        byte[] clear = keyValue;
        if (srcType != 0) {
            PedKey src = key(srcType, srcIdx);
            if (src == null) {
                return ERR_NO_KEY;
            }
            clear = crypt(src, false, false, keyValue);
        } else if (dstType == 1 && key(1, dstIdx) != null) {
            return ERR_TLK_EXISTS;
        }
        PedKey dst = new PedKey(clear.clone(), alg);
        if (kcvMode == 1) {
            if (!kcvMatches(dst, checkBuf)) {
                return ERR_KCV;
            }
        }
        keys.put(slot(dstType, dstIdx), dst);
        return 0;
    }

    private boolean kcvMatches(PedKey key, byte[] checkBuf) {
        if (checkBuf == null || checkBuf.length < 1 || checkBuf[0] <= 0 || checkBuf.length < 1 + checkBuf[0]) {
            return false;
        }
        byte[] kcv = crypt(key, true, false, new byte[blockSize(key)]);
        int n = Math.min(checkBuf[0], kcv.length);
        return Arrays.equals(Arrays.copyOf(kcv, n), Arrays.copyOfRange(checkBuf, 1, 1 + n));
    }

    /** mode 0: ECB decrypt, 1: ECB encrypt, 2: CBC decrypt, 3: CBC encrypt (zero IV). */
    public int PedCalcDes(int type, int idx, int mode, byte[] dataIn, PosByteArray dataOut) {
        PedKey k = key(type, idx);
        if (k == null) {
            return ERR_NO_KEY;
        }
        if (dataIn == null || dataIn.length % blockSize(k) != 0 || mode < 0 || mode > 3) {
            return ERR_PARAM;
        }
        dataOut.set(crypt(k, mode == 1 || mode == 3, mode >= 2, dataIn));
        return 0;
    }

    /**
     * MAC of data (zero-padded to the block) with the stored key. mode 0: XOR of all blocks, then
     * encrypted; 1: CBC-MAC with the full key (X9.9); 2: CBC with the left key half, the last block
     * with the full key (X9.19); 3: the XOR block as hex text, its halves chained through the key
     * (UnionPay ECB).
     */
    public int PedGetMac(int type, int idx, int mode, byte[] dataIn, PosByteArray macOut) {
        PedKey k = key(type, idx);
        if (k == null) {
            return ERR_NO_KEY;
        }
        if (dataIn == null) {
            return ERR_PARAM;
        }
        int bs = blockSize(k);
        byte[] data = Arrays.copyOf(dataIn, Math.max(bs, (dataIn.length + bs - 1) / bs * bs));
        byte[] x = new byte[bs];
        switch (mode) {
            case 0:
                for (int i = 0; i < data.length; i += bs) {
                    xor(x, data, i);
                }
                macOut.set(crypt(k, true, false, x));
                return 0;
            case 1: {
                byte[] c = crypt(k, true, true, data);
                macOut.set(Arrays.copyOfRange(c, c.length - bs, c.length));
                return 0;
            }
            case 2: {
                PedKey left = k.alg == ALG_SM4 || k.value.length == 8 ? k
                        : new PedKey(Arrays.copyOf(k.value, 8), k.alg);
                for (int i = 0; i < data.length - bs; i += bs) {
                    xor(x, data, i);
                    x = crypt(left, true, false, x);
                }
                xor(x, data, data.length - bs);
                macOut.set(crypt(k, true, false, x));
                return 0;
            }
            case 3: {
                for (int i = 0; i < data.length; i += bs) {
                    xor(x, data, i);
                }
                byte[] hex = hex(x).getBytes();
                byte[] r = crypt(k, true, false, Arrays.copyOf(hex, bs));
                xor(r, hex, bs);
                r = crypt(k, true, false, r);
                macOut.set(Arrays.copyOf(hex(r).getBytes(), bs));
                return 0;
            }
            default:
                return ERR_PARAM;
        }
    }

    /** KCV of key type/idx: checkMode 0 encrypts the checkBuf[0] bytes after it (zeros if absent). */
    public int PedGetKcv(int type, int idx, PedKcvInfo kcvInfo, PosByteArray kcvOut) {
        PedKey k = key(type, idx);
        if (k == null) {
            return ERR_NO_KEY;
        }
        int bs = blockSize(k);
        byte[] data = new byte[bs];
        if (kcvInfo != null && kcvInfo.checkBuf != null && kcvInfo.checkBuf.length > 1) {
            int n = Math.min(kcvInfo.checkBuf[0] & 0xff, Math.min(bs, kcvInfo.checkBuf.length - 1));
            System.arraycopy(kcvInfo.checkBuf, 1, data, 0, n);
        }
        kcvOut.set(crypt(k, true, false, data));
        return 0;
    }

    /** Wipes every key, key entry and DUKPT group. */
    public synchronized int PedErase() {
        keys.clear();
        entries.clear();
        dukpt.clear();
        return 0;
    }

    public int PedGetRandom(int len, PosByteArray out) {
        if (len <= 0) {
            return ERR_PARAM;
        }
        byte[] r = new byte[len];
        random.nextBytes(r);
        out.set(r);
        return 0;
    }

    /** The application's report of its last key write (0 ok); kept for the system. */
    public int SysSetWriteKeyResult(int result) {
        writeKeyResult = result;
        return 0;
    }

    public int PedSetWriteKeyResult(int type, int result) {
        writeKeyResult = result;
        return 0;
    }

    /** Last key write result reported by the application (-1: none). */
    public int getWriteKeyResult() {
        return writeKeyResult;
    }

    /** mode as in PedCalcDes, with a key given in the call and an IV for the CBC modes. */
    public int PedCalcDesEx(int mode, byte[] keyValue, byte[] dataIn, byte[] iv, PosByteArray dataOut) {
        if (keyValue == null || dataIn == null || dataIn.length % 8 != 0 || mode < 0 || mode > 3) {
            return ERR_PARAM;
        }
        PedKey k = new PedKey(keyValue, ALG_DES);
        byte[] data = dataIn.clone();
        if (mode == 3 && iv != null) {
            xor(data, iv, 0);
        }
        byte[] out = crypt(k, mode == 1 || mode == 3, mode >= 2, data);
        if (mode == 2 && iv != null) {
            xor(out, iv, 0);
        }
        dataOut.set(out);
        return 0;
    }

    // ---------------------------------------------------------------- named key entries

    public synchronized int PedSetKeyEntry(String name, byte[] data) {
        if (name == null || data == null) {
            return ERR_PARAM;
        }
        entries.put(name, data.clone());
        return 0;
    }

    public synchronized int PedGetKeyEntry(String name, PosByteArray out) {
        byte[] data = entries.get(name);
        if (data == null) {
            return ERR_NO_KEY;
        }
        out.set(data);
        return 0;
    }

    public synchronized String[] PedListKeyEntry(String prefix) {
        List<String> names = new ArrayList<>();
        for (String name : entries.keySet()) {
            if (prefix == null || name.startsWith(prefix)) {
                names.add(name);
            }
        }
        return names.toArray(new String[0]);
    }

    public synchronized int PedDeleteKeyEntry(String name) {
        return entries.remove(name) != null ? 0 : ERR_NO_KEY;
    }

    // ---------------------------------------------------------------- DUKPT (ANSI X9.24, 3DES)

    /** mode 0: plain IPEK; 1: IPEK encrypted under the DUKPT TLK (type 1, index 1). */
    public synchronized int PedWriteTIK(int group, int mode, int len, byte[] tik, byte[] ksn, PedKcvInfo kcvInfo) {
        if (tik == null || ksn == null || ksn.length != 10 || (len != 8 && len != 16)) {
            return ERR_PARAM;
        }
        byte[] ipek = Arrays.copyOf(tik, len);
        if (mode == 1) {
            PedKey tlk = key(1, 1);
            if (tlk == null) {
                return ERR_NO_KEY;
            }
            ipek = crypt(tlk, false, false, ipek);
        }
        if (ipek.length == 8) {
            ipek = Arrays.copyOf(ipek, 16);
            System.arraycopy(ipek, 0, ipek, 8, 8);
        }
        if (kcvInfo != null && kcvInfo.checkMode == 1 && !kcvMatches(new PedKey(ipek, ALG_DES), kcvInfo.checkBuf)) {
            return ERR_KCV;
        }
        DukptGroup g = new DukptGroup();
        g.ipek = ipek;
        g.ksn = ksn.clone();
        dukpt.put(group, g);
        return 0;
    }

    public synchronized int PedGetDukptKsn(int group, PosByteArray ksnOut) {
        DukptGroup g = dukpt.get(group);
        if (g == null) {
            return ERR_NO_KEY;
        }
        ksnOut.set(g.ksn);
        return 0;
    }

    public synchronized int PedDukptIncreaseKsn(int group) {
        DukptGroup g = dukpt.get(group);
        if (g == null) {
            return ERR_NO_KEY;
        }
        int counter = (((g.ksn[7] & 0x1f) << 16) | ((g.ksn[8] & 0xff) << 8) | (g.ksn[9] & 0xff)) + 1;
        if (counter > 0x1fffff) {
            return ERR_PARAM;
        }
        g.ksn[7] = (byte) ((g.ksn[7] & 0xe0) | (counter >> 16));
        g.ksn[8] = (byte) (counter >> 8);
        g.ksn[9] = (byte) counter;
        return 0;
    }

    /** The current transaction key of the group, the variant mask applied. */
    private byte[] dukptKey(DukptGroup g, byte[] variant) {
        byte[] key = g.ipek.clone();
        byte[] reg = Arrays.copyOfRange(g.ksn, 2, 10);
        reg[5] &= (byte) 0xe0;
        reg[6] = 0;
        reg[7] = 0;
        int counter = ((g.ksn[7] & 0x1f) << 16) | ((g.ksn[8] & 0xff) << 8) | (g.ksn[9] & 0xff);
        for (int bit = 0x100000; bit > 0; bit >>= 1) {
            if ((counter & bit) != 0) {
                reg[5] |= (byte) (bit >> 16);
                reg[6] |= (byte) (bit >> 8);
                reg[7] |= (byte) bit;
                key = nonReversibleKey(key, reg);
            }
        }
        for (int i = 0; i < 16; i++) {
            key[i] ^= variant[i % 8];
        }
        return key;
    }

    private byte[] nonReversibleKey(byte[] key, byte[] data) {
        byte[] out = new byte[16];
        for (int half = 0; half < 2; half++) {
            byte[] k = key.clone();
            if (half == 0) {
                byte[] mask = {(byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, 0, 0, 0, 0};
                for (int i = 0; i < 16; i++) {
                    k[i] ^= mask[i % 8];
                }
            }
            byte[] right = Arrays.copyOfRange(k, 8, 16);
            byte[] msg = data.clone();
            xor(msg, right, 0);
            byte[] r = crypt(new PedKey(Arrays.copyOf(k, 8), ALG_DES), true, false, msg);
            xor(r, right, 0);
            System.arraycopy(r, 0, out, half == 0 ? 0 : 8, 8);
        }
        return out;
    }

    private static final byte[] PIN_VARIANT = {0, 0, 0, 0, 0, 0, 0, (byte) 0xFF};
    private static final byte[] MAC_VARIANT = {0, 0, 0, 0, 0, 0, (byte) 0xFF, 0};
    private static final byte[] DATA_VARIANT = {0, 0, 0, 0, 0, (byte) 0xFF, 0, 0};

    /** MAC of dataIn with the MAC key of the group: macBlock as the mode of PedGetMac. */
    public synchronized int PedGetMacDukpt(int group, int macBlock, byte[] dataIn, PosByteArray macOut, PosByteArray ksnOut) {
        DukptGroup g = dukpt.get(group);
        if (g == null) {
            return ERR_NO_KEY;
        }
        String tmp = slot(-1, group);
        keys.put(tmp, new PedKey(dukptKey(g, MAC_VARIANT), ALG_DES));
        try {
            int ret = PedGetMac(-1, group, macBlock, dataIn, macOut);
            ksnOut.set(g.ksn);
            return ret;
        } finally {
            keys.remove(tmp);
        }
    }

    /** desBlock: 0 ECB, 1 CBC with iv; mode 1 encrypts, 0 decrypts, with the data key of the group. */
    public synchronized int PedDukptDes(int group, int desBlock, byte[] iv, int mode, byte[] dataIn, PosByteArray ksnOut,
                                        PosByteArray dataOut) {
        DukptGroup g = dukpt.get(group);
        if (g == null) {
            return ERR_NO_KEY;
        }
        byte[] k = dukptKey(g, DATA_VARIANT);
        PedKey variant = new PedKey(k, ALG_DES);
        byte[] dataKey = new byte[16];
        System.arraycopy(crypt(variant, true, false, Arrays.copyOf(k, 8)), 0, dataKey, 0, 8);
        System.arraycopy(crypt(variant, true, false, Arrays.copyOfRange(k, 8, 16)), 0, dataKey, 8, 8);
        int ret = PedCalcDesEx(desBlock == 1 ? (mode == 1 ? 3 : 2) : (mode == 1 ? 1 : 0), dataKey, dataIn, iv, dataOut);
        ksnOut.set(g.ksn);
        return ret;
    }

    // ---------------------------------------------------------------- PIN entry

    public int PedSetKeyLayout(byte[] layout, int mode) {
        if (layout == null || layout.length == 0) {
            return ERR_PARAM;
        }
        keyLayout = layout.clone();
        return 0;
    }

    public int PedSetKeyLayoutEx(byte[] layout, int mode, boolean cancelMode) {
        return PedSetKeyLayout(layout, mode);
    }

    /**
     * Starts online PIN entry: mode 1 with the PIN key (type 3) at keyIdx, mode 2 with DUKPT group
     * keyIdx; pan holds 16 ASCII digits (PAN block). The keyboard is shown to the listeners; the
     * PIN block follows when the holder has typed (inputPin).
     */
    public int PedGetPinBlock(int mode, int keyIdx, int format, int timeout, byte[] pan, String lens) {
        if (pan == null || pan.length < 16 || (mode == 1 && key(3, keyIdx) == null)
                || (mode == 2 && dukpt.get(keyIdx) == null)) {
            return ERR_NO_KEY;
        }
        startPin(ONLINE_PIN, mode, keyIdx, Arrays.copyOf(pan, 16), lens, timeout);
        return 0;
    }

    /** Offline plain PIN entry for the card in the slot; the card's answer to VERIFY is reported. */
    public int PedVerifyPlainPin(int slot, int mode, int timeout, String lens) {
        startPin(OFFLINE_PIN, mode, slot, null, lens, timeout);
        return 0;
    }

    public int PedVerifyCipherPin(int slot, int mode, int timeout, String lens, PedRsaPinKey rsaPinKey) {
        startPin(OFFLINE_PIN, mode, slot, null, lens, timeout);
        return 0;
    }

    public int PedCancelPinBlock() {
        int type = pinType;
        if (type == 0) {
            return ERR_PARAM;
        }
        pinType = 0;
        for (EventListener l : listeners()) {
            l.onError(this, type, PIN_CANCEL);
        }
        return 0;
    }

    private void startPin(int type, int mode, int keyIdx, byte[] pan, String lens, int timeout) {
        pinType = type;
        pinMode = mode;
        pinKeyIdx = keyIdx;
        pinPan = pan;
        pinLens = lens;
        for (EventListener l : listeners()) {
            l.onKeyboardShow(this, keyLayout.clone(), timeout);
        }
    }

    /**
     * The card holder types pin on the PED keyboard and confirms (stand-in input, given by a test).
     * Each digit is reported as a key press; an online PIN ends with its PIN block
     * ([length, block]; DUKPT: [length, block, KSN]), an offline PIN with the VERIFY status word
     * of the card (sw1 sw2 at [1],[2]) given through verifyResult.
     */
    public int inputPin(String pin, byte[] verifyResult) {
        if (pinType == 0) {
            return ERR_PARAM;
        }
        if (pinLens != null && !pinLens.isEmpty()
                && !Arrays.asList(pinLens.split(",")).contains(String.valueOf(pin.length()))) {
            return ERR_PARAM;
        }
        for (int i = 1; i <= pin.length(); i++) {
            for (EventListener l : listeners()) {
                l.onKeyboardInput(this, i);
            }
        }
        int type = pinType;
        pinType = 0;
        if (type == OFFLINE_PIN) {
            for (EventListener l : listeners()) {
                l.onPedVerifyPin(this, type, verifyResult);
            }
            return 0;
        }
        byte[] block = pinField(pin);
        byte[] panField = new byte[8];
        for (int i = 0; i < 8; i++) {
            panField[i] = (byte) (((pinPan[2 * i] - '0') << 4) | (pinPan[2 * i + 1] - '0'));
        }
        xor(block, panField, 0);
        byte[] out;
        if (pinMode == 2) {
            DukptGroup g = dukpt.get(pinKeyIdx);
            byte[] enc = crypt(new PedKey(dukptKey(g, PIN_VARIANT), ALG_DES), true, false, block);
            out = new byte[1 + 8 + 10];
            out[0] = 8;
            System.arraycopy(enc, 0, out, 1, 8);
            System.arraycopy(g.ksn, 0, out, 9, 10);
        } else {
            byte[] enc = crypt(key(3, pinKeyIdx), true, false, block);
            out = new byte[1 + enc.length];
            out[0] = (byte) enc.length;
            System.arraycopy(enc, 0, out, 1, enc.length);
        }
        for (EventListener l : listeners()) {
            l.onPedPinBlockRet(this, 0, out);
        }
        return 0;
    }

    private static byte[] pinField(String pin) {
        String s = String.format("0%X%s", pin.length(), pin);
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < 16) {
            sb.append('F');
        }
        byte[] f = new byte[8];
        for (int i = 0; i < 8; i++) {
            f[i] = (byte) Integer.parseInt(sb.substring(2 * i, 2 * i + 2), 16);
        }
        return f;
    }

    // ---------------------------------------------------------------- state-secret chip (absent)

    private static UnsupportedOperationException noGmChip() {
        return new UnsupportedOperationException("no GM chip");
    }

    public int GmTransmitData(byte[] dataIn, PosByteArray dataOut) {
        throw noGmChip();
    }

    public int GmSM2Encrypt(byte[] dataIn, byte[] publicKey, PosByteArray dataOut) {
        throw noGmChip();
    }

    public int GmSM2Decrypt(byte[] dataIn, byte[] privateKey, PosByteArray dataOut) {
        throw noGmChip();
    }

    public int GmSM2Sign(byte[] dataIn, byte[] privateKey, PosByteArray dataOut) {
        throw noGmChip();
    }

    public int GmSM2Verify(byte[] dataIn, byte[] publicKey, byte[] signData) {
        throw noGmChip();
    }

    public int GmSM2Digest(byte[] dataIn, byte[] publicKey, byte[] userId, PosByteArray dataOut) {
        throw noGmChip();
    }

    public int GmSM3Digest(byte[] dataIn, PosByteArray dataOut) {
        throw noGmChip();
    }

    // ---------------------------------------------------------------- ciphers

    private static int blockSize(PedKey k) {
        return k.alg == ALG_SM4 ? 16 : 8;
    }

    private static byte[] crypt(PedKey k, boolean encrypt, boolean cbc, byte[] data) {
        try {
            if (k.alg == ALG_SM4) {
                SM4Engine engine = new SM4Engine();
                engine.init(encrypt, new KeyParameter(k.value));
                byte[] out = new byte[data.length];
                byte[] chain = new byte[16];
                for (int i = 0; i < data.length; i += 16) {
                    byte[] in = Arrays.copyOfRange(data, i, i + 16);
                    if (cbc && encrypt) {
                        xor(in, chain, 0);
                    }
                    byte[] o = new byte[16];
                    engine.processBlock(in, 0, o, 0);
                    if (cbc && !encrypt) {
                        xor(o, chain, 0);
                        chain = Arrays.copyOfRange(data, i, i + 16);
                    } else if (cbc) {
                        chain = o.clone();
                    }
                    System.arraycopy(o, 0, out, i, 16);
                }
                return out;
            }
            byte[] kv = k.value;
            String alg = "DESede";
            if (kv.length == 8) {
                alg = "DES";
            } else if (kv.length == 16) {
                kv = Arrays.copyOf(kv, 24);
                System.arraycopy(k.value, 0, kv, 16, 8);
            }
            Cipher c = Cipher.getInstance(alg + (cbc ? "/CBC/NoPadding" : "/ECB/NoPadding"));
            SecretKeySpec spec = new SecretKeySpec(kv, alg);
            int m = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            if (cbc) {
                c.init(m, spec, new javax.crypto.spec.IvParameterSpec(new byte[8]));
            } else {
                c.init(m, spec);
            }
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void xor(byte[] dst, byte[] src, int srcOff) {
        for (int i = 0; i < dst.length && srcOff + i < src.length; i++) {
            dst[i] ^= src[srcOff + i];
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xff));
        }
        return sb.toString();
    }
}
