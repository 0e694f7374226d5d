/*
 * Drives an AidlPinpad service as the terminal's crypto device. It writes keys into fixed numbered
 * slots, reads their check values, computes MACs, encrypts and decrypts data in 512-byte chunks,
 * and runs online PIN entry. Key loads and reads are blocking service calls, and a RemoteException
 * from one becomes a CryptoDeviceException or SaveKLKException. PIN entry is asynchronous:
 * startOnlinePinEntry takes the single pinDone permit and posts getPin to the main looper.
 * MyGetPinListener records the outcome in shared flags and releases the permit, and
 * onlinePinEntered waits for that permit before reading the flags, so an entry must be started
 * before its result is asked for.
 */
package com.torrovik.cardterminal.hal.t1;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;

import com.torrovik.cardterminal.hal.AbstractCryptoDevice;
import com.torrovik.cardterminal.hal.BaseCryptoDevice;
import com.torrovik.cardterminal.hal.PreferencesConstants;
import com.torrovik.cardterminal.hal.exception.SaveKLKException;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.Preferences;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.utils.logger.Logger;
import com.obtatec.cloudpos.aidl.pinpad.AidlPinpad;
import com.obtatec.cloudpos.aidl.pinpad.GetPinListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class CryptoDevice extends AbstractCryptoDevice {
    /**
     * Static, so one lock is shared by every instance; it guards only the writes into btn in
     * setPinPadUIButtons.
     */
    private final static Object mutex = new Object();
    private BaseCryptoDevice.RemoteKeyLoading remoteKeyLoading;

    private final String TAG = this.getClass().getCanonicalName();

    /**
     * The semaphore has a single permit. An unfinished PIN entry holds it, so onlinePinEntered and
     * cancel block until the listener releases it, and a second startOnlinePinEntry waits for the
     * first entry to end.
     */
    private final Semaphore pinDone = new Semaphore(1);

    /**
     * Slot numbers used on the PIN pad. Slot 0 (KLK) is passed as the first argument when MMAC,
     * MPIN and the DUKPT key are loaded, and format writes it before those.
     */
    private final int KLK_KEY_IDX = 0;
    private final int MPIN_KEY_IDX = 1;
    private final int MMAC_KEY_IDX = 2;
    private final int SYMMETRIC_KEY_IDX = 3;
    private final int TEMP_KEY_IDX = 4;
    private final int LOG_KEY_IDX = 5;
    private final int DUKPT_KEY_IDX = 6;

    /**
     * Only the first three bytes of any check value from the device are kept.
     */
    private final int kcvLength = 3;

    private final AidlPinpad pinPad;
    private final Preferences preferences;
    private final Context context;

    @Override
    public int getPinScreenId() {
        return 149;
    }

    /**
     * Outcome flags for the current PIN entry. startOnlinePinEntry resets them, listener callbacks
     * or the catch in startOnlinePinEntry set them, and onlinePinEntered reads them after
     * acquiring pinDone.
     */
    private boolean pinEntered;
    private boolean pinError;
    private BaseCryptoDevice.PinPadCallback pinPadCallback;
    private boolean pinCancelled;
    private byte[] pinBlock;
    /**
     * On-screen PIN keys in the order digits 1 to 9, then 0, cancel, back and enter; getKeyLayout
     * emits one 8-byte record per entry in this same order.
     */
    private View[] btn = new View[13];
    private boolean supportExtPinPad = false;
    private int pinPadType = 0;

    public CryptoDevice(AidlPinpad pinPad, Preferences preferences, Context context) {
        this.pinPad = pinPad;
        this.preferences = preferences;
        this.context = context;
    }

    @Override
    public void setPinPadCallback(BaseCryptoDevice.PinPadCallback pinPadCallback) {
        this.pinPadCallback = pinPadCallback;
    }

    @Override
    public void setPinPadUIButtons(HashMap<String, View> pinButtons) {
        // Without a custom keyboard the views are not stored, and btn keeps whatever it already
        // held.
        if (!isCustomKeyboard()) {
            return;
        }
        synchronized (mutex) {
            // A null or empty map leaves the earlier buttons in place. A key missing from a
            // non-empty map stores null in its slot, which getKeyLayout later cannot measure.
            if (pinButtons != null && !pinButtons.isEmpty()) {
                btn[0] = pinButtons.get("1");
                btn[1] = pinButtons.get("2");
                btn[2] = pinButtons.get("3");
                btn[3] = pinButtons.get("4");
                btn[4] = pinButtons.get("5");
                btn[5] = pinButtons.get("6");
                btn[6] = pinButtons.get("7");
                btn[7] = pinButtons.get("8");
                btn[8] = pinButtons.get("9");
                btn[9] = pinButtons.get("0");
                btn[10] = pinButtons.get("cancel");
                btn[11] = pinButtons.get("back");
                btn[12] = pinButtons.get("enter");
            }
        }
    }

    @Override
    public void setRKL(BaseCryptoDevice.RemoteKeyLoading rkl) {
        this.remoteKeyLoading = rkl;
    }

    @Override
    public BaseCryptoDevice.RemoteKeyLoading getRKL() {
        return this.remoteKeyLoading;
    }

    @Override
    public void saveTempKey(byte[] kak) throws CryptoDeviceException {
        // A null key is ignored silently and nothing is written to the temporary slot.
        if (kak == null) {
            return;
        }
        try {
            this.pinPad.loadTEK(TEMP_KEY_IDX, kak, null);
        } catch (RemoteException e) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_TEMP_KEY);
        }
    }

    @Override
    public byte[] getTempKeyKcv() throws CryptoDeviceException {
        try {
            // A null device result gives three zero bytes. A non-null result shorter than three
            // bytes makes arraycopy throw IndexOutOfBoundsException, outside the RemoteException
            // catch.
            byte[] result = this.pinPad.getKeyCheckValue(14, TEMP_KEY_IDX);
            byte[] kcv = new byte[kcvLength];
            if (result != null) {
                System.arraycopy(result, 0, kcv, 0, kcv.length);
            }
            return kcv;
        } catch (RemoteException e) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_TEMP_KEY);
        }
    }

    @Override
    public String getTempKeyKcvStr() throws CryptoDeviceException {
        byte[] kcv = getTempKeyKcv();
        return kcv != null ? ByteUtils.bytesToHexString(kcv) : null;
    }

    @Override
    public void saveKLK(byte[] kak) throws SaveKLKException {
        // Same null rule as saveTempKey: a null KLK leaves slot 0 untouched and raises nothing.
        if (kak == null) {
            return;
        }
        try {
            this.pinPad.loadTEK(KLK_KEY_IDX, kak, null);
        } catch (RemoteException e) {
            throw new SaveKLKException();
        }
    }

    @Override
    public byte[] getKLKKcv() throws CryptoDeviceException {
        try {
            byte[] result = this.pinPad.getKeyCheckValue(14, KLK_KEY_IDX);
            byte[] kcv = new byte[kcvLength];
            if (result != null) {
                System.arraycopy(result, 0, kcv, 0, kcv.length);
            }
            return kcv;
        } catch (RemoteException e) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_KCV_KLK_KEY);
        }
    }

    @Override
    public String getKLKKcvStr() throws CryptoDeviceException {
        byte[] kcv = getKLKKcv();
        return (kcv != null) ? ByteUtils.bytesToHexString(kcv) : "";
    }

    @Override
    public void saveMMAC(byte[] kak) throws CryptoDeviceException {
        if (kak == null) {
            return;
        }
        try {
            // The key goes to the MMAC slot with the KLK slot passed alongside, which ties this
            // load to what saveKLK placed in slot 0. A null key writes nothing.
            this.pinPad.loadEncryptMainkey(KLK_KEY_IDX, MMAC_KEY_IDX, kak, null);
        } catch (RemoteException e) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_MMAC);
        }
    }

    @Override
    public byte[] getMMACKcv() throws CryptoDeviceException {
        try {
            byte[] result = this.pinPad.getKeyCheckValue(0, MMAC_KEY_IDX);
            byte[] kcv = new byte[kcvLength];
            if (result != null) {
                System.arraycopy(result, 0, kcv, 0, kcv.length);
            }
            return kcv;
        } catch (RemoteException e) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_MMAC);
        }
    }

    @Override
    public String getMMACKcvStr() throws CryptoDeviceException {
        byte[] kcv = getMMACKcv();
        return (kcv != null) ? ByteUtils.bytesToHexString(kcv) : null;
    }
    
    @Override
    public void saveMPIN(byte[] kak) throws CryptoDeviceException {
        if (kak == null) {
            return;
        }
        try {
            // Same path as saveMMAC, but into the MPIN slot.
            this.pinPad.loadEncryptMainkey(KLK_KEY_IDX, MPIN_KEY_IDX, kak, null);
        } catch (RemoteException e) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_MPIN);
        }
    }

    @Override
    public byte[] getMPINKcv() throws CryptoDeviceException {
        try {
            byte[] result = this.pinPad.getKeyCheckValue(0, MPIN_KEY_IDX);
            byte[] kcv = new byte[kcvLength];
            if (result != null) {
                System.arraycopy(result, 0, kcv, 0, kcv.length);
            }
            return kcv;
        } catch (RemoteException e) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_MPIN);
        }
    }

    @Override
    public  String getMPINKcvStr() throws CryptoDeviceException {
        byte[] kcv = getMPINKcv();
        return (kcv != null) ? ByteUtils.bytesToHexString(kcv) : null;
    }

    @Override
    public void saveSMAC(byte[] kak) throws CryptoDeviceException {
        try {
            // There is no null guard here, unlike the main-key saves. A failure surfaces only as a
            // RemoteException, because the boolean that loadWorkKey returns is dropped; saveDK and
            // saveSPIN behave the same way.
            this.pinPad.loadWorkKey(SYMMETRIC_KEY_IDX, MMAC_KEY_IDX, MMAC_KEY_IDX, kak, null);
        } catch (RemoteException e) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_SMAC);
        }
    }

    @Override
    public byte[] getSMACKcv() throws CryptoDeviceException {
        try {
            // Reads from the MMAC slot with leading argument 5, whereas getMMACKcv passes 0 for
            // the same slot.
            byte[] result = this.pinPad.getKeyCheckValue(5, MMAC_KEY_IDX);
            byte[] kcv = new byte[kcvLength];
            if (result != null) {
                System.arraycopy(result, 0, kcv, 0, kcv.length);
            }
            return kcv;
        } catch (RemoteException e) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_SMAC);
        }
    }

    @Override
    public String getSMACKcvStr() throws CryptoDeviceException {
        byte[] kcvArray = this.getSMACKcv();
        if (kcvArray != null && kcvArray.length >= kcvLength) {
            byte[] kcv = new byte[kcvLength];
            System.arraycopy(kcvArray, 0, kcv, 0, kcv.length);
            return ByteUtils.bytesToHexString(kcv);
        }
        return null;
    }

    @Override
    public void increaseKSN() throws CryptoDeviceException {
        try {
            // Acts on the DUKPT slot that saveTIK loads.
            this.pinPad.dukptKeyBdkToIpek(DUKPT_KEY_IDX);
        } catch (RemoteException e) {
            throw new CryptoDeviceException(CryptoDeviceErrors.INCREASE_KSN_IS_FAILED);
        }
    }

    @Override
    public byte[] getKSN() throws CryptoDeviceException {
        try {
            // The device array is returned as is, possibly null, and getKSNStr hands it straight
            // to the hex conversion.
            return this.pinPad.getDUKPTKsn(DUKPT_KEY_IDX, true);
        } catch (RemoteException e) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_FOUND_KSN);
        }
    }

    @Override
    public String getKSNStr() throws CryptoDeviceException {
        return ByteUtils.bytesToHexString(this.getKSN());
    }

    @Override
    public void saveLog(byte[] smac) throws CryptoDeviceException {
    }

    @Override
    public void saveDK(byte[] kak) throws CryptoDeviceException {
        try {
            // Writes into slot 2, the same key number that calcMAC, encryptData and decryptData
            // pass to the device.
            this.pinPad.loadWorkKey(2, 2, 2, kak, null);
        } catch (RemoteException e) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_DK);
        }
    }

    @Override
    public void saveSPIN(byte[] spin) throws CryptoDeviceException {
        try {
            // Loads the PIN key with MPIN_KEY_IDX in both slot arguments. startOnlinePinEntry
            // calls this with the caller's key before every entry.
            this.pinPad.loadWorkKey(1, MPIN_KEY_IDX, MPIN_KEY_IDX, spin, null);
        } catch (RemoteException e) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_SPIN);
        }
    }

    @Override
    public byte[] calcMAC(byte[] data) throws CryptoDeviceException {
        Bundle bundle = new Bundle();
        // The MAC is computed with MAC work key 2, the one saveSMAC loads.
        bundle.putInt("wkeyid", 2);
        bundle.putByteArray("data", data);
        bundle.putByteArray("random", null);
        bundle.putInt("type", 0);
        // The MAC buffer is fixed at 8 bytes. A non-zero device result returns null instead of
        // throwing, and calcMACStr passes that null on.
        byte[] mac = new byte[8];
        try {
            int res = this.pinPad.getMac(bundle, mac);
            if(res != 0){
                return null;
            }
            return mac;
        } catch (RemoteException e) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_CALC_MAC);
        }
    }

    @Override
    public byte[] decryptLogData(byte[] data) throws CryptoDeviceException {
        return new byte[0];
    }

    @Override
    public byte[] encryptLogData(byte[] data) throws CryptoDeviceException {
        return new byte[0];
    }

    @Override
    public  String calcMACStr(byte[] data) throws CryptoDeviceException {
        byte[] mac = this.calcMAC(data);
        return (mac != null) ? ByteUtils.bytesToHexString(mac) : null;
    }

    @Override
    public byte[] encryptData(byte[] data) throws CryptoDeviceException {
        try {
            // getPadding is inherited, and the padded length sets the output size. Data goes out
            // in chunks of at most 512 bytes, so 1200 padded bytes become calls of 512, 512 and
            // 176, each written back at its own offset.
            byte[] resultData = getPadding(data);
            byte[] encryptedData = new byte[resultData.length];
            int pos = 0;
            // The body runs at least once, so even an empty padded array makes one encryptByTdk
            // call with zero-length buffers.
            while (true) {
                int length = (resultData.length - pos) < 512 ? resultData.length - pos : 512;
                byte[] oriData = new byte[length];
                byte[] enData = new byte[length];
                System.arraycopy(resultData, pos, oriData, 0, length);
                int ret = this.pinPad.encryptByTdk(2, (byte) 3, null, oriData, enData);
                if (ret != 0) {
                    throw new CryptoDeviceException(CryptoDeviceErrors.CANNOT_ENCRYPT_DATA);
                }
                System.arraycopy(enData, 0, encryptedData, pos, length);
                pos += length;
                if (pos >= resultData.length) {
                    break;
                }
            }
            Logger.instance().i(TAG,"resultData = " + ByteUtils.bytesToHexString(encryptedData));
            return encryptedData;
        } catch (RemoteException e) {
            throw new CryptoDeviceException(CryptoDeviceErrors.CANNOT_ENCRYPT_DATA);
        }
    }

    @Override
    public byte[] decryptData(byte[] data) throws CryptoDeviceException {
        try {
            int pos = 0;
            // A null array throws NullPointerException here, outside the catch. An empty array
            // returns an empty result without calling the device. Unlike cryptDataBySymmetricKey,
            // no padding is removed afterwards.
            byte[] resultData = new byte[data.length];
            while (pos < data.length) {
                int length = (data.length - pos) < 512 ? data.length - pos : 512;
                byte[] oriData = new byte[length];
                byte[] deData = new byte[length];
                System.arraycopy(data, pos, oriData, 0, length);
                // Mode 4 here and 3 in encryptData match the decrypt and encrypt directions chosen
                // in cryptDataBySymmetricKey.
                int ret = this.pinPad.cryptByTdk(2, (byte) 4, oriData, null, deData);
                if (ret != 0) {
                    throw new CryptoDeviceException(CryptoDeviceErrors.CANNOT_DECRYPT_DATA);
                }
                System.arraycopy(deData, 0, resultData, pos, length);
                pos += length;
            }
            return resultData;
        } catch (RemoteException e) {
            throw new CryptoDeviceException(CryptoDeviceErrors.CANNOT_DECRYPT_DATA);
        }
    }

    @Override
    public void saveSymmetricKey(byte[] data) throws CryptoDeviceException {
        try {
            // The same bytes are loaded into the symmetric slot both as a main key and as a work
            // key.
            boolean result1 = this.pinPad.loadMainkey(SYMMETRIC_KEY_IDX, data, null);
            boolean result2 = this.pinPad.loadWorkKey(2, SYMMETRIC_KEY_IDX, SYMMETRIC_KEY_IDX, data, null);
            // Only a failure of both loads throws; if either call returns true, the method returns
            // normally.
            if (!result1 && !result2) {
                throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_SYMMETRIC_KEY);
            }
        } catch (RemoteException e) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_SYMMETRIC_KEY);
        }
    }

    @Override
    public byte[] encryptDataBySymmetricKey(byte[] data) throws CryptoDeviceException {
        return cryptDataBySymmetricKey(data, true);
    }

    @Override
    public byte[] decryptDataBySymmetricKey(byte[] data) throws CryptoDeviceException {
        return cryptDataBySymmetricKey(data, false);
    }

    @Override
    public byte[] decryptDataBySymmetricKeyFromLocalArea(byte[] data) throws CryptoDeviceException {
        // No separate area is addressed; this is the same slot-3 decryption, with padding removal.
        return decryptDataBySymmetricKey(data);
    }

    @Override
    public int startOnlinePinEntry(String pan, byte[] pinKey) throws CryptoDeviceException {
        if((!supportExtPinPad) && (pinPadType == 1)){
            throw new CryptoDeviceException(CryptoDeviceErrors.INPUT_ONLINE_PIN);
        }
        // The flags are cleared before the permit is taken, so a previous entry's result must be
        // read through onlinePinEntered before a new entry starts.
        pinEntered = false;
        pinError = false;
        pinCancelled = false;
        pinBlock = null;

        // Request for getPin: work key 1, PIN length 4 to 12 and the PAN. The key layout is added
        // later, on the main thread.
        Bundle bundle = new Bundle();
        bundle.putInt("wkeyid", 1);
        bundle.putInt("keytype", 0);
        bundle.putByteArray("random", null);
        bundle.putInt("inputtimes", 1);
        bundle.putInt("minlength", 4);
        bundle.putInt("maxlength", 12);
        bundle.putInt("timeout", 60);
        bundle.putString("pan", pan);
        bundle.putString("tips", "RMB:2000.00");
        bundle.putString("input_pin_mode","4,5,6,7,8,9,10,11,12");

        // The key load comes before the permit is taken, so a failed load throws
        // CryptoDeviceException without leaving pinDone held.
        saveSPIN(pinKey);

        // Released by the PIN listener once the entry finishes
        this.pinDone.acquireUninterruptibly();
        // getPin and the view measurement in getKeyLayout run on the main looper. This method
        // returns 0 right away, and the result arrives through onlinePinEntered.
        Handler mHandler = new Handler(Looper.getMainLooper());
        // Each entry gets a fresh listener, so pinSize starts at 0 and finished starts false, and
        // the earlier entry's listener cannot release this entry's permit.
        MyGetPinListener listener = new MyGetPinListener();
        mHandler.post(() -> {
            try {
                Logger.instance().i(TAG,"getPin");
                bundle.putByteArray("pin_key_layout", getKeyLayout());
                pinPad.setPinKeyboardMode(0);
                pinPad.getPin(bundle, listener);
            } catch (RemoteException | RuntimeException e) {
                // The entry never started, so no listener callback will release the permit.
                pinError = true;
                listener.finish();
            }
        });

        Logger.instance().i(TAG,"return 0");
        return 0;
    }

    /**
     * Receives PIN pad events. Stop, confirm, cancel-key and error each end the entry and release
     * the permit taken in startOnlinePinEntry, at most once per listener.
     */
    private class MyGetPinListener extends GetPinListener.Stub {

        /**
         * Last reported PIN length, which onInputKey uses to tell a digit from a deletion.
         */
        private int pinSize = 0;
        private boolean finished = false;

        private synchronized void finish() {
            if (!finished) {
                finished = true;
                pinDone.release();
            }
        }

        @Override
        public void onStopGetPin() throws RemoteException {
            Logger.instance().i(TAG,"onStopGetPin");
            pinCancelled = true;
            // Status texts go to pinHandler with what set to 0.
            pinHandler.obtainMessage(0, "You canceled the PIN entry").sendToTarget();
            if (pinPadCallback != null) {
                pinPadCallback.onCancelPressed();
            }
            finish();
        }

        @Override
        public void onInputKey(int currentLength, String keyValue) throws RemoteException {
            Logger.instance().i(TAG,"onInputKey = " + currentLength);
            // Shows one star per digit followed by the count, so a length of 4 gives four stars
            // then 4.
            pinHandler.obtainMessage(0, getStar(currentLength)
                    + String.format(Locale.getDefault()," %d ",currentLength)).sendToTarget();
            // A longer length than before counts as a digit and anything else as a deletion: going
            // from 3 to 4 calls onNumPressed, and going from 4 to 3 calls onBackPressed.
            if (currentLength > pinSize) {
                if (pinPadCallback != null) {
                    pinPadCallback.onNumPressed();
                }
            } else {
                if (pinPadCallback != null) {
                    pinPadCallback.onBackPressed();
                }
            }
            pinSize=currentLength;
        }

        @Override
        public void onError(int errorCode) throws RemoteException {
            Logger.instance().i(TAG,"onError = " + errorCode);
            pinError = true;
            pinHandler.obtainMessage(0, "Read PIN input error" + ", error code" + errorCode).sendToTarget();
            if (pinPadCallback != null) {
                pinPadCallback.onCancelPressed();
            }
            finish();
        }

        @Override
        public void onConfirmInput(byte[] pinBlock) throws RemoteException {
            Logger.instance().i(TAG,"onConfirmInput");
            pinHandler.obtainMessage(0, "PIN entered successfully"
                    + (pinBlock == null ? ",You entered null password" : "")).sendToTarget();
            // The device array is kept by reference, and onlinePinEntered copies from it later.
            CryptoDevice.this.pinBlock = pinBlock;
            pinEntered = true;
            if (pinPadCallback != null) {
                pinPadCallback.onOkPressed();
            }
            finish();
        }

        @Override
        public void onCancelKeyPress() throws RemoteException {
            Logger.instance().i(TAG,"onCancelKeyPress");
            pinHandler.obtainMessage(0, "You canceled the PIN entry").sendToTarget();
            pinCancelled = true;
            if (pinPadCallback != null) {
                pinPadCallback.onCancelPressed();
            }
            finish();
        }
    }

    /**
     * Waits on the pinDone permit until the PIN entry ends, then copies the first 8 bytes of the
     * PIN block into the caller's array. The return value is 0 on success, 11008 on cancel, -1 on
     * error and 5 otherwise. The caller's array must hold at least 8 bytes.
     */
    @Override
    public int onlinePinEntered(byte[] pinBlock) {
        try {
            // With no entry running the permit is free, so this returns at once with whatever
            // flags the last entry left.
            this.pinDone.acquireUninterruptibly();
            // A confirm that delivered a null block leaves this false. The result then falls to
            // the cancel and error checks and, with neither flag set, returns 5.
            if (pinBlock != null && this.pinBlock != null && pinEntered) {
                // Exactly 8 bytes are copied; a stored block shorter than 8 makes arraycopy throw.
                System.arraycopy(this.pinBlock, 0, pinBlock, 0, 8);
                return 0;
            } else if (pinCancelled) {
                return 11008;
            } else {
                return pinError ? -1 : 5;
            }
        } finally {
            // The permit is put back so that cancel, a later call here or the next
            // startOnlinePinEntry can take it.
            this.pinDone.release();
        }
    }

    @Override
    public void stopOnlinePinEntry() throws CryptoDeviceException {
        try {
            // A RemoteException maps to INPUT_ONLINE_PIN, the same error startOnlinePinEntry uses
            // when it refuses an entry.
            this.pinPad.stopGetPin();
        } catch (RemoteException e) {
            throw new CryptoDeviceException(CryptoDeviceErrors.INPUT_ONLINE_PIN);
        }
    }

    @Override
    public void cancel(){
        // Setting the flag under the pinDone permit keeps it ordered with the reads in
        // onlinePinEntered. If an entry still holds the permit, this blocks until the entry ends.
        try {
            this.pinDone.acquireUninterruptibly();
            this.pinCancelled = true;
        } catch(Exception ignored){
        }finally {
            this.pinDone.release();
        }
    }

    /**
     * Bound to the main looper at construction; handleMessage only defers to the default Handler
     * handling.
     */
    private Handler pinHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
           super.handleMessage(msg);
        }
    };

    private byte[] removePadding(byte[] data) {
        // The last byte is rendered as hex and then parsed as a decimal byte, which gives the
        // number of trailing bytes to drop. A final 0x05 becomes 05, then 5, so a 16-byte block
        // shrinks to 11 bytes. An empty array fails when the last byte is indexed.
        byte[] by = new byte[]{data[data.length - 1]};
        String num = ByteUtils.bytesToHexString(by);
        int num2 = Byte.parseByte(num);
        byte[] resultData = new byte[data.length - num2];
        System.arraycopy(data, 0, resultData, 0, data.length - num2);
        return resultData;
    }

    private String getStar(int count){
        // Builds one star per count; a zero or negative count gives an empty string.
        String star = "";
        while(count>0){
            star+="*";
            count--;
        }
        return star;
    }

    private byte[] getKeyLayout() {
        // Each of the 13 keys takes 8 bytes: its left, top, right and bottom edges in screen
        // pixels, each as a high byte then a low byte. A key at x 300 with width 100 gives 0x01
        // 0x2C for the left edge and 0x01 0x90 for the right.
        int BUFSIZE = 13*8;
        byte[] keyLocate = new byte[BUFSIZE];
        for (int i = 0; i < 13; i++) {
            int[] loc = new int[2];
            // A null slot in btn throws here. Inside startOnlinePinEntry's posted task, that
            // RuntimeException ends the entry as a PIN error.
            btn[i].getLocationOnScreen(loc);
            keyLocate[8 * i] = getHighByte(loc[0]);
            keyLocate[8 * i + 1] = getLowByte(loc[0]);
            keyLocate[8 * i + 2] = getHighByte(loc[1]);
            keyLocate[8 * i + 3] = getLowByte(loc[1]);
            keyLocate[8 * i + 4] = getHighByte(loc[0]+btn[i].getWidth());
            keyLocate[8 * i + 5] = getLowByte(loc[0]+btn[i].getWidth());
            keyLocate[8 * i + 6] = getHighByte(loc[1]+btn[i].getHeight());
            keyLocate[8 * i + 7] = getLowByte(loc[1]+btn[i].getHeight());
        }
        return keyLocate;
    }

    private byte getHighByte(int s) {
        // Keeps bits 8 to 15, so coordinates above 65535 lose their upper bits.
        return (byte) ((s >> 8) & 0xff);
    }

    private byte getLowByte(int s) {
        return (byte) (s & 0xff);
    }

    @Override
    public boolean isEnableDUKPT(){
        String dukpt = preferences.getData(this.context, PreferencesConstants.SETTING_USE_DUKPT);
        // A missing or empty setting disables DUKPT. Otherwise Boolean.parseBoolean accepts only
        // true, in any letter case, so yes gives false.
        return (dukpt != null && !dukpt.isEmpty()) && Boolean.parseBoolean(dukpt);
    }

    @Override
    public boolean format(){
        // Writes one fixed key into every slot in turn, with the KLK before MMAC and MPIN. The
        // first failure stops the sequence and returns false, and the slots already written stay
        // as they are.
        byte[] key = ByteUtils.hexStringToByteArray("0123456789ABCDEFFEDCBA9876543210");
        try {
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
            Logger.instance().i(TAG,"Failed to format cryptodevice");
            return false;
        }
    }

    @Override
    public void saveTIK(byte[] ipek, byte[] ksn, byte[] kcv) throws CryptoDeviceException {
        try {
            // Loads the IPEK and KSN into the DUKPT slot, with the KLK slot passed alongside;
            // getKSN and increaseKSN then work on this slot.
            this.pinPad.loadDuKPTkey(KLK_KEY_IDX, DUKPT_KEY_IDX, ipek, ksn);
        } catch (RemoteException e) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_TIK);
        }
    }

    @Override
    public byte[] getLogKcv() throws CryptoDeviceException {
        return new byte[0];
    }

    @Override
    public String getLogKcvStr() throws CryptoDeviceException {
        return "000000";
    }

    /**
     * Shared by the symmetric-key encrypt and decrypt paths. Encryption pads the data and then
     * processes 512-byte chunks with mode 3. Decryption processes chunks with mode 4 and then
     * strips the padding. Both use slot 3.
     */
    private byte[] cryptDataBySymmetricKey(byte[] data, boolean isEncrypt) throws CryptoDeviceException {
        byte[] srcData;
        byte[] dstData;
        CryptoDeviceErrors crypt_error;
        int cryptDireciton;
        if (isEncrypt) {
            cryptDireciton = 3;
            crypt_error = CryptoDeviceErrors.CANNOT_ENCRYPT_SYMMETRIC_KEY_DATA;
            srcData = getPadding(data);
        } else {
            crypt_error = CryptoDeviceErrors.CANNOT_DECRYPT_SYMMETRIC_KEY_DATA;
            cryptDireciton = 4;
            srcData = data;
        }
        try {
            int pos = 0;
            dstData = new byte[srcData.length];
            while (pos < srcData.length) {
                int length;
                if ((srcData.length - pos) < 512) {
                    length = srcData.length - pos;
                } else {
                    length = 512;
                }
                byte[] inputData = new byte[length];
                byte[] outputData = new byte[length];
                System.arraycopy(srcData, pos, inputData, 0, length);
                int code = this.pinPad.cryptByTdk(SYMMETRIC_KEY_IDX, (byte) cryptDireciton, inputData, null, outputData);
                if (code != 0) {
                    throw new CryptoDeviceException(crypt_error);
                }
                // Each output chunk is copied back at its input's offset, so dstData matches
                // srcData in length before any padding is removed.
                System.arraycopy(outputData, 0, dstData, pos, outputData.length);
                pos += length;
            }
            if (isEncrypt) {
                return dstData;
            } else {
                // removePadding drops the trailing byte count. An empty input reaches it as an
                // empty array and fails there.
                return removePadding(dstData);
            }
        } catch (RemoteException e) {
            throw new CryptoDeviceException(crypt_error);
        }
    }
}
