/*
 * Implements the terminal's crypto device on a pinpad reached through static PinpadApi calls.
 * Key-load methods write master and working keys into numbered slots, and each KCV method encrypts
 * eight zero bytes under a slot and keeps the first three bytes. The MAC and data methods run the
 * pinpad's 3DES and MAC routines and turn any non-zero status into an exception. Online PIN entry
 * is asynchronous: startOnlinePinEntry queues a task on a one-thread executor, the caller polls
 * onlinePinEntered, and cancel or stopOnlinePinEntry quit the prompt, with the result flags shared
 * under a ReentrantLock. Symmetric-key work is forwarded to the wrapped BaseCryptoDevice.
 */
package com.p30;

import android.view.View;

import com.torrovik.cardterminal.hal.AbstractCryptoDevice;
import com.torrovik.cardterminal.hal.BaseCryptoDevice;
import com.torrovik.cardterminal.hal.BaseCustomerScreen;
import com.torrovik.cardterminal.hal.exception.SaveKLKException;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.Preferences;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.utils.logger.Logger;
import com.ex.trans.api.PinpadApi;
import com.ex.trans.api.SystemApi;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.ReentrantLock;

public class CryptoDevice extends AbstractCryptoDevice {
	private static final String TAG = CryptoDevice.class.getCanonicalName();

	/**
	 * Held by the PIN-entry task for its whole run, so onlinePinEntered and cancel can tell a
	 * running entry from a finished one. Taking it also makes the task's writes to the flags and
	 * pinBlock visible to the reading thread.
	 */
	private final ReentrantLock lock = new ReentrantLock();

	/**
	 * Master-area slot indexes passed to the write calls; the KCV methods address the same slots
	 * with literal numbers (1 for MPIN, 2 for MMAC, 3 for the temp key).
	 */
	private final int KLK_KEY_IDX = 0;
	private final int MPIN_KEY_IDX = 1;
	private final int MMAC_KEY_IDX = 2;
	private final int TEMP_KEY_IDX = 3;

	/**
	 * Working-key slot indexes for PPWriteWKey_Api; encryptData and decryptData use slot 2, the
	 * DK_KEY value.
	 */
	private final int SMAC_KEY = 0;
	private final int LOG_KEY  = 1;
	private final int DK_KEY   = 2;
	private final int SPIN_KEY = 3;

	/**
	 * The KCV calls pass 1 as their third argument for master-area slots and 2 for working-key
	 * slots.
	 */
	private final byte M_KEY = 1;
	private final byte W_KEY = 2;

    /**
     * The decrypt mode is the encrypt mode with bit 0x80 set: 3 + 128 = 131.
     */
    private final int MODE_3DES_ENCRYPT = 3;
    private final int MODE_3DES_DECRYPT = 3 + 128;

    private final byte ANSI_X9_19 = 0;
    /**
     * A key check value is the first three bytes of the 8-byte encryption of the zero block.
     */
    private final int kcvLength = 3;

    private final BaseCryptoDevice cryptoDevice;
	private final Preferences preferences;
	private final BaseCustomerScreen customerScreen;
    private BaseCryptoDevice.RemoteKeyLoading remoteKeyLoading;

	/**
	 * Outcome of the last PIN entry. They are written by the executor task, read by
	 * onlinePinEntered and cancel under lock, and all reset by startOnlinePinEntry.
	 */
	private boolean pinError;
	private boolean pinEntered;
	private boolean pinCancelled;
	private byte[] pinBlock;
    private boolean timeout;
    /**
     * A single worker thread, so PIN-entry tasks never overlap; a second start queues behind a
     * running one.
     */
    private ThreadPoolExecutor executor = (ThreadPoolExecutor)Executors.newFixedThreadPool(1);

	public CryptoDevice(BaseCryptoDevice cryptoDevice, Preferences preferences, BaseCustomerScreen customerScreen) {
		this.cryptoDevice = cryptoDevice;
		this.preferences = preferences;
		this.customerScreen = customerScreen;
	}

