/*
 * Forwards each key load, random draw and crypto call to one PosSecurityManager instance and
 * returns its int code, 0 for success. The writers fix the source (0 plain, 2 under a master key),
 * the destination slot and the algorithm, and the PIN and MAC work keys are also copied to a
 * data-key slot. PedDes, PedGetMac and PedGetKcv later reach keys only by these indexes and types,
 * so a key must be written where those readers look.
 */
package com.tormerix.utils;

import com.pos.sdk.security.PedKcvInfo;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

import java.util.Arrays;

/**
 * The PED calls of the binders over PosSecurityManager, with the key slots they use.
 * Key types: 1 TLK, 2 TMK, 3 TPK (PIN), 4 TAK (MAC), 5 TDK (data keys used by PedDes), 6 TEK.
 * The area keys sit at fixed indexes (61 TLK, 62 TMK, 63 TPK, 60 TAK, 59 TEK, 64 SN key, 55-58
 * data-key copies); the single-key interface keeps its work keys at: TPK 3/1, TAK 4/2, and the
 * data-key copies 5/6 track (TDK), 5/9 protect key, 5/10 PIN key, 5/11 MAC key, 5/12 tmp key.
 */
public class SpFunctions {
    /**
     * PED algorithm codes; the general PedWriteKey maps any alg other than 32 to DES, so alg 1
     * loads a DES key.
     */
    private static final int ALG_DES = 0;
    private static final int ALG_SM4 = 32;

    private final PosSecurityManager ped = PosSecurityManager.getDefault();
    private int intervalTime = 0;

    /** Time in ms between two random keyboard layouts. */
    public void PedSetIntervaltime(int ms) {
        intervalTime = ms;
    }

    /** Erases every key of the PED. */
    public int PedErase() {
        return ped.PedErase();
    }

    public PosByteArray getRandom(int len) {
        PosByteArray out = new PosByteArray();
        // Null, not an empty array, tells the caller that the PED returned a non-zero code.
        return ped.PedGetRandom(len, out) == 0 ? out : null;
    }

    /**
     * Loads keyVal (keyLen bytes) to dstType/dstIdx, decrypted by srcType/srcIdx (0: plain); alg 0
     * DES, 32 SM4. With usage 1 the check value in cv ([length, kcv]) must match.
     */
    public int PedWriteKey(int srcType, int srcIdx, int dstType, int dstIdx, int alg, int keyLen, byte[] keyVal,
                           int usage, byte[] cv) {
        // keyLen can only shorten the key: keyLen 24 with a 16-byte keyVal still loads 16 bytes,
        // and a negative keyLen makes copyOf throw.
        byte[] key = Arrays.copyOf(keyVal, Math.min(keyLen, keyVal.length));
        return ped.PedWriteKey(srcType, srcIdx, dstType, dstIdx, alg == ALG_SM4 ? ALG_SM4 : ALG_DES, key, usage, cv);
    }

    /** Loads the work key keyType/keyId encrypted under the master key tmkId; mode 1 checks kcv ([length, kcv]). */
    public int PedWriteKey(int keyType, int keyId, int tmkId, byte[] keyValue, int mode, byte[] kcv) {
        return ped.PedWriteKey(2, tmkId, keyType, keyId, ALG_DES, keyValue, mode, kcv);
    }

    /** Loads a plain master key at index idx. */
    public int PedWriteTMK(byte[] key, int idx, int len) {
        // copyOf pads with zero bytes when len exceeds the array, so len 16 with an 8-byte key
        // loads the 8 key bytes followed by 8 zeros.
        return ped.PedWriteKey(0, 0, 2, idx, ALG_DES, Arrays.copyOf(key, len), 0, null);
    }

    public int PedWriteTMKSM4(byte[] key, int idx, int len) {
        return ped.PedWriteKey(0, 0, 2, idx, ALG_SM4, Arrays.copyOf(key, len), 0, null);
    }

    /**
     * Loads the key under master key tmkIdx at type/idx, then the same encrypted bytes as data key
     * 5/dataIdx so PedDes can use it too; the copy is written only after the first load succeeds,
     * and if the copy fails the first key stays loaded and the copy's error is returned.
     */
    private int writeWorkKey(int tmkIdx, byte[] key, int len, byte[] chk, int type, int idx, int dataIdx) {
        byte[] k = Arrays.copyOf(key, len);
        // A null chk turns the check off (mode 0); any chk array asks the PED to compare the check
        // value (mode 1).
        int mode = chk == null ? 0 : 1;
        int ret = ped.PedWriteKey(2, tmkIdx, type, idx, ALG_DES, k, mode, chk);
        if (ret == 0) {
            ret = ped.PedWriteKey(2, tmkIdx, 5, dataIdx, ALG_DES, k, mode, chk);
        }
        return ret;
    }

