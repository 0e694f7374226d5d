/*
 * Implements the crypto device on the payment service's SecurityOptV2 key store and PinPadOptV2
 * PIN pad. Every key has a fixed numbered slot, and each save names the slot of the key it is
 * encrypted under (PLAIN for the KLK and the temp key). Small helpers wrap every service call and
 * turn a nonzero status or a RemoteException into a CryptoDeviceException with the caller's error
 * code. Data encryption pads to whole 8-byte blocks with getPadding, and the symmetric-key and log
 * decryptions strip that padding again. Online PIN entry starts the pad here and reports back
 * through the listener flow of AbstractCryptoDevice.
 */
package com.torrovik.cardterminal.hal;

import android.content.Context;
import android.os.RemoteException;

import com.torrovik.cardterminal.hal.exception.SaveKLKException;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.Preferences;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.utils.logger.Logger;
import com.sunmi.pay.hardware.aidlv2.pinpad.PinPadOptV2;
import com.sunmi.pay.hardware.aidlv2.security.SecurityOptV2;


/**
 * Crypto device of the SUNMI P2: the keys live in the pay service's key storage (security
 * options), the PIN is taken by its PIN pad. KLK and the temporary key are saved in the clear, the
 * master keys (MPIN, MMAC) and the symmetric key under the KLK, the session keys (SPIN under MPIN;
 * SMAC, DK and the log key under MMAC).
 */
public class CryptoDevice extends AbstractCryptoDevice {
    private static final String TAG = CryptoDevice.class.getCanonicalName();

    /**
     * These are the slot numbers in the service's key store. The encryptIndex passed to saveKey
     * ties the slots together; for example, SPIN is saved under slot 1, the MPIN slot.
     */
    private final int KLK_KEY_IDX = 0;
    private final int MPIN_KEY_IDX = 1;
    private final int MMAC_KEY_IDX = 2;
    private final int SYMMETRIC_KEY_IDX = 3;
    private final int TEMP_KEY_IDX = 4;
    private final int LOG_KEY_IDX = 5;
    private final int DUKPT_KEY_IDX = 6;
    private final int SMAC_KEY_IDX = 7;
    private final int DK_KEY_IDX = 8;
    private final int SPIN_KEY_IDX = 9;

    /**
     * getKcv keeps only the first 3 of the 8 check-value bytes.
     */
    private final int kcvLength = 3;

    private final Preferences preferences;
    private final Context context;
    private final SecurityOptV2 securityOptV2;
    private final PinPadOptV2 pinPadOptV2;
    private BaseCryptoDevice.RemoteKeyLoading remoteKeyLoading;


    public CryptoDevice(Preferences preferences, Context context, SecurityOptV2 securityOptV2, PinPadOptV2 pinPadOptV2) {
        this.preferences = preferences;
        this.context = context;
        this.securityOptV2 = securityOptV2;
        this.pinPadOptV2 = pinPadOptV2;
    }

    @Override
    public void setRKL(BaseCryptoDevice.RemoteKeyLoading rkl) {
        this.remoteKeyLoading = rkl;
    }

    @Override
    public BaseCryptoDevice.RemoteKeyLoading getRKL() {
        return remoteKeyLoading;
    }

    /**
     * A null key fails before the service is called. A nonzero status and a RemoteException both
     * become the given error, so callers see a single exception type.
     */
    private void saveKey(int keyIndex, byte[] key, int encryptIndex, CryptoDeviceErrors error) throws CryptoDeviceException {
        try {
            if (key == null || securityOptV2.saveKey(keyIndex, key, encryptIndex) != 0) {
                throw new CryptoDeviceException(error);
            }
        } catch (RemoteException e) {
            throw new CryptoDeviceException(error);
        }
    }

    /** The first kcvLength bytes of the key's check value. */
    private byte[] getKcv(int keyIndex, CryptoDeviceErrors error) throws CryptoDeviceException {
        // The buffer has room for 8 bytes from the service; only the first kcvLength bytes are
        // returned.
        byte[] result = new byte[8];
        try {
            if (securityOptV2.getKeyCheckValue(keyIndex, result) != 0) {
                throw new CryptoDeviceException(error);
            }
        } catch (RemoteException e) {
            throw new CryptoDeviceException(error);
        }
        byte[] kcv = new byte[kcvLength];
        System.arraycopy(result, 0, kcv, 0, kcvLength);
        return kcv;
    }

    @Override
    public void saveKLK(byte[] klk) throws SaveKLKException {
        try {
            // A KLK failure drops the CryptoDeviceException and becomes a SaveKLKException, which
            // format catches as well.
            saveKey(KLK_KEY_IDX, klk, SecurityOptV2.PLAIN, CryptoDeviceErrors.NOT_LOADED_KCV_KLK_KEY);
        } catch (CryptoDeviceException e) {
            throw new SaveKLKException();
        }
    }