	//--------------------------------
	// BaseCryptoDevice inteface impl--
	//--------------------------------
	@Override
	public synchronized void saveTempKey(byte[] tempKey) throws CryptoDeviceException {
		// Any non-zero pinpad status is a failure; every key write below follows the same
		// check-and-throw pattern, each with its own error code.
		int result = PinpadApi.PPWriteMKey_Api((byte) 3, TEMP_KEY_IDX, tempKey);
		if (result != 0)
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_TEMP_KEY);
	}

    @Override
    public synchronized void saveKLK(byte[] klk) throws SaveKLKException {
	    int result = PinpadApi.PPWriteMKey_Api((byte) 0, TEMP_KEY_IDX, klk);
        if (result != 0)
            throw new SaveKLKException();
    }

	@Override
	public synchronized void saveMMAC(byte[] mmac) throws CryptoDeviceException {
		int result = PinpadApi.PPWriteKey_Api((byte) 0, MMAC_KEY_IDX, mmac, M_KEY, MODE_3DES_DECRYPT, ByteUtils.hexStringToByteArray("FF"));
		if (result != 0)
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_MMAC);
	}

	@Override
	public synchronized void saveMPIN(byte[] mpin) throws CryptoDeviceException {
		int result = PinpadApi.PPWriteKey_Api((byte) 0, MPIN_KEY_IDX, mpin, M_KEY, MODE_3DES_DECRYPT, ByteUtils.hexStringToByteArray("FF"));
		if (result != 0)
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_MPIN);
	}

	@Override
	public synchronized void saveSMAC(byte[] smac) throws CryptoDeviceException {
		// Working keys are written with the decrypt mode; SMAC, log and DK keys pass 2 as the
		// first argument, while saveSPIN passes 1.
		int result = PinpadApi.PPWriteWKey_Api((byte) 2, SMAC_KEY, MODE_3DES_DECRYPT, smac);
		if (result != 0)
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_SMAC);
	}

	@Override
    public synchronized void saveLog(byte[] logkey) throws CryptoDeviceException {
        int result = PinpadApi.PPWriteWKey_Api((byte) 2, LOG_KEY, MODE_3DES_DECRYPT, logkey);
        if (result != 0)
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_LOG_KEY);
    }

    @Override
	public synchronized void saveDK(byte[] dk) throws CryptoDeviceException {
		int result = PinpadApi.PPWriteWKey_Api((byte) 2, DK_KEY, MODE_3DES_DECRYPT, dk);
		if (result != 0)
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_DK);
	}

	@Override
	public synchronized void saveSPIN(byte[] spin) throws CryptoDeviceException {
		int result = PinpadApi.PPWriteWKey_Api((byte) 1, SPIN_KEY, MODE_3DES_DECRYPT, spin);
		if (result != 0) {
		    throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_SPIN);
        }
	}

	@Override
	public synchronized byte[] getTempKeyKcv() {
        // Encrypts the zero block under slot 3 with type 1 and keeps the first kcvLength bytes.
        // The PPDes_Api status is not checked, so a failed call yields the leading bytes of the
        // untouched, all-zero out buffer; the other KCV methods work the same way.
        byte[] bData = getZeroData();
        byte[] out = new byte[8];
        byte[] kcv = new byte[kcvLength];

        PinpadApi.PPDes_Api((byte) 3, MODE_3DES_ENCRYPT, 1, bData, bData.length, out);
        System.arraycopy(out, 0, kcv, 0, kcvLength);
        return kcv;
	}

	@Override
	public synchronized String getTempKeyKcvStr() {
        // Formats the three KCV bytes with ByteUtils.bytesToHexString; every String variant of a
        // KCV, and calcMACStr, follows this pattern.
        byte[] kcvBytes = getTempKeyKcv();
        if (kcvBytes != null) {
            return ByteUtils.bytesToHexString(kcvBytes);
        }
        return null;
	}

	@Override
	public synchronized byte[] getKLKKcv() {
        byte[] bData = getZeroData();
        byte[] out = new byte[8];
        byte[] kcv = new byte[kcvLength];

        PinpadApi.PPDes_Api((byte) 0, MODE_3DES_ENCRYPT, 1, bData, bData.length, out);
        System.arraycopy(out, 0, kcv, 0, kcvLength);
        return kcv;
	}

	@Override
	public synchronized String getKLKKcvStr() {
        byte[] kcvBytes = getKLKKcv();
        if (kcvBytes != null) {
            return ByteUtils.bytesToHexString(kcvBytes);
        }
        return null;
	}

	@Override
	public synchronized byte[] getMMACKcv() {
        byte[] bData = getZeroData();
        byte[] out = new byte[8];
        byte[] kcv = new byte[kcvLength];

        PinpadApi.PPDes_Api((byte) 2, MODE_3DES_ENCRYPT, 1, bData, bData.length, out);
        System.arraycopy(out, 0, kcv, 0, kcvLength);
        return kcv;
	}

	@Override
	public synchronized String getMMACKcvStr() {
        byte[] kcvBytes = getMMACKcv();
        if (kcvBytes != null) {
            return ByteUtils.bytesToHexString(kcvBytes);
        }
        return null;
	}

	@Override
	public synchronized byte[] getMPINKcv() {
        byte[] bData = getZeroData();
        byte[] out = new byte[8];
        byte[] kcv = new byte[kcvLength];

        PinpadApi.PPDes_Api((byte) 1, MODE_3DES_ENCRYPT, 1, bData, bData.length, out);
        System.arraycopy(out, 0, kcv, 0, kcvLength);
        return kcv;
	}

	@Override
	public synchronized String getMPINKcvStr() {
        byte[] kcvBytes = getMPINKcv();
        if (kcvBytes != null) {
            return ByteUtils.bytesToHexString(kcvBytes);
        }
        return null;
	}

	@Override
    public synchronized byte[] getSMACKcv() {
        byte[] bData = getZeroData();
        byte[] out = new byte[8];
        byte[] kcv = new byte[kcvLength];

        // Unlike the master-area KCVs, this reads working slot SMAC_KEY with type 2.
        PinpadApi.PPDes_Api((byte) SMAC_KEY, MODE_3DES_ENCRYPT, 2, bData, bData.length, out);
        System.arraycopy(out, 0, kcv, 0, kcvLength);
        return kcv;
    }

	@Override
	public synchronized String getSMACKcvStr() {
        byte[] kcvBytes = getSMACKcv();
        if (kcvBytes != null) {
            return ByteUtils.bytesToHexString(kcvBytes);
        }
        return null;
	}

    @Override
    public synchronized byte[] getLogKcv() {
        byte[] bData = getZeroData();
        byte[] out = new byte[8];
        byte[] kcv = new byte[kcvLength];

        // Reads log key working slot 1 (LOG_KEY's index) with type 2.
        PinpadApi.PPDes_Api((byte) 1, MODE_3DES_ENCRYPT, 2, bData, bData.length, out);
        System.arraycopy(out, 0, kcv, 0, kcvLength);
        return kcv;
    }

    @Override
    public synchronized String getLogKcvStr() {
        byte[] kcvBytes = getLogKcv();
        if (kcvBytes != null) {
            return ByteUtils.bytesToHexString(kcvBytes);
        }
        return null;
    }

	@Override
	public synchronized byte[] calcMAC(byte[] in) throws CryptoDeviceException {
        byte[] mac = new byte[8];

        // Produces an eight-byte MAC over the whole input, using key 0 and the ANSI X9.19
        // algorithm constant. in must not be null, since its length is read first.
        int result = PinpadApi.PPMac_Api((byte) 0, 3, in, in.length, mac, ANSI_X9_19);
        if (result != 0) {
        	throw new CryptoDeviceException(CryptoDeviceErrors.NOT_CALC_MAC);
		}
        return mac;
	}

	@Override
	public synchronized String calcMACStr(byte[] in) throws CryptoDeviceException {
        byte[] mac = calcMAC(in);
        if (mac != null) {
            return ByteUtils.bytesToHexString(mac);
        }
        return null;
	}

	@Override
	public synchronized byte[] encryptData(byte[] in) throws CryptoDeviceException {
	    // The output is sized to the input, so the result has exactly in.length bytes; it uses
	    // working slot 2 with type 2.
	    byte[] out = new byte[in.length];

		int result = PinpadApi.PPDes_Api((byte) 2, MODE_3DES_ENCRYPT, 2, in, in.length, out);
		if (result != 0)
            throw new CryptoDeviceException(CryptoDeviceErrors.CANNOT_ENCRYPT_DATA);
		return out;
	}

	@Override
	public byte[] decryptData(byte[] in) throws CryptoDeviceException {
        byte[] out = new byte[in.length];

        // Uses the same slot and type as encryptData but with the decrypt mode, so it undoes that
        // call.
        int result = PinpadApi.PPDes_Api((byte) 2, MODE_3DES_DECRYPT, 2, in, in.length, out);
        if (result != 0) {
            throw new CryptoDeviceException(CryptoDeviceErrors.CANNOT_DECRYPT_DATA);
        }
        return out;
	}

	@Override
	public synchronized byte[] encryptLogData(byte[] in) throws CryptoDeviceException {
        Logger.instance().i(TAG, "encryptLogData");
        return new byte[0];
	}

	@Override
	public synchronized byte[] decryptLogData(byte[] in) throws CryptoDeviceException {
        Logger.instance().i(TAG, "decryptLogData");
        return new byte[0];
	}

	@Override
	public synchronized int startOnlinePinEntry(String primaryAcc, byte[] workingKey) throws CryptoDeviceException {

		// The working key is stored first; if that throws, the flags and executor are left
		// untouched.
		saveSPIN(workingKey);

	    // Clearing the previous outcome makes polls return 5 until the new task reports.
	    pinEntered = false;
	    pinError = false;
	    pinCancelled = false;
	    timeout = false;
	    pinBlock = null;

        // Runs on the executor thread and holds lock throughout, so onlinePinEntered's tryLock
        // fails while the pinpad waits for the PIN.
        executor.execute(() -> {
            lock.lock();
            try {
                byte[] sMac = new byte[16];

                customerScreen.displayEnterPin();
                // A 100 ms pause after displayEnterPin prepares the prompt, before the blocking
                // PIN read starts.
                SystemApi.Delay_Api(100);

                // The PAN is passed as its default-charset bytes.
                byte[] cPin = primaryAcc.getBytes();

                // Blocks until the pinpad returns a status; any PIN data is written into the
                // 16-byte sMac buffer.
                final int result = PinpadApi.PPGetPwd_Api((byte) 3, 0, 4, cPin, sMac, (byte) 3);
                if (result == 0) {
                    // Trims at the index from ByteUtils.findLastZeroByte: with -1 all 16 bytes are
                    // kept, otherwise only the bytes before it, so index 8 keeps bytes 0 to 7.
                    final int index = ByteUtils.findLastZeroByte(sMac);
                    if (index == -1) {
                        pinBlock = sMac;
                    } else {
                        pinBlock = new byte[index];
                        System.arraycopy(sMac, 0, pinBlock, 0, index);
                    }
                    pinEntered = true;
                }
                // Status 2 sets the cancel flag, 3 the timeout flag and 4 the error flag; any
                // other non-zero status sets no flag, so polling keeps returning 5.
                if (result == 0x02) {
                    pinCancelled = true;
                }
                if (result == 0x03) {
                    timeout = true;
                }
                if (result == 0x04) {
                    pinError = true;
                }
            } finally {
                lock.unlock();
            }
        });
		return 0;
	}

	@Override
	public synchronized int onlinePinEntered(byte[] pinBlockDest) {
	    // While the entry runs its task holds the lock: not entered yet, and the monitor is free
	    // for stopOnlinePinEntry.
	    if (!lock.tryLock())
	        return 5;
	    try {
            // Flags are tested in the order cancel, error, timeout, so the first one set wins. A
            // PIN already entered returns 0 even after cancel set timeout, because pinEntered is
            // checked first. If the task has not yet taken the lock, tryLock succeeds with every
            // flag clear and 5 is returned.
            if (pinBlockDest == null || pinBlock == null || !pinEntered) {
                if (pinCancelled)
                    return 11008;

                if (pinError)
                    return -1;

                if (timeout)
                    return 2002;

                return 5;
            }
            // Exactly 8 bytes are copied, so pinBlock and pinBlockDest must each hold at least 8
            // bytes or arraycopy throws.
            System.arraycopy(pinBlock, 0, pinBlockDest, 0, 8);
            return 0;
        } finally {
	        lock.unlock();
        }
	}

	// This function sends a "CANCELTOQUIT" to the pinpad to indicate that
    // the user wants to cancel PIN entry
    @Override
    public synchronized void stopOnlinePinEntry() throws CryptoDeviceException {
        // The 16-byte buffer holds the 12-character command, and only those 12 bytes are sent over
        // the USB link from SerialComm.getUsb(). A non-zero return becomes INPUT_ONLINE_PIN.
        byte[] buffer = new byte[16];
        String cancelStr = "CANCELTOQUIT";
        com.ex.utils.ByteUtils.strcpy(buffer, cancelStr);
        int iRet =  SerialComm.getUsb().sendData(buffer, cancelStr.length());
        if (iRet != 0)
            throw new CryptoDeviceException(CryptoDeviceErrors.INPUT_ONLINE_PIN);
    }

    @Override
    public synchronized void setPinPadUIButtons(HashMap<String, View> buttons) {
	    // Not implemented
    }

    @Override
    public synchronized void setPinPadCallback(BaseCryptoDevice.PinPadCallback callback) {
        // Not implemented
    }

    @Override
    public synchronized void saveSymmetricKey(byte[] in) throws CryptoDeviceException {
        // Symmetric-key calls, here and in the two methods below, are forwarded to the
        // BaseCryptoDevice passed to the constructor.
        cryptoDevice.saveSymmetricKey(in);
    }

	@Override
	public synchronized byte[] encryptDataBySymmetricKey(byte[] in) throws CryptoDeviceException {
        return cryptoDevice.encryptDataBySymmetricKey(in);
	}

	@Override
	public synchronized byte[] decryptDataBySymmetricKey(byte[] in) throws CryptoDeviceException {
        return cryptoDevice.decryptDataBySymmetricKey(in);
	}

	@Override
	public synchronized byte[] decryptDataBySymmetricKeyFromLocalArea(byte[] in) throws CryptoDeviceException {
        Logger.instance().i(TAG, "decryptDataBySymmetricKeyFromLocalArea");
        return new byte[0];
	}

	@Override
	public synchronized void setRKL(BaseCryptoDevice.RemoteKeyLoading rkl) {
	    // Only stored here, for getRKL to return.
	    remoteKeyLoading = rkl;
	}

	@Override
	public synchronized BaseCryptoDevice.RemoteKeyLoading getRKL() {
	    return remoteKeyLoading;
	}

	@Override
    public synchronized boolean isEnableDUKPT() {
	    Logger.instance().i(TAG, "");
        return false;
	}

	@Override
    public synchronized void saveTIK(byte[] tik, byte[] ksn, byte[] mmac) throws CryptoDeviceException {
        Logger.instance().i(TAG, "");
	}

	@Override
    public synchronized byte[] getKSN() throws CryptoDeviceException {
        Logger.instance().i(TAG, "");
        return new byte[0];
	}

	@Override
	public synchronized int getPinScreenId() {
        return 173;
	}

    @Override
    public synchronized void increaseKSN() {
        Logger.instance().i(TAG, "increaseKSN");
	}

	@Override
    public synchronized String getKSNStr() throws CryptoDeviceException {
	    Logger.instance().i(TAG, "getKSNStr");
	    return null;
    }

	@Override
	public synchronized void cancel() {
	    Logger.instance().i(TAG, "cancel");

	    try {
	        // a running entry is quit on the pinpad, which ends its task and frees the lock
	        if (lock.isLocked())
	            stopOnlinePinEntry();
	    } catch (CryptoDeviceException ignored) {
	    }
	    // lock.lock() waits for a running task to release the lock while cancel still holds the
	    // monitor, so other synchronized calls block meanwhile. Afterwards, a poll that finds no
	    // entered PIN and no cancel or error flag returns 2002.
	    try {
	        lock.lock();
            timeout = true;
        } catch (Exception ignored) {
	    } finally {
	        lock.unlock();
        }
	}

    /**
     * A new array per call, so no caller can alter the block another KCV encrypts.
     */
    private synchronized byte[] getZeroData()
    {
        byte[] bResult = { 0, 0, 0, 0, 0, 0, 0, 0 };
        return bResult;
    }

    @Override
    public boolean format() {
        Logger.instance().e(TAG, "Method 'format' is not implemented");
        return true;
    }
}