    /** MAC key under master key tmkIdx; chk ([length, kcv]) or null. */
    public int PedWriteTAK(int tmkIdx, byte[] key, int len, byte[] chk) {
        return writeWorkKey(tmkIdx, key, len, chk, 4, 2, 11);
    }

    /** PIN key under master key tmkIdx. */
    public int PedWriteTPK(int tmkIdx, byte[] key, int len, byte[] chk) {
        return writeWorkKey(tmkIdx, key, len, chk, 3, 1, 10);
    }

    /** Track (data) key under master key tmkIdx. */
    public int PedWriteTRK(int tmkIdx, byte[] key, int len, byte[] chk) {
        byte[] k = Arrays.copyOf(key, len);
        return ped.PedWriteKey(2, tmkIdx, 5, 6, ALG_DES, k, chk == null ? 0 : 1, chk);
    }

    /** Plain MAC key; returns its length when loaded. */
    public int PedWriteTAKNotDecrpt(byte[] key, int len) {
        byte[] k = Arrays.copyOf(key, len);
        int ret = ped.PedWriteKey(0, 0, 4, 2, ALG_DES, k, 0, null);
        if (ret == 0) {
            ret = ped.PedWriteKey(0, 0, 5, 11, ALG_DES, k, 0, null);
        }
        // Success returns len, not 0: a 16-byte key returns 16, while a PED error code passes
        // through unchanged.
        return ret == 0 ? len : ret;
    }

    /** Plain data key at idx. */
    public int PedWriteTDK(int idx, byte[] key, int len) {
        return ped.PedWriteKey(0, 0, 5, idx, ALG_DES, Arrays.copyOf(key, len), 0, null);
    }

    public int PedWriteTmpKeyWithoutKcv(byte[] key, int len) {
        return PedWriteTDK(12, key, len);
    }

    public int PedWriteProtectKeyWithoutKcv(byte[] key, int len) {
        return PedWriteTDK(9, key, len);
    }

    /**
     * Runs len bytes of in through the data key at idx (the SN key at 64) into out; mode 0 ECB
     * decrypt, 1 ECB encrypt, 2 CBC decrypt, 3 CBC encrypt.
     */
    public int PedDes(int idx, int len, byte[] in, byte[] out, int mode) {
        PosByteArray res = new PosByteArray();
        byte[] data = Arrays.copyOf(in, len);
        // Index 64 is read as the type-6 SN key; every other index is read as a type-5 data key,
        // so PedDes(62, ...) asks for data key 5/62, not the master key.
        int ret = ped.PedCalcDes(idx == 64 ? 6 : 5, idx, mode, data, res);
        if (ret == 0) {
            // Only as many result bytes as fit are copied, so an 8-byte out keeps the first 8
            // bytes of a 16-byte result; out is untouched when the PED fails.
            System.arraycopy(res.buffer, 0, out, 0, Math.min(res.len, out.length));
        }
        return ret;
    }

    /** MAC of len bytes of in with the MAC key at idx into out (mode as PosSecurityManager.PedGetMac). */
    public int PedGetMac(int idx, int len, byte[] in, byte[] out, int mode) {
        PosByteArray res = new PosByteArray();
        int ret = ped.PedGetMac(4, idx, mode, Arrays.copyOf(in, len), res);
        if (ret == 0) {
            System.arraycopy(res.buffer, 0, out, 0, Math.min(res.len, out.length));
        }
        return ret;
    }

    /**
     * Derives the key type from the fixed index so PedGetKcv needs only the index: 63 gives 3, 59
     * and 64 give 6, any unlisted index gives 5.
     */
    private static int areaKeyType(int idx) {
        switch (idx) {
            case 61:
            case 62:
                return 2;
            case 63:
                return 3;
            case 60:
                return 4;
            case 59:
            case 64:
                return 6;
            default:
                return 5;
        }
    }

    /**
     * KCV (hex) of the area key at idx: the first check[0] bytes of its encryption of zeros; null
     * when there is no key there.
     */
    public String PedGetKcv(int group, int idx, int checkMode, byte[] check) {
        PosByteArray res = new PosByteArray();
        // check[0] is both the KCV length sent to the PED and the number of bytes kept, so check
        // must hold at least one element.
        int ret = ped.PedGetKcv(areaKeyType(idx), idx, new PedKcvInfo(checkMode, new byte[]{check[0]}), res);
        if (ret != 0) {
            return null;
        }
        return BCDHelper.bcdToString(res.buffer, 0, Math.min(check[0], res.len));
    }
}