    @Override
    public void saveTempKey(byte[] tempKey) throws CryptoDeviceException {
        saveKey(TEMP_KEY_IDX, tempKey, SecurityOptV2.PLAIN, CryptoDeviceErrors.NOT_LOADED_TEMP_KEY);
    }

    @Override
    public void saveMPIN(byte[] mpin) throws CryptoDeviceException {
        saveKey(MPIN_KEY_IDX, mpin, KLK_KEY_IDX, CryptoDeviceErrors.NOT_LOADED_MPIN);
    }

    @Override
    public void saveMMAC(byte[] mmac) throws CryptoDeviceException {
        saveKey(MMAC_KEY_IDX, mmac, KLK_KEY_IDX, CryptoDeviceErrors.NOT_LOADED_MMAC);
    }

    @Override
    public void saveSMAC(byte[] smac) throws CryptoDeviceException {
        saveKey(SMAC_KEY_IDX, smac, MMAC_KEY_IDX, CryptoDeviceErrors.NOT_LOADED_SMAC);
    }

    @Override
    public void saveLog(byte[] logKey) throws CryptoDeviceException {
        saveKey(LOG_KEY_IDX, logKey, MMAC_KEY_IDX, CryptoDeviceErrors.NOT_LOADED_LOG_KEY);
    }

    @Override
    public void saveDK(byte[] dk) throws CryptoDeviceException {
        saveKey(DK_KEY_IDX, dk, MMAC_KEY_IDX, CryptoDeviceErrors.NOT_LOADED_DK);
    }

    @Override
    public void saveSPIN(byte[] spin) throws CryptoDeviceException {
        saveKey(SPIN_KEY_IDX, spin, MPIN_KEY_IDX, CryptoDeviceErrors.NOT_LOADED_SPIN);
    }

    @Override
    public void saveSymmetricKey(byte[] key) throws CryptoDeviceException {
        saveKey(SYMMETRIC_KEY_IDX, key, KLK_KEY_IDX, CryptoDeviceErrors.NOT_LOADED_SYMMETRIC_KEY);
    }

