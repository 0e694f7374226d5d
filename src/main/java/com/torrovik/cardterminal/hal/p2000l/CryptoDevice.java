/*
 * Maps key loading, KCV queries, MAC, encryption and PIN entry onto calls of the pinpad binder,
 * all in one key area. Keys and data cross the binder as hex text made by hex(), and hex results
 * are decoded back to bytes. Every binder exception, false result or null becomes a
 * CryptoDeviceException carrying an error code for that operation. Work keys are addressed by the
 * slot of their main key, so they share MPIN_MKID or MMAC_MKID with it. PIN entry is asynchronous:
 * startOnlinePinEntry returns at once, and the listener reports to the base class through
 * pinLength, pinConfirmed, pinCancelled and pinFailed.
 */
package com.torrovik.cardterminal.hal.p2000l;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractCryptoDevice;
import com.torrovik.cardterminal.hal.BaseCryptoDevice;
import com.torrovik.cardterminal.hal.PreferencesConstants;
import com.torrovik.cardterminal.hal.exception.SaveKLKException;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.Preferences;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.utils.logger.Logger;
import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.services.PinpadBinder;
import com.pos.sdk.utils.PosByteArray;


/**
 * Crypto device of the P2000L, over the pinpad binder's key areas: the KLK is the area's protect
 * key, the master keys (MPIN, MMAC, the temporary key) are main keys under it, the session keys
 * are work keys of a main key (SPIN of MPIN; SMAC and DK of MMAC; the log key is the TD key of
 * MPIN), the symmetric key is a TDES key loaded in the clear. Data goes to the binder as hex text.
 */
public class CryptoDevice extends AbstractCryptoDevice {
    private static final String TAG = CryptoDevice.class.getCanonicalName();

    /**
     * The key area used by every binder call; the KLK is this area's protect key.
     */
    private final int AREA = 1;
    /**
     * Main key slots within AREA. The binder call chooses which key a slot id means: MPIN_MKID
     * selects the SPIN with loadPinKeyByArea and the log key with loadTDKeyByArea.
     */
    private final int MPIN_MKID = 1;
    private final int MMAC_MKID = 2;
    private final int TEMP_MKID = 3;
    /**
     * Slot of the clear-loaded TDES key, which is always used with KEY_TYPE_TDES.
     */
    private final int SYMMETRIC_MKID = 4;
    /**
     * DUKPT key group for the TIK and its KSN.
     */
    private final int DUKPT_GROUP = 1;

    // Key types of the binder's encrypt/decrypt: 2 the TD key (TEK), 6 the TDES key.
    private final int KEY_TYPE_TD = 2;
    private final int KEY_TYPE_TDES = 6;
    // calcMACByArea mode 2 is ANSI X9.19.
    private final int MAC_MODE_X919 = 2;

    /**
     * A KCV is returned as the first 3 bytes of whatever the binder gives.
     */
    private final int kcvLength = 3;

    private final PinpadBinder pinpad;
    private final Preferences preferences;
    private final Context context;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private BaseCryptoDevice.RemoteKeyLoading remoteKeyLoading;

    public CryptoDevice(PinpadBinder pinpad, Preferences preferences, Context context) {
        this.pinpad = pinpad;
        this.preferences = preferences;
        this.context = context;
    }

    @Override
    public void setRKL(BaseCryptoDevice.RemoteKeyLoading rkl) {
        this.remoteKeyLoading = rkl;
    }

    @Override
    public BaseCryptoDevice.RemoteKeyLoading getRKL() {
        return remoteKeyLoading;
    }

    private static String hex(byte[] data) {
        return ByteUtils.bytesToHexString(data);
    }

    /**
     * Turns a false condition into the given error; used for null checks and binder results alike.
     */
    private static void check(boolean loaded, CryptoDeviceErrors error) throws CryptoDeviceException {
        if (!loaded) {
            throw new CryptoDeviceException(error);
        }
    }

    /**
     * An 8-byte result from the binder gives its first three bytes; null or fewer than 3 bytes
     * throws the given error.
     */
    private byte[] cutKcv(byte[] result, CryptoDeviceErrors error) throws CryptoDeviceException {
        if (result == null || result.length < kcvLength) {
            throw new CryptoDeviceException(error);
        }
        byte[] kcv = new byte[kcvLength];
        System.arraycopy(result, 0, kcv, 0, kcvLength);
        return kcv;
    }

    @Override
    public void saveKLK(byte[] klk) throws SaveKLKException {
        try {
            // A null KLK is refused before the binder is called. A false result and any binder
            // exception both end as SaveKLKException.
            if (klk == null || !pinpad.loadProtectKeyByArea(AREA, hex(klk))) {
                throw new SaveKLKException();
            }
        } catch (SaveKLKException e) {
            // Rethrown unchanged so the general catch below does not wrap it again; the other
            // loaders follow the same pattern.
            throw e;
        } catch (Exception e) {
            throw new SaveKLKException();
        }
    }

