/*
 * Manages keys loaded into the PIN pad from outside, all stored through KeyTools under key type 22
 * at indexes 1 to 60000. loadKey stores a key and records its index as a decimal string in the
 * GlobalTransData key set. deleteKey and deleteAllKey remove both the set entries and the
 * persisted files, and getKeyList reads the indexes back from that set. The AES and triple-DES
 * methods and getKcv look up the stored key bytes by index and pass them to AESUtil or DES3Utils.
 * Callers share one instance obtained through getInstance.
 */
package com.tormerix.services;

import com.tormerix.base.application.BaseService;
import com.tormerix.utils.AESUtil;
import com.tormerix.utils.DES3Utils;
import com.tormerix.utils.GlobalTransData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 密码键盘外部密钥管理
 */
public class ExtraPinpadBinder extends BaseService {
    private static final String TAG = "ExtraPinpadBinder";

    /**
     * The instance is built when the holder class is first initialized, which happens on the first
     * call here.
     */
    public static ExtraPinpadBinder getInstance() {
        return ExtraPinpadBinderHolder.instance;
    }

    /**
     * The index is validated before anything is stored. The set entry is added before SaveKey
     * runs, so it is present even when SaveKey returns false, and the method returns SaveKey's
     * result.
     */
    public boolean loadKey(int kiId, byte[] keyValue) throws Exception {
        validateMinNumber(kiId, "index", 1);
        validateMaxNumber(kiId, "index", 60000);
        validateNull(keyValue, "keyValue");
        GlobalTransData gtd = GlobalTransData.getInstance();
        gtd.addKeySet("" + kiId);
        return KeyTools.SaveKey(kiId, 22, keyValue);
    }

    public byte[] getKcv(int kiId) throws Exception {
        validateMinNumber(kiId, "index", 1);
        validateMaxNumber(kiId, "index", 60000);
        int keyType = 22;
        //设备内部保存的密钥
        byte[] key = KeyTools.GetKeyBytes(kiId, keyType);

        byte[] b = new byte[8];
        // 单倍长密钥扩展为16字节
        byte[] keyTemp = new byte[16];
        // Builds a 16-byte triple-DES key: an 8-byte key is written twice (K1 = K2), a 16-byte key
        // is copied, and a 24-byte key replaces the buffer. A missing key or any other length
        // throws.
        if (key != null && key.length == 8) {
            System.arraycopy(key, 0, keyTemp, 0, 8);
            System.arraycopy(key, 0, keyTemp, 8, 8);
        } else if (key != null && key.length == 16) {
            System.arraycopy(key, 0, keyTemp, 0, 16);
        } else if (key != null && key.length == 24) {
            keyTemp = key;
        } else {
            throw new IllegalStateException("no valid key at index " + kiId);
        }
        // b still holds eight zero bytes here, so the check value is the encryption of a zero
        // block, and only its first 3 bytes are returned.
        b = DES3Utils.encryptMode(keyTemp, b);

        byte[] destB = new byte[3];
        //取加密的前3个字节
        System.arraycopy(b, 0, destB, 0, 3);

        return destB;
    }

    public byte[] encryptAes(int ki, byte[] data) throws Exception {
        validateMinNumber(ki, "index", 1);
        validateMaxNumber(ki, "index", 60000);
        validateNull(data, "data");
        return AESUtil.encryptECB(data, KeyTools.GetKeyBytes(ki, 22));
    }

    public byte[] decryptAes(int ki, byte[] data) throws Exception {
        validateMinNumber(ki, "index", 1);
        validateMaxNumber(ki, "index", 60000);
        validateNull(data, "data");
        return AESUtil.decryptECB(data, KeyTools.GetKeyBytes(ki, 22));
    }

    public byte[] encryptTDes(int ki, byte[] data) throws Exception {
        validateMinNumber(ki, "index", 1);
        validateMaxNumber(ki, "index", 60000);
        validateNull(data, "data");
        // When the cipher output is 24 bytes only its first 16 are kept. For example, 24 bytes of
        // data give a 16-byte result, while 8- or 16-byte outputs are returned unchanged.
        byte[] retData = DES3Utils.encryptMode(KeyTools.GetKeyBytes(ki, 22), data);
        if (retData != null && retData.length == 24) {
            byte[] ret = new byte[16];
            System.arraycopy(retData, 0, ret, 0, 16);
            return ret;
        } else {
            return retData;
        }
    }

    public byte[] decryptTDes(int ki, byte[] data) throws Exception {
        validateMinNumber(ki, "index", 1);
        validateMaxNumber(ki, "index", 60000);
        validateNull(data, "data");
        byte[] retData = DES3Utils.decryptMode(KeyTools.GetKeyBytes(ki, 22), data);
        if (retData != null && retData.length == 24) {
            byte[] ret = new byte[16];
            System.arraycopy(retData, 0, ret, 0, 16);
            return ret;
        } else {
            return retData;
        }
    }

    /**
     * Removes the index from the key set and deletes the persisted files for type 22. It always
     * returns true once the index passes validation.
     */
    public boolean deleteKey(int kiId) throws Exception {
        validateMinNumber(kiId, "index", 1);
        validateMaxNumber(kiId, "index", 60000);
        GlobalTransData gtd = GlobalTransData.getInstance();
        gtd.removeKeySet("" + kiId);
        KeyTools.deletePersistFiles(kiId, 22);
        return true;
    }

    public boolean deleteAllKey() throws Exception {
        GlobalTransData gtd = GlobalTransData.getInstance();
        gtd.clearKeySet();
        KeyTools.deletePersistFiles(22);
        return true;
    }

    public List<Integer> getKeyList() {
        GlobalTransData gtd = GlobalTransData.getInstance();
        Set<String> set = gtd.getKeySet();
        List<Integer> list = new ArrayList<Integer>();
        Iterator<String> it = set.iterator();
        while (it.hasNext()) {
            // Each entry is parsed with Integer.valueOf, which throws NumberFormatException on a
            // non-numeric string; the list order follows the set's iterator.
            list.add(Integer.valueOf(it.next()));
        }
        return list;
    }


    private static class ExtraPinpadBinderHolder {
        private static final ExtraPinpadBinder instance = new ExtraPinpadBinder();
    }
}
