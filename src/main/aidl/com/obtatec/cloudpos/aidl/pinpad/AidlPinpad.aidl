package com.obtatec.cloudpos.aidl.pinpad;

import android.os.Bundle;
import com.obtatec.cloudpos.aidl.pinpad.GetPinListener;

/**
 * PIN pad (PED): key storage, data encryption, MAC, DUKPT and PIN entry. Key loaders return
 * whether the key was stored; the crypto calls return 0 on success, an error code otherwise.
 */
interface AidlPinpad {
    /** Stores a transport key (TEK) in clear. */
    boolean loadTEK(int keyIdx, in byte[] key, in byte[] checkValue);
    /** Stores a main key in clear. */
    boolean loadMainkey(int keyIdx, in byte[] key, in byte[] checkValue);
    /** Stores a main key given encrypted under the transport key tekIdx. */
    boolean loadEncryptMainkey(int tekIdx, int keyIdx, in byte[] key, in byte[] checkValue);
    /** Stores a work key of keyType (1 PIN, 2 data, 3 MAC) given encrypted under main key mkIdx. */
    boolean loadWorkKey(int keyType, int mkIdx, int wkIdx, in byte[] key, in byte[] checkValue);
    /** Stores a DUKPT initial key, given encrypted under the transport key tekIdx, and its KSN. */
    boolean loadDuKPTkey(int tekIdx, int keyIdx, in byte[] ipek, in byte[] ksn);
    /** Check value of a key: keyType 0 main key, 14 transport key, 3 to 5 the PIN, data, MAC work key. */
    byte[] getKeyCheckValue(int keyType, int keyIdx);
    /** Moves the DUKPT key keyIdx on to its next transaction counter. */
    boolean dukptKeyBdkToIpek(int keyIdx);
    byte[] getDUKPTKsn(int keyIdx, boolean current);
    /** MAC of bundle "data" with the MAC work key "wkeyid"; the MAC is written into mac. */
    int getMac(in Bundle param, out byte[] mac);
    /** Encrypts (mode 3) or decrypts (mode 4) data with the data work key; random, when given, is the CBC IV. */
    int encryptByTdk(int keyIdx, byte mode, in byte[] random, in byte[] data, out byte[] result);
    int cryptByTdk(int keyIdx, byte mode, in byte[] data, in byte[] random, out byte[] result);
    void setPinKeyboardMode(int mode);
    /** Starts a PIN entry (bundle: wkeyid, pan, minlength, maxlength, timeout, ...). */
    void getPin(in Bundle param, GetPinListener listener);
    void stopGetPin();
}