    private void saveMainKey(int mkid, byte[] key, CryptoDeviceErrors error) throws CryptoDeviceException {
        try {
            // key != null is tested first, so a null key fails with the error without reaching the
            // binder.
            check(key != null && pinpad.loadMainKeyWithKcvByArea(AREA, mkid, hex(key), null), error);
        } catch (CryptoDeviceException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptoDeviceException(error);
        }
    }

    @Override
    public void saveTempKey(byte[] tempKey) throws CryptoDeviceException {
        saveMainKey(TEMP_MKID, tempKey, CryptoDeviceErrors.NOT_LOADED_TEMP_KEY);
    }

    @Override
    public void saveMPIN(byte[] mpin) throws CryptoDeviceException {
        saveMainKey(MPIN_MKID, mpin, CryptoDeviceErrors.NOT_LOADED_MPIN);
    }

    @Override
    public void saveMMAC(byte[] mmac) throws CryptoDeviceException {
        saveMainKey(MMAC_MKID, mmac, CryptoDeviceErrors.NOT_LOADED_MMAC);
    }

    @Override
    public void saveSPIN(byte[] spin) throws CryptoDeviceException {
        try {
            // The SPIN is loaded as the PIN work key of the MPIN slot; startOnlinePinEntry calls
            // this before every PIN entry.
            check(spin != null && pinpad.loadPinKeyByArea(AREA, MPIN_MKID, hex(spin), null), CryptoDeviceErrors.NOT_LOADED_SPIN);
        } catch (CryptoDeviceException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_SPIN);
        }
    }

    @Override
    public void saveSMAC(byte[] smac) throws CryptoDeviceException {
        try {
            // The SMAC is the MAC work key of the MMAC slot, the key calcMAC uses.
            check(smac != null && pinpad.loadMacKeyByArea(AREA, MMAC_MKID, hex(smac), null), CryptoDeviceErrors.NOT_LOADED_SMAC);
        } catch (CryptoDeviceException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_SMAC);
        }
    }

    /**
     * Loads a TD work key under the given main key slot; the DK and the log key go through here
     * and differ only in the slot.
     */
    private void saveTDKey(int mkid, byte[] key, CryptoDeviceErrors error) throws CryptoDeviceException {
        try {
            check(key != null && pinpad.loadTDKeyByArea(AREA, mkid, hex(key), null), error);
        } catch (CryptoDeviceException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptoDeviceException(error);
        }
    }

    @Override
    public void saveDK(byte[] dk) throws CryptoDeviceException {
        saveTDKey(MMAC_MKID, dk, CryptoDeviceErrors.NOT_LOADED_DK);
    }

    @Override
    public void saveLog(byte[] logKey) throws CryptoDeviceException {
        saveTDKey(MPIN_MKID, logKey, CryptoDeviceErrors.NOT_LOADED_LOG_KEY);
    }

    @Override
    public void saveSymmetricKey(byte[] key) throws CryptoDeviceException {
        try {
            // Loaded in the clear, with no KLK or main key involved.
            check(key != null && pinpad.loadTDESKeyByAreaWithoutEncrypt(AREA, SYMMETRIC_MKID, hex(key)),
                    CryptoDeviceErrors.NOT_LOADED_SYMMETRIC_KEY);
        } catch (CryptoDeviceException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_SYMMETRIC_KEY);
        }
    }

    @Override
    public void saveTIK(byte[] tik, byte[] ksn, byte[] kcv) throws CryptoDeviceException {
        try {
            // Unlike the other loaders, tik, ksn and kcv go to the binder as raw bytes and are not
            // null-checked here; any binder failure still becomes NOT_LOADED_TIK.
            check(pinpad.loadDukptEncTIK(DUKPT_GROUP, tik, ksn, kcv), CryptoDeviceErrors.NOT_LOADED_TIK);
        } catch (CryptoDeviceException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_TIK);
        }
    }

    @Override
    public byte[] getKLKKcv() throws CryptoDeviceException {
        return cutKcv(pinpad.getProtectKeyKcvBytesByArea(AREA), CryptoDeviceErrors.NOT_CALC_KCV_KLK);
    }

    @Override
    public String getKLKKcvStr() throws CryptoDeviceException {
        return hex(getKLKKcv());
    }

    @Override
    public byte[] getTempKeyKcv() throws CryptoDeviceException {
        return cutKcv(pinpad.getMainKeyKcvBytesByArea(AREA, TEMP_MKID), CryptoDeviceErrors.NOT_LOADED_TEMP_KEY);
    }

    @Override
    public String getTempKeyKcvStr() throws CryptoDeviceException {
        return hex(getTempKeyKcv());
    }

    @Override
    public byte[] getMPINKcv() throws CryptoDeviceException {
        // MPIN and MMAC share NOT_CALC_KCV_MASTER_KEY, while the temp and log key getters reuse
        // their load errors, so the error alone does not always tell which key failed.
        return cutKcv(pinpad.getMainKeyKcvBytesByArea(AREA, MPIN_MKID), CryptoDeviceErrors.NOT_CALC_KCV_MASTER_KEY);
    }

    @Override
    public String getMPINKcvStr() throws CryptoDeviceException {
        return hex(getMPINKcv());
    }

    @Override
    public byte[] getMMACKcv() throws CryptoDeviceException {
        return cutKcv(pinpad.getMainKeyKcvBytesByArea(AREA, MMAC_MKID), CryptoDeviceErrors.NOT_CALC_KCV_MASTER_KEY);
    }

    @Override
    public String getMMACKcvStr() throws CryptoDeviceException {
        return hex(getMMACKcv());
    }

    @Override
    public byte[] getSMACKcv() throws CryptoDeviceException {
        return cutKcv(pinpad.getMacKeyKcvBytesByArea(AREA, MMAC_MKID), CryptoDeviceErrors.NOT_CALC_KCV_SESSION_KEY);
    }

    @Override
    public String getSMACKcvStr() throws CryptoDeviceException {
        return hex(getSMACKcv());
    }

    @Override
    public byte[] getLogKcv() throws CryptoDeviceException {
        return cutKcv(pinpad.getTDKeyKcvBytesByArea(AREA, MPIN_MKID), CryptoDeviceErrors.NOT_LOADED_LOG_KEY);
    }

    @Override
    public String getLogKcvStr() throws CryptoDeviceException {
        return hex(getLogKcv());
    }

    @Override
    public void increaseKSN() throws CryptoDeviceException {
        // The binder returns 0 on success and any other code fails. There is no try here, so
        // binder exceptions are not converted.
        check(pinpad.IncreaseKsn(DUKPT_GROUP) == 0, CryptoDeviceErrors.INCREASE_KSN_IS_FAILED);
    }

    @Override
    public byte[] getKSN() throws CryptoDeviceException {
        // The binder fills this in as an out parameter; a non-zero status or a null buffer gives
        // NOT_FOUND_KSN.
        PosByteArray ksn = new PosByteArray();
        check(pinpad.getKsnForNextTime(DUKPT_GROUP, ksn) == 0 && ksn.buffer != null, CryptoDeviceErrors.NOT_FOUND_KSN);
        return ksn.buffer;
    }

    @Override
    public String getKSNStr() throws CryptoDeviceException {
        return hex(getKSN());
    }

    /** X9.19 MAC with the SMAC key. */
    @Override
    public byte[] calcMAC(byte[] inData) throws CryptoDeviceException {
        try {
            // The data goes as hex with the MMAC slot and X9.19 mode, and the hex MAC that comes
            // back is decoded to bytes.
            String mac = pinpad.calcMACByArea(AREA, MMAC_MKID, hex(inData), MAC_MODE_X919);
            check(mac != null, CryptoDeviceErrors.NOT_CALC_MAC);
            return ByteUtils.hexStringToByteArray(mac);
        } catch (CryptoDeviceException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_CALC_MAC);
        }
    }

    @Override
    public String calcMACStr(byte[] hexInData) throws CryptoDeviceException {
        // hexInData is passed to calcMAC as bytes; only the MAC is turned into hex text.
        return hex(calcMAC(hexInData));
    }

    /**
     * Shared by all the encrypt and decrypt methods. The slot and key type choose the key, data
     * and result cross the binder as hex, and a null input, a null result or any exception becomes
     * the given error.
     */
    private byte[] crypt(int mkid, int keyType, byte[] data, boolean encrypt, CryptoDeviceErrors error) throws CryptoDeviceException {
        try {
            check(data != null, error);
            String result = encrypt ? pinpad.encryptDataByArea(AREA, mkid, keyType, hex(data))
                    : pinpad.decryptDataByArea(AREA, mkid, keyType, hex(data));
            check(result != null, error);
            return ByteUtils.hexStringToByteArray(result);
        } catch (CryptoDeviceException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptoDeviceException(error);
        }
    }

    /** Encrypts with the DK after padding (getPadding). */
    @Override
    public byte[] encryptData(byte[] inData) throws CryptoDeviceException {
        // Padding with getPadding comes first so the cipher gets whole blocks; a null input is
        // passed on so that crypt fails with the right error.
        return crypt(MMAC_MKID, KEY_TYPE_TD, inData == null ? null : getPadding(inData), true, CryptoDeviceErrors.CANNOT_ENCRYPT_DATA);
    }

    /** Decrypts with the DK and, like the T1's, leaves the padding on. */
    @Override
    public byte[] decryptData(byte[] inData) throws CryptoDeviceException {
        return crypt(MMAC_MKID, KEY_TYPE_TD, inData, false, CryptoDeviceErrors.CANNOT_DECRYPT_DATA);
    }

    @Override
    public byte[] encryptDataBySymmetricKey(byte[] inData) throws CryptoDeviceException {
        return crypt(SYMMETRIC_MKID, KEY_TYPE_TDES, inData == null ? null : getPadding(inData), true,
                CryptoDeviceErrors.CANNOT_ENCRYPT_SYMMETRIC_KEY_DATA);
    }

    @Override
    public byte[] decryptDataBySymmetricKey(byte[] inData) throws CryptoDeviceException {
        // Symmetric and log decryption strip the padding with removePadding, which reports a
        // failure with the same error code; decryptData does not strip it.
        return removePadding(crypt(SYMMETRIC_MKID, KEY_TYPE_TDES, inData, false, CryptoDeviceErrors.CANNOT_DECRYPT_SYMMETRIC_KEY_DATA),
                CryptoDeviceErrors.CANNOT_DECRYPT_SYMMETRIC_KEY_DATA);
    }

    @Override
    public byte[] decryptDataBySymmetricKeyFromLocalArea(byte[] inData) throws CryptoDeviceException {
        // There is only one symmetric key slot here, so the local-area variant does the same
        // operation.
        return decryptDataBySymmetricKey(inData);
    }

    @Override
    public byte[] encryptLogData(byte[] inData) throws CryptoDeviceException {
        return crypt(MPIN_MKID, KEY_TYPE_TD, inData == null ? null : getPadding(inData), true, CryptoDeviceErrors.CANNOT_ENCRYPT_DATA);
    }

    @Override
    public byte[] decryptLogData(byte[] inData) throws CryptoDeviceException {
        return removePadding(crypt(MPIN_MKID, KEY_TYPE_TD, inData, false, CryptoDeviceErrors.CANNOT_DECRYPT_DATA),
                CryptoDeviceErrors.CANNOT_DECRYPT_DATA);
    }

    /**
     * Saves the session PIN key, then starts the binder's online PIN entry for the card (4 to 12
     * digits, 60 s); the result is waited for in onlinePinEntered.
     */
    @Override
    public int startOnlinePinEntry(String pan, byte[] pinKey) throws CryptoDeviceException {
        // The SPIN is loaded before beginPin, so a failed key load throws without opening a PIN
        // session.
        saveSPIN(pinKey);
        beginPin();
        try {
            pinpad.setOnPinInputListener(new OnPinInputListener() {
                @Override
                public void onInput(int len, int key) {
                    pinLength(len);
                }

                @Override
                public void onPinpadShow(byte[] keys) {
                }

                @Override
                public void onConfirm(byte[] block, boolean isNonePin) {
                    // The binder delivers the PIN block as hex characters, which are decoded here;
                    // a confirmation without a PIN is reported as null.
                    pinConfirmed(isNonePin ? null : ByteUtils.hexStringToByteArray(new String(block)));
                }

                @Override
                public void onCancel() {
                    pinCancelled();
                }

                @Override
                public void onError(int errorCode) {
                    pinFailed(errorCode);
                }
            });
            // The arguments are the area, the MPIN slot, a 60 s timeout, the PAN and the allowed
            // PIN lengths 4 to 12.
            pinpad.inputOnlinePinByArea(AREA, MPIN_MKID, 60, pan, new byte[]{4, 5, 6, 7, 8, 9, 10, 11, 12});
        } catch (Exception e) {
            // The PIN session begun above is finished with no block before the error is thrown.
            finishPin(null, false, true);
            throw new CryptoDeviceException(CryptoDeviceErrors.INPUT_ONLINE_PIN);
        }
        // Returning 0 only means the entry started; the outcome arrives later through the
        // listener.
        return 0;
    }

    @Override
    public void stopOnlinePinEntry() throws CryptoDeviceException {
        // The binder's pinpad is closed first, then the base class's cancel() ends the session.
        pinpad.ClosePinpad();
        cancel();
    }

    @Override
    public int getPinScreenId() {
        return 0;
    }

    @Override
    public boolean isEnableDUKPT() {
        // Anything other than a stored "true", in any letter case, means off, and so does a
        // missing value.
        String dukpt = preferences.getData(this.context, PreferencesConstants.SETTING_USE_DUKPT);
        return (dukpt != null && !dukpt.isEmpty()) && Boolean.parseBoolean(dukpt);
    }

    /** Erases the PIN pad's keys. */
    @Override
    public boolean format() {
        try {
            // The binder's result is returned as is; an exception is logged and reported as false.
            return pinpad.format();
        } catch (Exception e) {
            Logger.instance().i(TAG, "Failed to format cryptodevice");
            return false;
        }
    }
}