    @Override
    public void saveTIK(byte[] tik, byte[] ksn, byte[] kcv) throws CryptoDeviceException {
        try {
            // The TIK and KSN go to the DUKPT slot, with the TIK encrypted under the KLK slot.
            if (securityOptV2.saveKeyDukpt(DUKPT_KEY_IDX, tik, ksn, KLK_KEY_IDX) != 0) {
                throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_TIK);
            }
        } catch (RemoteException e) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_TIK);
        }
        // A check value given with the key must match the key that was stored.
        if (kcv != null && kcv.length > 0) {
            byte[] stored = getKcv(DUKPT_KEY_IDX, CryptoDeviceErrors.NOT_LOADED_TIK);
            // Only the shorter length is compared. A 3-byte kcv checks 3 bytes; a longer one is
            // checked only against the 3 stored bytes, so its extra bytes are never compared.
            for (int i = 0; i < Math.min(kcv.length, stored.length); i++) {
                if (kcv[i] != stored[i]) throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_TIK);
            }
        }
    }

    @Override
    public byte[] getKLKKcv() throws CryptoDeviceException {
        return getKcv(KLK_KEY_IDX, CryptoDeviceErrors.NOT_CALC_KCV_KLK);
    }

    @Override
    public String getKLKKcvStr() throws CryptoDeviceException {
        return ByteUtils.bytesToHexString(getKLKKcv());
    }

    @Override
    public byte[] getTempKeyKcv() throws CryptoDeviceException {
        return getKcv(TEMP_KEY_IDX, CryptoDeviceErrors.NOT_LOADED_TEMP_KEY);
    }

    @Override
    public String getTempKeyKcvStr() throws CryptoDeviceException {
        return ByteUtils.bytesToHexString(getTempKeyKcv());
    }

    @Override
    public byte[] getMPINKcv() throws CryptoDeviceException {
        return getKcv(MPIN_KEY_IDX, CryptoDeviceErrors.NOT_CALC_KCV_MASTER_KEY);
    }

    @Override
    public String getMPINKcvStr() throws CryptoDeviceException {
        return ByteUtils.bytesToHexString(getMPINKcv());
    }

    @Override
    public byte[] getMMACKcv() throws CryptoDeviceException {
        return getKcv(MMAC_KEY_IDX, CryptoDeviceErrors.NOT_CALC_KCV_MASTER_KEY);
    }

    @Override
    public String getMMACKcvStr() throws CryptoDeviceException {
        return ByteUtils.bytesToHexString(getMMACKcv());
    }

    @Override
    public byte[] getSMACKcv() throws CryptoDeviceException {
        return getKcv(SMAC_KEY_IDX, CryptoDeviceErrors.NOT_CALC_KCV_SESSION_KEY);
    }

    @Override
    public String getSMACKcvStr() throws CryptoDeviceException {
        return ByteUtils.bytesToHexString(getSMACKcv());
    }

    @Override
    public byte[] getLogKcv() throws CryptoDeviceException {
        return getKcv(LOG_KEY_IDX, CryptoDeviceErrors.NOT_LOADED_LOG_KEY);
    }

    @Override
    public String getLogKcvStr() throws CryptoDeviceException {
        return ByteUtils.bytesToHexString(getLogKcv());
    }

    @Override
    public void increaseKSN() throws CryptoDeviceException {
        try {
            // Steps the KSN of the DUKPT slot; getKSN reads the value the service then holds.
            if (securityOptV2.dukptIncreaseKSN(DUKPT_KEY_IDX) != 0) {
                throw new CryptoDeviceException(CryptoDeviceErrors.INCREASE_KSN_IS_FAILED);
            }
        } catch (RemoteException e) {
            throw new CryptoDeviceException(CryptoDeviceErrors.INCREASE_KSN_IS_FAILED);
        }
    }

    @Override
    public byte[] getKSN() throws CryptoDeviceException {
        // A fixed 10-byte buffer that the service fills with the DUKPT slot's KSN.
        byte[] ksn = new byte[10];
        try {
            if (securityOptV2.getDukptKsn(DUKPT_KEY_IDX, ksn) != 0) {
                throw new CryptoDeviceException(CryptoDeviceErrors.NOT_FOUND_KSN);
            }
        } catch (RemoteException e) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_FOUND_KSN);
        }
        return ksn;
    }

    @Override
    public String getKSNStr() throws CryptoDeviceException {
        return ByteUtils.bytesToHexString(getKSN());
    }

    /** X9.19 MAC with the SMAC key. */
    @Override
    public byte[] calcMAC(byte[] inData) throws CryptoDeviceException {
        // The output is always 8 bytes, whatever the length of inData; the service uses the key in
        // the SMAC slot.
        byte[] mac = new byte[8];
        try {
            if (securityOptV2.calcMac(SMAC_KEY_IDX, inData, mac) != 0) {
                throw new CryptoDeviceException(CryptoDeviceErrors.NOT_CALC_MAC);
            }
        } catch (RemoteException e) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_CALC_MAC);
        }
        return mac;
    }

    @Override
    public String calcMACStr(byte[] hexInData) throws CryptoDeviceException {
        // The argument goes to calcMAC as raw bytes; only the result is turned into hex.
        return ByteUtils.bytesToHexString(calcMAC(hexInData));
    }

    /** Encrypts with the DK after padding (getPadding), so the length need not be a multiple of 8. */
    @Override
    public byte[] encryptData(byte[] inData) throws CryptoDeviceException {
        // A 13-byte input becomes 16 bytes before encryption, so the ciphertext is 16 bytes; 16
        // bytes become 24.
        return crypt(DK_KEY_IDX, getPadding(inData), true, CryptoDeviceErrors.CANNOT_ENCRYPT_DATA);
    }

    /** Decrypts with the DK and, like the T1's, leaves the padding on. */
    @Override
    public byte[] decryptData(byte[] inData) throws CryptoDeviceException {
        return crypt(DK_KEY_IDX, inData, false, CryptoDeviceErrors.CANNOT_DECRYPT_DATA);
    }

    @Override
    public byte[] encryptDataBySymmetricKey(byte[] inData) throws CryptoDeviceException {
        return crypt(SYMMETRIC_KEY_IDX, getPadding(inData), true, CryptoDeviceErrors.CANNOT_ENCRYPT_SYMMETRIC_KEY_DATA);
    }

    @Override
    public byte[] decryptDataBySymmetricKey(byte[] inData) throws CryptoDeviceException {
        // Decrypts first, then strips the padding. A last decrypted byte outside 1..8 throws the
        // same decrypt error.
        return removePadding(crypt(SYMMETRIC_KEY_IDX, inData, false, CryptoDeviceErrors.CANNOT_DECRYPT_SYMMETRIC_KEY_DATA),
                CryptoDeviceErrors.CANNOT_DECRYPT_SYMMETRIC_KEY_DATA);
    }

    @Override
    public byte[] decryptDataBySymmetricKeyFromLocalArea(byte[] inData) throws CryptoDeviceException {
        // On this model it uses the same slot and padding as decryptDataBySymmetricKey.
        return decryptDataBySymmetricKey(inData);
    }

    @Override
    public byte[] encryptLogData(byte[] inData) throws CryptoDeviceException {
        // Log data uses the log key slot with the same padding as encryptData, and reuses the DK's
        // error codes.
        return crypt(LOG_KEY_IDX, getPadding(inData), true, CryptoDeviceErrors.CANNOT_ENCRYPT_DATA);
    }

    @Override
    public byte[] decryptLogData(byte[] inData) throws CryptoDeviceException {
        return removePadding(crypt(LOG_KEY_IDX, inData, false, CryptoDeviceErrors.CANNOT_DECRYPT_DATA),
                CryptoDeviceErrors.CANNOT_DECRYPT_DATA);
    }

    private byte[] crypt(int keyIndex, byte[] data, boolean encrypt, CryptoDeviceErrors error) throws CryptoDeviceException {
        if (data == null) {
            throw new CryptoDeviceException(error);
        }
        // The output buffer has the input's size, and the service fills it. Encrypt callers pad to
        // a multiple of 8 first; decrypt callers pass the input as given.
        byte[] out = new byte[data.length];
        try {
            int ret = encrypt ? securityOptV2.dataEncrypt(keyIndex, data, out) : securityOptV2.dataDecrypt(keyIndex, data, out);
            if (ret != 0) {
                throw new CryptoDeviceException(error);
            }
        } catch (RemoteException e) {
            throw new CryptoDeviceException(error);
        }
        return out;
    }

    /**
     * Saves the session PIN key, then starts the PIN pad's entry for the card; the result is
     * waited for in onlinePinEntered.
     */
    @Override
    public int startOnlinePinEntry(String pan, byte[] pinKey) throws CryptoDeviceException {
        // SPIN is stored before the pad starts, and beginPin runs before initPinPad, so no
        // listener event can arrive before the state is reset.
        saveSPIN(pinKey);
        beginPin();
        try {
            int ret = pinPadOptV2.initPinPad(pan, SPIN_KEY_IDX, 4, 12, new PinPadOptV2.PinPadListener() {
                @Override
                public void onPinLength(int length) {
                    // Each listener method forwards one pad event into AbstractCryptoDevice. That
                    // class tells the PinPadCallback and, on confirm, cancel or error, ends the
                    // entry.
                    pinLength(length);
                }

                @Override
                public void onConfirm(byte[] block) {
                    pinConfirmed(block);
                }

                @Override
                public void onCancel() {
                    pinCancelled();
                }

                @Override
                public void onError(int code) {
                    pinFailed(code);
                }
            });
            if (ret != 0) {
                // Ends the entry as an error, so a thread already in onlinePinEntered returns -1
                // instead of waiting on an entry that never started.
                finishPin(null, false, true);
                throw new CryptoDeviceException(CryptoDeviceErrors.INPUT_ONLINE_PIN);
            }
        } catch (RemoteException e) {
            finishPin(null, false, true);
            throw new CryptoDeviceException(CryptoDeviceErrors.INPUT_ONLINE_PIN);
        }
        // 0 only means the pad started; the PIN result comes from onlinePinEntered.
        return 0;
    }

    @Override
    public void stopOnlinePinEntry() throws CryptoDeviceException {
        try {
            // Unlike cancel(), this does not call finishPin, so onlinePinEntered keeps waiting
            // until the pad reports an end through the listener.
            pinPadOptV2.cancelInputPin();
        } catch (RemoteException e) {
            throw new CryptoDeviceException(CryptoDeviceErrors.INPUT_ONLINE_PIN);
        }
    }

    @Override
    public int getPinScreenId() {
        return 0;
    }

    @Override
    public boolean isEnableDUKPT() {
        String dukpt = preferences.getData(this.context, PreferencesConstants.SETTING_USE_DUKPT);
        // A missing or empty setting counts as off. Otherwise parseBoolean returns true only for
        // "true", ignoring case.
        return (dukpt != null && !dukpt.isEmpty()) && Boolean.parseBoolean(dukpt);
    }

    /**
     * Loads the same fixed key into every slot, the KLK first as the others are saved under it,
     * the master keys before the session keys. Any failure stops the sequence.
     */
    @Override
    public boolean format() {
        // One fixed 16-byte key, written as 32 hex characters, goes into every slot that format
        // loads.
        byte[] key = ByteUtils.hexStringToByteArray("0123456789ABCDEFFEDCBA9876543210");
        try {
            // The temp key and the KLK are saved plain first. MMAC and MPIN go under the KLK,
            // SMAC, log and DK under MMAC, and SPIN last under MPIN, so each save finds its
            // encrypting key already loaded. The symmetric key and the TIK are not loaded here.
            saveTempKey(key);
            saveKLK(key);
            saveMMAC(key);
            saveMPIN(key);
            saveSMAC(key);
            saveLog(key);
            saveDK(key);
            saveSPIN(key);
            return true;
        } catch (SaveKLKException | CryptoDeviceException e) {
            // The log does not say which step failed, and the slots saved before that step keep
            // the new key.
            Logger.instance().i(TAG, "Failed to format cryptodevice");
            return false;
        }
    }
}
