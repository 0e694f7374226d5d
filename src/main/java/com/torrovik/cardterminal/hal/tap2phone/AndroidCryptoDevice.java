/*
 * Keeps a tap-to-phone terminal's key hierarchy and PIN pad on Android. The subclass supplies the
 * block cipher, key decoding, calculateKLK, the MAC and the pinblock format. Every stored key is
 * wrapped with an AES master key held in the Android Keystore and written as hex to shared
 * preferences, together with the IV of that wrapping. Each write is followed by a fresh hash of
 * the preferences file, which later reads compare against. Child keys arrive encrypted under a
 * parent key (see getParentKey); they are decrypted with the parent's stored value and then
 * rewrapped. PIN entry binds click listeners to weakly held views, and digits collect in a
 * HidingArray until enter builds a pinblock that onlinePinEntered copies out under a lock.
 */
package com.torrovik.cardterminal.hal.tap2phone;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;
import android.view.View;

import com.torrovik.cardterminal.hal.BaseCryptoDevice;
import com.torrovik.cardterminal.hal.BaseKeystoreEncrypter;
import com.torrovik.cardterminal.hal.BaseTap2PhoneCryptoDevice;
import com.torrovik.cardterminal.hal.exception.SaveKLKException;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.cardterminal.hal.util.HidingArray;
import com.torrovik.cardterminal.hal.util.Preferences;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.common.NativeBridge;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.exception.AndroidKeyStoreException;
import com.sdk.common.exception.KeyStoreErrors;
import com.sdk.common.rkl.HashSum;
import com.sdk.common.services.aria.NativeHttpBridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Objects;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Subclasses supply cryptEngine, the two cipher factories, symmetricKey, emptyBytes,
 * algorithmName, calculateKLK, the two-argument calculateMAC and createPinblock. State here is per
 * instance, except buttonsLock and rnd, which are static.
 */
public abstract class AndroidCryptoDevice implements BaseTap2PhoneCryptoDevice {

    /**
     * Used for every preferences read and write, and to find the file that HashSumPreferences
     * hashes.
     */
    private final Context context;
    /**
     * Status values passed to NativeHttpBridge.setCode together with KEYSTORE_ERROR_NUM when a
     * keystore step fails or checkKey finds a key outside secure hardware.
     */
    final static byte KEYSTORE_CRITICAL_ERROR = (byte) 0x80;
    final static byte INSECURE_KEYS = (byte) 0x40;
    final static int KEYSTORE_ERROR_NUM = 0x0d;

    public AndroidCryptoDevice(Context context) {
        this.context = context;
    }

    /**
     * Delegates to the subclass's calculateKLK; nothing is stored here.
     */
    @Override
    public byte[] calcKLK(byte[] klkEncrASCII) {
        return calculateKLK(klkEncrASCII);
    }

    abstract byte[] calculateKLK(byte[] klkEncrASCII);

    /**
     * The returned name also sets the pinblock length in onlinePinEntered: "AES_256" copies 16
     * bytes, and any other name copies 8.
     */
    @Override
    public String getAlgType() {
        return algorithmName();
    }

    abstract String algorithmName();

    /**
     * The given bytes are wrapped as they are, with no parent key. Unlike the other save methods,
     * a keystore failure here maps straight to NOT_LOADED_TEMP_KEY without reporting a code
     * through NativeHttpBridge.
     */
    @Override
    public void saveTempKey(byte[] data) throws CryptoDeviceException {
        try {
            saveKeyDirectly(data, TEMP_KEY);
        } catch (AndroidKeyStoreException e) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_TEMP_KEY);
        }
    }

    @Override
    public byte[] getKCVForTempKey() {
        return calcKCV(TEMP_KEY);
    }

    /**
     * Gives the three KCV bytes as hex, or an empty string when calcKCV returned null, as it does
     * when no key is stored under the name.
     */
    @Override
    public String getHexKCVForTempKey() {
        byte[] kcv = getKCVForTempKey();
        if ((kcv != null) && (kcv.length >= 3)) {
            return ByteUtils.bytesToHexString(kcv);
        } else {
            return "";
        }
    }

    /**
     * The KLK has no parent, so it is wrapped directly. It must be saved before MMAC and MPIN,
     * whose incoming values are decrypted with it. On failure the status code is reported first,
     * then the checked SaveKLKException is thrown.
     */
    @Override
    public void saveKLK(byte[] data) throws SaveKLKException {
        try {
            saveKeyDirectly(data, KLK_KEY);
        } catch (AndroidKeyStoreException e) {
            NativeHttpBridge bridge = new NativeHttpBridge();
            bridge.setCode(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            Logger.instance().d("TOKEN__KS", "saveKLK");

            throw new SaveKLKException();
        }
    }

    /**
     * The incoming value is encrypted under the KLK, so saveKLK must run first. saveEncryptedKey
     * decrypts the value with that parent and rewraps the clear bytes under the keystore master
     * key.
     */
    @Override
    public void saveMMAC(byte[] encryptedMMac) throws CryptoDeviceException {
        try {
            saveEncryptedKey(encryptedMMac, MMAC_KEY);
        } catch (AndroidKeyStoreException e) {
            NativeHttpBridge bridge = new NativeHttpBridge();
            bridge.setCode(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            Logger.instance().d("TOKEN__KS", "saveMMAC");

            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_MMAC);
        }
    }

    @Override
    public void saveMPIN(byte[] encryptedMPIN) throws CryptoDeviceException {
        try {
            saveEncryptedKey(encryptedMPIN, MPIN_KEY);
        } catch (AndroidKeyStoreException e) {
            NativeHttpBridge bridge = new NativeHttpBridge();
            bridge.setCode(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            Logger.instance().d("TOKEN__KS", "saveMPIN");

            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_MPIN);
        }
    }

    /**
     * Encrypted under the MMAC (see getParentKey), so saveMMAC must come before this call.
     */
    @Override
    public void saveSMAC(byte[] encryptedSMAC) throws CryptoDeviceException {
        try {
            saveEncryptedKey(encryptedSMAC, SMAC_KEY);
        } catch (AndroidKeyStoreException e) {
            NativeHttpBridge bridge = new NativeHttpBridge();
            bridge.setCode(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            Logger.instance().d("TOKEN__KS", "saveSMAC");

            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_MPIN);
        }
    }

    /**
     * Also encrypted under the MMAC. The stored result is the key that encryptData and decryptData
     * use.
     */
    @Override
    public void saveDK(byte[] encryptedDK) throws CryptoDeviceException {
        try {
            saveEncryptedKey(encryptedDK, DK_KEY);
        } catch (AndroidKeyStoreException e) {
            NativeHttpBridge bridge = new NativeHttpBridge();
            bridge.setCode(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            Logger.instance().d("TOKEN__KS", "saveDK");

            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_MPIN);
        }
    }

    /**
     * Encrypted under the MPIN. startOnlinePinEntry calls this with the value it receives, before
     * it binds the pad.
     */
    @Override
    public void saveSPIN(byte[] encryptedSPIN) throws CryptoDeviceException {
        try {
            saveEncryptedKey(encryptedSPIN, SPIN_KEY);
        } catch (AndroidKeyStoreException e) {
            NativeHttpBridge bridge = new NativeHttpBridge();
            bridge.setCode(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            Logger.instance().d("TOKEN__KS", "saveSPIN");

            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_MPIN);
        }
    }

    @Override
    public byte[] getKCVForKLK() {
        return calcKCV(KLK_KEY);
    }

    @Override
    public String getHexKCVForKLK() {
        byte[] kcv = getKCVForKLK();
        if ((kcv != null) && (kcv.length >= 3)) {
            return ByteUtils.bytesToHexString(kcv);
        } else {
            return "";
        }
    }

    @Override
    public byte[] getKCVForMMAC() {
        return calcKCV(MMAC_KEY);
    }

    @Override
    public String getHexKCVForMMAC() {
        byte[] kcv = getKCVForMMAC();
        if ((kcv != null) && (kcv.length >= 3)) {
            return ByteUtils.bytesToHexString(kcv);
        } else {
            return "";
        }
    }

    @Override
    public byte[] getKCVForMPIN() {
        return calcKCV(MPIN_KEY);
    }

    @Override
    public String getHexKCVForMPIN() {
        byte[] kcv = getKCVForMPIN();
        if ((kcv != null) && (kcv.length >= 3)) {
            return ByteUtils.bytesToHexString(kcv);
        } else {
            return "";
        }
    }

    @Override
    public byte[] getKCVForSMAC() {
        return calcKCV(SMAC_KEY);
    }

    @Override
    public String getHexKCVForSMAC() {
        byte[] kcv = getKCVForSMAC();
        if ((kcv != null) && (kcv.length >= 3)) {
            return ByteUtils.bytesToHexString(kcv);
        } else {
            return "";
        }
    }

    /**
     * Decrypts the stored SMAC through the keystore and passes the clear key to the subclass's
     * two-argument calculateMAC. The clear copy is then overwritten with random bytes.
     */
    @Override
    public byte[] calculateMAC(byte[] data) throws CryptoDeviceException {
        byte[] result;
        byte[] clear_smac;
        byte[] smacKey = getSMacKey();
        // Eight zero bytes come back only when no SMAC is stored, the stored hash matches, and the
        // preferences file is missing or empty. In every other case the method goes on to unwrap
        // the key.
        if ((smacKey.length == 0) && HashSumPreferences.check(context) && HashSumPreferences.isEmpty(context)) {
            return new byte[8];
        }

        try {
            // transformKey looks up the wrapping IV under the hex of smacKey, so these must be the
            // exact bytes that saveSMAC stored.
            clear_smac = transformKey(smacKey, Mode.DECRYPT);
        } catch (AndroidKeyStoreException e){
            Logger.instance().d("TOKEN__KS", "calculateMAC");

            NativeHttpBridge bridge = new NativeHttpBridge();
            bridge.setCode(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_CALC_MAC);
        }

        result = calculateMAC(data, clear_smac);
        // The clear SMAC is overwritten as soon as the MAC is computed, so it does not stay in
        // memory.
        rnd.nextBytes(clear_smac);

        return result;
    }

    abstract byte[] calculateMAC(byte[] data, byte[] smacKey) throws CryptoDeviceException;

    /**
     * Returns null only if the subclass's calculateMAC returned null.
     */
    @Override
    public String calculateHexMAC(byte[] data) throws CryptoDeviceException {
        byte[] result = calculateMAC(data);
        if (result != null) {
            return ByteUtils.bytesToHexString(result);
        }
        return null;
    }

    @Override
    public byte[] calcMAC(byte[] data) throws CryptoDeviceException {
        return calculateMAC(data);
    }

    @Override
    public String calcMACStr(byte[] data) throws CryptoDeviceException {
        return calculateHexMAC(data);
    }

    /**
     * Padded encryption under the DK. The data makes a hex round trip that leaves the bytes
     * unchanged. If no DK is stored, encrypt returns an empty string instead of throwing.
     */
    @Override
    public byte[] encryptData(byte[] data) {
        String dkStr = getDKKeyStr();
        return ByteUtils.hexStringToByteArray(encrypt(ByteUtils.bytesToHexString(data), dkStr, true));
    }

    /**
     * Padded as well. Unlike encryptData, a missing DK is not caught early; its string reaches
     * symmetricKey as it is.
     */
    @Override
    public byte[] decryptData(byte[] data) {
        String dkStr = getDKKeyStr();
        return decrypt(ByteUtils.bytesToHexString(data), dkStr, true);
    }

    /**
     * The result flags are reset first, so a later onlinePinEntered poll cannot report the outcome
     * of an earlier entry.
     */
    @Override
    public int startOnlinePinEntry(String cardNumber, byte[] spinEncrASCII) {
        pinblock = null;
        onlinePinEntered = false;
        onlinePinError = false;
        onlinePinCancelled = false;

        try {
            // A failure to store the SPIN is only printed, and entry goes on.
            saveSPIN(spinEncrASCII);
        } catch (CryptoDeviceException e) {
            e.printStackTrace();
        }

        // Blocks the calling thread, polling every 50 ms until every pinpad view is bound and
        // still reachable. On interruption, the interrupt flag is restored and entry ends with
        // the error result.
        try {
            while (!checkPinpadButtons()) {
                Thread.sleep(50);
            }
        } catch (Exception ex) {
            Thread.currentThread().interrupt();
            onlinePinError = true;
            return 0;
        }

        // Android delivers these clicks on the main thread, while onlinePinEntered may be polled
        // from another thread; the result fields the handlers change are guarded by pinResultLock.
        // Each view is read through get() right after checkPinpadButtons found them all present.
        button_1.get().setOnClickListener(v -> numPressed((byte) 1));
        button_2.get().setOnClickListener(v -> numPressed((byte) 2));
        button_3.get().setOnClickListener(v -> numPressed((byte) 3));
        button_4.get().setOnClickListener(v -> numPressed((byte) 4));
        button_5.get().setOnClickListener(v -> numPressed((byte) 5));
        button_6.get().setOnClickListener(v -> numPressed((byte) 6));
        button_7.get().setOnClickListener(v -> numPressed((byte) 7));
        button_8.get().setOnClickListener(v -> numPressed((byte) 8));
        button_9.get().setOnClickListener(v -> numPressed((byte) 9));
        button_0.get().setOnClickListener(v -> numPressed((byte) 0));
        button_success.get().setOnClickListener(v -> successClicked(cardNumber));
        button_backspace.get().setOnClickListener(v -> backspaceClicked());

        // Returns once the listeners are bound; the outcome is read later through
        // onlinePinEntered.
        return 0;
    }

    /**
     * Poll result: 0 with the pinblock copied out after a successful enter, 0x2b00 after a cancel,
     * -1 after an error, and 5 while none of these is recorded. The caller's buffer must hold at
     * least 16 or 8 bytes, depending on getAlgType.
     */
    @Override
    public int onlinePinEntered(byte[] pinBlockASCIIOUT) {
        try {
            pinResultLock.lock();
            // The checks run in this order, so an entered pinblock takes precedence. On success,
            // successClicked clears the cancelled flag before it sets entered.
            if (pinBlockASCIIOUT != null && pinblock != null && onlinePinEntered) {
                int length;

                if ("AES_256".equals(getAlgType())) {
                    length = 16;
                } else {
                    length = 8;
                }
                // Copies only the first 16 bytes for "AES_256" and the first 8 otherwise, so
                // createPinblock must produce at least that many.
                System.arraycopy(pinblock, 0, pinBlockASCIIOUT, 0, length);
                return 0;
            } else if (onlinePinCancelled){
                return 0x2b00;
            } else if (onlinePinError){
                return -1;
            } else return 5;
        } finally {
            pinResultLock.unlock();
        }
    }

    /**
     * Clears the view references and drops them, so checkPinpadButtons reports the pad as not
     * ready until setPinPadUIButtons runs again. The success and backspace references are cleared
     * but kept, and checkPinpadButtons treats a cleared reference as missing too.
     */
    @Override
    public void stopOnlinePinEntry() {
        synchronized (buttonsLock) {
            if (button_1 != null) button_1.clear();
            if (button_2 != null) button_2.clear();
            if (button_3 != null) button_3.clear();
            if (button_4 != null) button_4.clear();
            if (button_5 != null) button_5.clear();
            if (button_6 != null) button_6.clear();
            if (button_7 != null) button_7.clear();
            if (button_8 != null) button_8.clear();
            if (button_9 != null) button_9.clear();
            if (button_0 != null) button_0.clear();
            if (button_success != null) button_success.clear();
            if (button_backspace != null) button_backspace.clear();

            button_1 = null;
            button_2 = null;
            button_3 = null;
            button_4 = null;
            button_5 = null;
            button_6 = null;
            button_7 = null;
            button_8 = null;
            button_9 = null;
            button_0 = null;

            // Listeners stay attached to the views, but with no callback, later presses notify
            // nobody.
            this.pinPadCallback = null;
        }
    }

    /**
     * The click handlers read this field on each press, so it can be replaced at any time.
     */
    @Override
    public void setPinPadCallback(BaseCryptoDevice.PinPadCallback pinPadCallback) {
        this.pinPadCallback = pinPadCallback;
    }

    /**
     * Map keys are "0" to "9", "enter", "cancel" and "back". A missing key yields a reference to
     * null, which keeps startOnlinePinEntry polling until a complete map arrives. A null map is
     * ignored, and the earlier views stay in place.
     */
    @Override
    public void setPinPadUIButtons(HashMap<String, View> uiButtons) {
        if (uiButtons == null) {
            return;
        }
        // Held on the static buttonsLock, the same lock that checkPinpadButtons and
        // stopOnlinePinEntry use, so a poll never sees a set that is only partly replaced.
        synchronized (buttonsLock) {
            button_1 = new WeakReference<>(uiButtons.get("1"));
            button_2 = new WeakReference<>(uiButtons.get("2"));
            button_3 = new WeakReference<>(uiButtons.get("3"));
            button_4 = new WeakReference<>(uiButtons.get("4"));
            button_5 = new WeakReference<>(uiButtons.get("5"));
            button_6 = new WeakReference<>(uiButtons.get("6"));
            button_7 = new WeakReference<>(uiButtons.get("7"));
            button_8 = new WeakReference<>(uiButtons.get("8"));
            button_9 = new WeakReference<>(uiButtons.get("9"));
            button_0 = new WeakReference<>(uiButtons.get("0"));
            button_success = new WeakReference<>(uiButtons.get("enter"));
            button_cancel = new WeakReference<>(uiButtons.get("cancel"));
            button_backspace = new WeakReference<>(uiButtons.get("back"));
        }
    }

    /**
     * Stored under "SY" with no parent. The indexed overload appends the index, so index 2 uses
     * the preference name "SY2".
     */
    @Override
    public void saveSymmetricKey(byte[] data) throws CryptoDeviceException {
        try {
            saveKeyDirectly(data, SIMMETRIC_KEY);
        } catch (AndroidKeyStoreException e) {
            NativeHttpBridge bridge = new NativeHttpBridge();
            bridge.setCode(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            Logger.instance().d("TOKEN__KS", "saveSymmetricKey");

            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_SYMMETRIC_KEY);
        }
    }

    @Override
    public void saveSymmetricKey(byte[] data, int index) throws CryptoDeviceException {
        try {
            saveKeyDirectly(data, SIMMETRIC_KEY + index);
        } catch (AndroidKeyStoreException e) {
            NativeHttpBridge bridge = new NativeHttpBridge();
            bridge.setCode(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            Logger.instance().d("TOKEN__KS", "saveSymmetricKey2");

            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_SYMMETRIC_KEY);
        }
    }

    @Override
    public byte[] encryptDataBySymmetricKey(byte[] data) {
        String smallKeyStr = getSymmetricKey();
        return ByteUtils.hexStringToByteArray(encrypt(ByteUtils.bytesToHexString(data), smallKeyStr, true));
    }

    /**
     * Uses the four-argument decrypt, which builds its ciphers from cryptEngine directly instead
     * of through the subclass's factories.
     */
    @Override
    public byte[] decryptDataBySymmetricKey(byte[] data) {
        String smallKeyStr = getSymmetricKey();
        return decrypt(ByteUtils.bytesToHexString(data), smallKeyStr, true, true);
    }

    @Override
    public byte[] encryptDataBySymmetricKey(byte[] data, int index) {
        String smallKeyStr = getSymmetricKey(index);
        return ByteUtils.hexStringToByteArray(encrypt(ByteUtils.bytesToHexString(data), smallKeyStr, true));
    }

    /**
     * The indexed form uses the three-argument decrypt, and so the subclass's padded cipher
     * factory.
     */
    @Override
    public byte[] decryptDataBySymmetricKey(byte[] data, int index) {
        String smallKeyStr = getSymmetricKey(index);
        return decrypt(ByteUtils.bytesToHexString(data), smallKeyStr, true);
    }

    /**
     * Streams the callback's chunks through doCrypt; each chunk is padded and finished on its own.
     */
    @Override
    public void encryptDataBySymmetricKey(BaseKeystoreEncrypter.DataCallback dataCallback) throws CryptoDeviceException {
        String smallKeyStr = getSymmetricKey();
        doCrypt(dataCallback, smallKeyStr, Mode.ENCRYPT);
    }

    @Override
    public void decryptDataBySymmetricKey(BaseKeystoreEncrypter.DataCallback dataCallback) throws CryptoDeviceException {
        String smallKeyStr = getSymmetricKey();
        doCrypt(dataCallback, smallKeyStr, Mode.DECRYPT);
    }

    @Override
    public void encryptDataBySymmetricKey(BaseKeystoreEncrypter.DataCallback dataCallback, int index) throws CryptoDeviceException {
        String smallKeyStr = getSymmetricKey(index);
        doCrypt(dataCallback, smallKeyStr, Mode.ENCRYPT);
    }

    @Override
    public void decryptDataBySymmetricKey(BaseKeystoreEncrypter.DataCallback dataCallback, int index) throws CryptoDeviceException {
        String smallKeyStr = getSymmetricKey(index);
        doCrypt(dataCallback, smallKeyStr, Mode.DECRYPT);
    }

    /**
     * Goes through the cached path, so repeated calls with the same key string within the cache
     * window skip deriving the key again.
     */
    @Override
    public byte[] decryptDataBySymmetricKey(byte[] dataEncrASCII, boolean destroy) {
        final String smallKeyStr = getSymmetricKey();
        return doCryptCached(dataEncrASCII, smallKeyStr);
    }
    /**
     * Builds a padded decrypt cipher over the cached tempKey. The caller must hold this object's
     * monitor and must have set tempKey, as doCryptCached does.
     */
    private PaddedBufferedBlockCipher getCipher() {
        PaddedBufferedBlockCipher bufferedBlockCipher = new PaddedBufferedBlockCipher(cryptEngine());
        bufferedBlockCipher.init(false, new KeyParameter(tempKey));
        return bufferedBlockCipher;
    }
    @Override
    public byte[] decryptDataBySymmetricKey(byte[] dataEncrASCII, int keyIndex, boolean destroy) {
        final String smallKeyStr = getSymmetricKey(keyIndex);
        return doCryptCached(dataEncrASCII, smallKeyStr);
    }

    /**
     * Keeps the derived key bytes and one decrypt cipher between calls that use the same key
     * string. A different string, or a call after the timer has wiped the cache, overwrites any
     * old key bytes, derives new ones, drops the cipher and restarts the timer. Any failure
     * becomes a RuntimeException.
     */
    private synchronized byte[] doCryptCached(byte[] dataEncrASCII, String smallKeyStr) {
        try {
            if (tempKey == null || !Objects.equals(tempKeyStr, smallKeyStr)) {
                if (tempKey != null) {
                    rnd.nextBytes(tempKey);
                }
                tempKey = symmetricKey(smallKeyStr);
                tempKeyStr = smallKeyStr;
                bufferedBlockCipher = null;

                if (timer != null) {
                    timer.cancel();
                }
                // A new Timer for each key load; the previous one is cancelled, so at most one
                // wipe task is pending.
                timer = new Timer();

                // wipe the cached key and cipher shortly after use
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Locks the same monitor as doCryptCached, so the wipe never runs during a
                        // decrypt. The 500 ms count from the key load, not from the last use,
                        // because calls with an unchanged key string do not reschedule.
                        synchronized (AndroidCryptoDevice.this) {
                            if (tempKey != null) {
                                rnd.nextBytes(tempKey);
                            }
                            tempKey = null;
                            bufferedBlockCipher.reset();
                            bufferedBlockCipher = null;
                            timer.cancel();
                        }
                    }
                }, 500);
            }

            // Rebuilt lazily after a key change or a wipe. Between calls it can be reused, because
            // BouncyCastle's doFinal resets the cipher.
            if (bufferedBlockCipher == null) {
                bufferedBlockCipher = getCipher();
            }
            return cipherData(bufferedBlockCipher, dataEncrASCII);
        } catch (Exception e) {
            throw new RuntimeException("Problem with encryption occurred" + e.toString());
        }
    }

    @Override
    public void setRKL(BaseCryptoDevice.RemoteKeyLoading rkl) {
        remoteKeyLoading = rkl;
    }

    @Override
    public BaseCryptoDevice.RemoteKeyLoading getRKL() {
        return this.remoteKeyLoading;
    }

    /**
     * Returns the stored hex string exactly as saveKeyDirectly or saveEncryptedKey wrote it. The
     * hash check runs after the read and only reports a mismatch through
     * writeIntegrityCheckBitToken; the value is returned either way. The getters below follow the
     * same pattern.
     */
    private String getKlkKeyStr() {
        String smallKeyStr = Preferences.getDataStr(context, KLK_KEY);
        if (!HashSumPreferences.check(context))
            writeIntegrityCheckBitToken();
        return smallKeyStr;
    }

    private String getMMacKeyStr() {
        String smallKeyStr = Preferences.getDataStr(context, MMAC_KEY);
        if (!HashSumPreferences.check(context))
            writeIntegrityCheckBitToken();
        return smallKeyStr;
    }

    private String getMPINKeyStr() {
        String smallKeyStr = Preferences.getDataStr(context, MPIN_KEY);
        if (!HashSumPreferences.check(context))
            writeIntegrityCheckBitToken();
        return smallKeyStr;
    }

    private String getSMacKeyStr() {
        String smallKeyStr = Preferences.getDataStr(context, SMAC_KEY);
        if (!HashSumPreferences.check(context))
            writeIntegrityCheckBitToken();
        return smallKeyStr;
    }

    private String getTmpKeyStr() {
        String smallKeyStr = Preferences.getDataStr(context, TEMP_KEY);
        if (!HashSumPreferences.check(context))
            writeIntegrityCheckBitToken();
        return smallKeyStr;
    }

    private String getDKKeyStr() {
        String smallKeyStr = Preferences.getDataStr(context, DK_KEY);
        if (!HashSumPreferences.check(context))
            writeIntegrityCheckBitToken();
        return smallKeyStr;
    }

    /**
     * Package-private, unlike the other string getters.
     */
    String getSPINKeyStr() {
        String smallKeyStr = Preferences.getDataStr(context, SPIN_KEY);
        if (!HashSumPreferences.check(context))
            writeIntegrityCheckBitToken();
        return smallKeyStr;
    }

    /**
     * Returns the stored SMAC as bytes instead of hex, ready for transformKey.
     */
    private byte[] getSMacKey() {
        byte[] result = ByteUtils.hexStringToByteArray(Preferences.getDataStr(context, SMAC_KEY));
        if (!HashSumPreferences.check(context))
            writeIntegrityCheckBitToken();
        return result;
    }

    private String getSymmetricKey() {
        String result = Preferences.getDataStr(context, SIMMETRIC_KEY);
        if (!HashSumPreferences.check(context))
            writeIntegrityCheckBitToken();
        return result;
    }

    private String getSymmetricKey(int index) {
        String result = Preferences.getDataStr(context, SIMMETRIC_KEY + index);
        if (!HashSumPreferences.check(context))
            writeIntegrityCheckBitToken();
        return result;
    }

    /**
     * Encrypts the subclass's emptyBytes block under the named key without padding and keeps the
     * first three bytes. Only the KLK, MMAC, MPIN, SMAC and temp names are handled; any other name
     * leaves str1 null, so the result is null.
     */
    private byte[] calcKCV(String smallKeyStr) {
        byte[] result = null;
        String str = ByteUtils.bytesToHexString(emptyBytes());
        String str1 = null;
        switch (smallKeyStr) {
            case KLK_KEY:
                str1 = encrypt(str, getKlkKeyStr(), false);
                break;
            case MMAC_KEY:
                str1 = encrypt(str, getMMacKeyStr(), false);
                break;
            case MPIN_KEY:
                str1 = encrypt(str, getMPINKeyStr(), false);
                break;
            case SMAC_KEY:
                str1 = encrypt(str, getSMacKeyStr(), false);
                break;
            case TEMP_KEY:
                str1 = encrypt(str, getTmpKeyStr(), false);
                break;
        }

        // Six or more hex characters mean at least three bytes. For example, a ciphertext starting
        // 1A2B3C gives 0x1A, 0x2B, 0x3C. The empty string that encrypt returns for a missing key
        // fails this test.
        if ((str1 != null) && (str1.length() >= 6)) {
            byte[] str1b = ByteUtils.hexStringToByteArray(str1);
            result = new byte[3];
            System.arraycopy(str1b, 0, result, 0, 3);
        }

        return result;
    }

    abstract byte[] emptyBytes();

    private String encrypt(String dataASCII, String keyStr, boolean usePadding) {
        byte[] encr = ByteUtils.hexStringToByteArray(dataASCII);
        return encrypt(encr, keyStr, usePadding);
    }

    /**
     * A null or empty key gives an empty string instead of an error. Otherwise the key bytes from
     * symmetricKey exist only for this call and are overwritten in finally, whether or not
     * encryption succeeded.
     */
    protected String encrypt(byte[] dataASCII, String keyStr, boolean usePadding) {
        if ((keyStr == null) || keyStr.isEmpty()) {
            return "";
        }
        byte[] clear_key_bytes = null;
        BufferedBlockCipher bufferedBlockCipher = null;
        try {
            clear_key_bytes = symmetricKey(keyStr);

            byte[] encryptedData;
            if (usePadding) {
                bufferedBlockCipher = cipherBlockBufferedPadded();
            } else {
                bufferedBlockCipher = cipherBlockBuffered();
            }

            bufferedBlockCipher.init(true, new KeyParameter(clear_key_bytes));
            encryptedData = cipherData(bufferedBlockCipher, dataASCII);

            return ByteUtils.bytesToHexString(encryptedData);
        } catch (Exception e) {
            // On any failure, a byte is written through NativeBridge before the unchecked
            // exception is thrown.
            new NativeBridge().writeByte(8, (byte) 4);
            throw new RuntimeException("Problem with encryption occurred" + e.toString());
        } finally {
            if (clear_key_bytes != null) {
                rnd.nextBytes(clear_key_bytes);
            }
            if (bufferedBlockCipher != null) {
                bufferedBlockCipher.reset();
            }
        }
    }

    abstract byte[] symmetricKey(String keyStr) throws GeneralSecurityException;

    abstract BufferedBlockCipher cipherBlockBuffered();

    abstract BufferedBlockCipher cipherBlockBufferedPadded();

    /**
     * Unlike encrypt, there is no early return for a missing key string.
     */
    private byte[] decrypt(String dataEncrASCII, String keyStr, boolean usePadding) {
        byte[] clear_key_bytes = null;
        BufferedBlockCipher bufferedBlockCipher = null;
        try {
            clear_key_bytes = symmetricKey(keyStr);

            byte[] encryptedData = new byte[0];

            if (usePadding) {
                bufferedBlockCipher = cipherBlockBufferedPadded();
            } else {
                bufferedBlockCipher = cipherBlockBuffered();
            }
            bufferedBlockCipher.init(false, new KeyParameter(clear_key_bytes));

            encryptedData = cipherData(bufferedBlockCipher, ByteUtils.hexStringToByteArray(dataEncrASCII));

            return encryptedData;
        } catch (Exception e) {
            new NativeBridge().writeByte(8, (byte) 4);
            throw new RuntimeException("Problem with encryption occurred" + e.toString());
        } finally {
            if (clear_key_bytes != null) {
                rnd.nextBytes(clear_key_bytes);
            }
            if (bufferedBlockCipher != null) {
                bufferedBlockCipher.reset();
            }
        }
    }

    /**
     * Differs from the three-argument form only in building its ciphers from cryptEngine directly.
     */
    private byte[] decrypt(String dataEncrASCII, String keyStr, boolean usePadding, boolean reset) {
        byte[] clear_key_bytes = null;
        BufferedBlockCipher bufferedBlockCipher = null;
        try {
            clear_key_bytes = symmetricKey(keyStr);

            byte[] encryptedData = new byte[0];

            if (usePadding) {
                bufferedBlockCipher = new PaddedBufferedBlockCipher(cryptEngine());
            } else {
                bufferedBlockCipher = new BufferedBlockCipher(cryptEngine());
            }
            bufferedBlockCipher.init(false, new KeyParameter(clear_key_bytes));

            encryptedData = cipherData(bufferedBlockCipher, ByteUtils.hexStringToByteArray(dataEncrASCII));

            return encryptedData;
        } catch (Exception e) {
            new NativeBridge().writeByte(8, (byte) 4);
            throw new RuntimeException("Problem with encryption occurred" + e.toString());
        } finally {
            if (clear_key_bytes != null) {
                rnd.nextBytes(clear_key_bytes);
            }
            if (bufferedBlockCipher != null) {
                bufferedBlockCipher.reset();
            }
        }
    }

    /**
     * The block cipher engine that every padded and unpadded cipher in this class wraps.
     */
    abstract BlockCipher cryptEngine();

    /**
     * getOutputSize can overestimate, so the buffer is trimmed to what processBytes and doFinal
     * actually wrote. With an 8-byte block and padding, decrypting 16 bytes allocates 16; if the
     * last block carries 3 padding bytes, processBytes returns 8 and doFinal 5, so 13 bytes come
     * back.
     */
    private byte[] cipherData(BufferedBlockCipher cipher, byte[] data)
            throws Exception {
        byte[] buf = new byte[cipher.getOutputSize(data.length)];
        int len = cipher.processBytes(data, 0, data.length, buf, 0);
        len += cipher.doFinal(buf, len);

        byte[] out = new byte[len];
        System.arraycopy(buf, 0, out, 0, len);

        return out;
    }

    /**
     * Wraps the bytes under the keystore master key, stores the hex under keyToSave, then rehashes
     * the preferences file. The rehash must follow both this write and the IV write in
     * makeTransform, or the next check reports a mismatch.
     */
    private void saveKeyDirectly(byte[] data, String keyToSave) throws AndroidKeyStoreException {
        byte[] encr = transformKey(data, Mode.ENCRYPT);

        Preferences.saveDataStr(context, keyToSave, ByteUtils.bytesToHexString(encr));
        HashSumPreferences.save(context);
    }

    /**
     * The incoming bytes make a hex round trip unchanged and are decrypted, without padding, using
     * the parent's stored string. The clear result is rewrapped, stored, and then overwritten with
     * random bytes. The parent must already be stored.
     */
    private void saveEncryptedKey(byte[] dataEncrHEXBasedASCII, String keyToSave) throws AndroidKeyStoreException {

        String masterKey = getParentKey(keyToSave);
        String masterKeyStr = Preferences.getDataStr(context, masterKey);
        if (!HashSumPreferences.check(context)) {
            writeIntegrityCheckBitToken();
        }

        byte[] clear_bytes = decrypt(ByteUtils.bytesToHexString(dataEncrHEXBasedASCII), masterKeyStr, false);
        byte[] encr = transformKey(clear_bytes, Mode.ENCRYPT);
        Preferences.saveDataStr(context, keyToSave, ByteUtils.bytesToHexString(encr));
        HashSumPreferences.save(context);

        rnd.nextBytes(clear_bytes);
    }

    /**
     * Sets the direction for transformKey and doCrypt. In transformKey, DECRYPT also makes
     * createCipher look up a stored IV.
     */
    enum Mode {

        ENCRYPT,

        DECRYPT
    }

    /**
     * Filled by the first transformKey call and reused afterwards.
     */
    private KeyStore keyStore;
    private SecretKey masterKey;

    /**
     * Opens the Android Keystore, creates the master key on first use, reports its hardware
     * status, then runs one AES/CBC/NoPadding pass. The data must be a multiple of 16 bytes, or
     * doFinal fails with an AndroidKeyStoreException. For DECRYPT, the data must be the exact
     * ciphertext of an earlier ENCRYPT, because its hex is the preference name under which that
     * call stored the IV.
     */
    byte[] transformKey(byte[] data, Mode mode) throws AndroidKeyStoreException {
        if (keyStore == null) {
            keyStore = createKeyStore();
        }

        if (!containsMasterKey(keyStore)) {
            generateMasterKey();
        }
        if (masterKey == null) {
            masterKey = getMasterKey(keyStore);
        }

        // checkKey never throws; it only reports status codes, so the transform goes ahead even
        // for a key outside secure hardware.
        checkKey(masterKey);

        Cipher cipher = createCipher(masterKey, mode, ByteUtils.bytesToHexString(data));
        return makeTransform(cipher, mode, data);
    }

    /**
     * Asks the keystore's SecretKeyFactory for KeyInfo to learn whether the key is held in secure
     * hardware. If the lookup itself fails, both status codes are reported.
     */
    private void checkKey(SecretKey key) {
        SecretKeyFactory factory = null;
        try {
            factory = SecretKeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            NativeHttpBridge bridge = new NativeHttpBridge();
            bridge.setCode(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            Logger.instance().d("TOKEN__KS", "checkKey1");
            e.printStackTrace();
        }
        try {
            KeyInfo info = (KeyInfo) factory.getKeySpec(key, KeyInfo.class);
            if (!info.isInsideSecureHardware()) {
                NativeHttpBridge bridge = new NativeHttpBridge();
                bridge.setCode(KEYSTORE_ERROR_NUM, INSECURE_KEYS);
                Logger.instance().d("TOKEN__KS", "checkKey2");
            }
        } catch (Exception ignore) {
            NativeHttpBridge bridge = new NativeHttpBridge();
            bridge.setCode(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            NativeHttpBridge insecureBridge = new NativeHttpBridge();
            insecureBridge.setCode(KEYSTORE_ERROR_NUM, INSECURE_KEYS);
            Logger.instance().d("TOKEN__KS", "checkKey3");
        }

    }

    /**
     * The AndroidKeyStore provider must be loaded with a null parameter before its aliases can be
     * queried.
     */
    private KeyStore createKeyStore() throws AndroidKeyStoreException {
        KeyStore ks = null;
        try {
            ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
        } catch (CertificateException | IOException | NoSuchAlgorithmException | KeyStoreException e) {
            NativeHttpBridge bridge = new NativeHttpBridge();
            bridge.setCode(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            Logger.instance().d("TOKEN__KS", "createKeyStore");
            throw new AndroidKeyStoreException(KeyStoreErrors.CANNOT_INIT_KEYSTORE, e.getMessage());
        }
        return ks;
    }

    private boolean containsMasterKey(KeyStore keyStore) throws AndroidKeyStoreException {
        try {
            return keyStore.containsAlias(MASTER_KEY);
        } catch (KeyStoreException e) {
            NativeHttpBridge bridge = new NativeHttpBridge();
            bridge.setCode(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            Logger.instance().d("TOKEN__KS", "containsMasterKey");
            throw new AndroidKeyStoreException(KeyStoreErrors.CANNOT_INIT_KEYSTORE, e.getMessage());
        }
    }

    /**
     * Creates a 128-bit AES key under the alias "M" for CBC without padding. Because randomized
     * encryption is required, the keystore chooses each IV, which is why makeTransform records it.
     */
    private void generateMasterKey() throws AndroidKeyStoreException {
        KeyGenerator keyGenerator = null;
        try {
            keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            NativeHttpBridge bridge = new NativeHttpBridge();
            bridge.setCode(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            Logger.instance().d("TOKEN__KS", "generateMasterKey2");
            throw new AndroidKeyStoreException(KeyStoreErrors.INCORRECT_OS_VERSION);
        }
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(MASTER_KEY,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .setKeySize(128);
        // StrongBox backing is requested only from API level P (28), the first level with
        // setIsStrongBoxBacked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setIsStrongBoxBacked(true);
        }

        KeyGenParameterSpec keyGenParameterSpec = builder.build();


        try {
            keyGenerator.init(keyGenParameterSpec);
        } catch (InvalidAlgorithmParameterException e) {
            NativeHttpBridge bridge = new NativeHttpBridge();
            bridge.setCode(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            Logger.instance().d("TOKEN__KS", "generateMasterKey3");
            throw new AndroidKeyStoreException(KeyStoreErrors.CANNOT_GENERATE_MASTER_KEY, e.getMessage());
        }
        // StrongBoxUnavailableException is raised by generateKey, not by init, so the retry below
        // initialises the same generator again.
        try {
            keyGenerator.generateKey();
        } catch (StrongBoxUnavailableException e) {
            // fall back to a key without StrongBox backing
            keyGenParameterSpec = new KeyGenParameterSpec.Builder(MASTER_KEY,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .setKeySize(128)
                    .build();
            try {
                keyGenerator.init(keyGenParameterSpec);
            } catch (InvalidAlgorithmParameterException exc) {
                throw new AndroidKeyStoreException(KeyStoreErrors.CANNOT_GENERATE_MASTER_KEY, exc.getMessage());
            }
        }
        // After a StrongBox fallback, this generates the key from the rebuilt spec.
        keyGenerator.generateKey();
    }

    /**
     * Passes null protection parameters, which keystore secret entries accept. The cast requires
     * the alias to hold a secret key.
     */
    private SecretKey getMasterKey(KeyStore keyStore) throws AndroidKeyStoreException {
        try {
            KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(MASTER_KEY, null);
            return secretKeyEntry.getSecretKey();
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
            NativeHttpBridge bridge = new NativeHttpBridge();
            bridge.setCode(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            Logger.instance().d("TOKEN__KS", "getMasterKey");
            throw new AndroidKeyStoreException(KeyStoreErrors.CANNOT_GET_MASTER_KEY, e.getMessage());
        }
    }

    /**
     * prefSubStr is the hex of the data to transform. Only the DECRYPT branch uses it, as the
     * preference name that holds the IV.
     */
    private Cipher createCipher(SecretKey masterKey, Mode mode, String prefSubStr) throws AndroidKeyStoreException {
        Cipher ciph = null;
        try {
            ciph = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            NativeHttpBridge bridge = new NativeHttpBridge();
            bridge.setCode(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            Logger.instance().d("TOKEN__KS", "createCipher1");
            throw new AndroidKeyStoreException(KeyStoreErrors.CANNOT_CREATE_CIPHER_FOR_MASTER_KEY, e.getMessage());
        }
        try {
            int opmode = ((mode == Mode.DECRYPT) ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE);
            if (mode == Mode.DECRYPT) {
                String mastKeyHexIV = Preferences.getDataStr(context, prefSubStr);
                if (!HashSumPreferences.check(context)) {
                    writeIntegrityCheckBitToken();
                }
                ciph.init(opmode, masterKey, new IvParameterSpec(ByteUtils.hexStringToByteArray(mastKeyHexIV)));
            } else {
                // No IV is given for encryption; the keystore generates one, and makeTransform
                // reads it back through cipher.getIV().
                ciph.init(opmode, masterKey);
            }
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            NativeHttpBridge bridge = new NativeHttpBridge();
            bridge.setCode(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            Logger.instance().d("TOKEN__KS", "createCipher2");
            throw new AndroidKeyStoreException(KeyStoreErrors.CANNOT_INIT_CIPHER_FOR_MASTER_KEY, e.getMessage());
        }
        return ciph;
    }

    /**
     * After an encryption, the IV is saved under the hex of the ciphertext and the preferences
     * file is rehashed. A later DECRYPT of those same bytes finds the IV under the same hex
     * string.
     */
    private byte[] makeTransform(Cipher cipher, Mode mode, byte[] data) throws AndroidKeyStoreException {
        byte[] result = null;
        try {
            result = cipher.doFinal(data);
            if (mode == Mode.ENCRYPT) {
                //memorize master vector...
                Preferences.saveDataStr(context, ByteUtils.bytesToHexString(result),
                        ByteUtils.bytesToHexString(cipher.getIV()));
                HashSumPreferences.save(context);
            }
        } catch (BadPaddingException | IllegalBlockSizeException | IllegalStateException e) {
            NativeHttpBridge bridge = new NativeHttpBridge();
            bridge.setCode(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            Logger.instance().d("TOKEN__KS", "makeTransform");
            throw new AndroidKeyStoreException(
                    (mode == Mode.DECRYPT) ? KeyStoreErrors.CANNOT_DECRYPT : KeyStoreErrors.CANNOT_ENCRYPT
                    , e.getMessage());
        }
        return result;
    }

    /**
     * Maps each encrypted key to the key it arrives under: MMAC and MPIN under KLK, SMAC and DK
     * under MMAC, SPIN under MPIN. Any other name gives null.
     */
    private String getParentKey(String prefKey) {
        String result = null;
        switch (prefKey) {
            case MMAC_KEY:
                result = KLK_KEY;
                break;
            case SMAC_KEY:
                result = MMAC_KEY;
                break;
            case MPIN_KEY:
                result = KLK_KEY;
                break;
            case DK_KEY:
                result = MMAC_KEY;
                break;
            case SPIN_KEY:
                result = MPIN_KEY;
                break;
        }
        return result;
    }

    /**
     * Derives the key once, then pulls chunks until dataForPrepare returns null or cancelled() is
     * true. Each chunk goes through cipherData, whose doFinal pads or unpads it, so decryption
     * must receive the same chunk boundaries that encryption produced. A cancel returns normally,
     * with no exception.
     */
    private void doCrypt(BaseKeystoreEncrypter.DataCallback dataCallback, String smallKeyStr, final Mode mode) throws CryptoDeviceException {
        // Starts as an empty array, so the wipe in finally does nothing harmful when symmetricKey
        // throws before assignment.
        byte[] clear_bytes = new byte[0];
        PaddedBufferedBlockCipher tempCipher = null;
        try {
            clear_bytes = symmetricKey(smallKeyStr);
            tempCipher = createTempCipher(mode == Mode.ENCRYPT, clear_bytes);

            while (true) {
                if (dataCallback.cancelled()) {
                    return;
                }

                byte[] preparedData = dataCallback.dataForPrepare();
                if (preparedData == null) {
                    break;
                }

                byte[] progressedBytes = cipherData(tempCipher, preparedData);
                dataCallback.preparedData(progressedBytes);
            }
        } catch (Exception e) {
            NativeHttpBridge bridge = new NativeHttpBridge();
            bridge.setCode(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            Logger.instance().d("TOKEN__KS", "doCrypt");
            throw new CryptoDeviceException(CryptoDeviceErrors.CANNOT_ENCRYPT_SYMMETRIC_KEY_DATA);
        } finally {
            // Overwrites the clear key on every exit: completion, cancel or failure.
            rnd.nextBytes(clear_bytes);
        }
    }

    private PaddedBufferedBlockCipher createTempCipher(boolean forEncr, byte[] clearKeyBytes) {
        PaddedBufferedBlockCipher result = new PaddedBufferedBlockCipher(cryptEngine());
        result.init(forEncr, new KeyParameter(clearKeyBytes));
        return result;
    }

    /**
     * Hashes the raw bytes of the shared preferences file, so a change made outside this class
     * shows up as a mismatch on the next check.
     */
    private static class HashSumPreferences {
        public static void save(Context context) {
            HashSum.Preferences.save(context, HashSum.Key.PREFERENCES, calculate(context));
        }

        public static boolean check(Context context) {
            return HashSum.compare(context, HashSum.Key.PREFERENCES, read(context));
        }

        public static boolean isEmpty(Context context) {
            File file = getFilePreferences(context);
            return !file.exists() || file.length() == 0;
        }

        private static String calculate(Context context) {
            String hash = HashSum.calculate(read(context));
            return hash;
        }

        /**
         * Reads the whole file into a buffer sized from file.length(). A missing file gives an
         * empty array; a read error is printed and also gives an empty array.
         */
        private static byte[] read(Context context) {
            File file = getFilePreferences(context);

            if (!file.exists()) {
                return new byte[]{};
            }

            byte[] serialized = new byte[]{};
            try {
                InputStream inputStream = new FileInputStream(file);
                ByteBuffer byteBuffer = ByteBuffer.allocate((int) file.length());
                byte[] temporary = new byte[4096];
                int length;
                while ((length = inputStream.read(temporary)) != -1) {
                    // A full 4096-byte chunk is copied whole; a shorter final chunk copies only
                    // length bytes.
                    if (4096 == length) {
                        byteBuffer.put(temporary);
                    } else {
                        byteBuffer.put(temporary, 0, length);
                    }
                }
                serialized = byteBuffer.array();
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return serialized;
        }

        /**
         * The file is in the shared_prefs directory under the app's data directory, where Android
         * keeps SharedPreferences XML files.
         */
        private static File getFilePreferences(Context context) {
            File pathPreferences = new File(context.getApplicationInfo().dataDir, "shared_prefs");
            File mPath = new File(pathPreferences, "com.torrovik.cardterminal_preferences.xml");
            return mPath;
        }
    }

    /**
     * Shared by all instances; it overwrites key bytes and is passed to hdg's builder.
     */
    static final Random rnd = new SecureRandom();

    /**
     * Preference names for each wrapped key; MASTER_KEY is the Android Keystore alias instead.
     * Renaming any of them leaves values stored under the old name unreachable.
     */
    static final private String KLK_KEY = "K";
    static final private String MMAC_KEY = "MM";
    static final private String SMAC_KEY = "SM";
    static final private String TEMP_KEY = "T";
    static final private String MPIN_KEY = "MP";
    static final private String SPIN_KEY = "SP";
    static final private String DK_KEY = "D";
    static final private String SIMMETRIC_KEY = "SY";
    static final private String MASTER_KEY = "M";

    /**
     * Static, so one lock covers the button fields of every instance.
     */
    static private final Object buttonsLock = new Object();

    /**
     * Weak references let the views be collected once their screen is gone; checkPinpadButtons
     * treats a collected view as missing.
     */
    private WeakReference<View> button_1;

    private WeakReference<View> button_2;

    private WeakReference<View> button_3;

    private WeakReference<View> button_4;

    private WeakReference<View> button_5;

    private WeakReference<View> button_6;

    private WeakReference<View> button_7;

    private WeakReference<View> button_8;

    private WeakReference<View> button_9;

    private WeakReference<View> button_0;

    private WeakReference<View> button_success;

    private WeakReference<View> button_cancel;

    private WeakReference<View> button_backspace;

    private final int KCV_LENGTH = 3;

    private BaseCryptoDevice.PinPadCallback pinPadCallback;

    private final int MIN_PIN_LENGTH = 4;

    private final int MAX_PIN_LENGTH = 12;

    /**
     * Digits entered so far, from 0 to MAX_PIN_LENGTH; numPressed writes the next digit at this
     * index.
     */
    int pinLength = 0;

    /**
     * Holds up to 12 digits. The builder gets a generator that maps the random source to a byte
     * value from 0 to 255, plus the shared rnd.
     */
    final HidingArray<Byte> hdg = HidingArray.instance((Random rnd) -> (byte) rnd.nextInt(0x100), MAX_PIN_LENGTH).random(rnd).build();

    private BaseCryptoDevice.RemoteKeyLoading remoteKeyLoading;

    /**
     * Set by successClicked and copied out by onlinePinEntered; cleared at the start of entry and
     * on cancel.
     */
    private byte[] pinblock;

    abstract byte[] createPinblock(String pan) throws GeneralSecurityException;

    /**
     * onlinePinEntered reads these three flags under pinResultLock; successClicked, and a cancel
     * through backspaceClicked, set them under the same lock.
     */
    private boolean onlinePinEntered = false;

    private boolean onlinePinCancelled = false;

    private boolean onlinePinError = false;

    private final ReentrantLock pinResultLock = new ReentrantLock();

    /**
     * Cache for doCryptCached, guarded by this object's monitor together with tempKeyStr, timer
     * and bufferedBlockCipher.
     */
    private byte[] tempKey = null;

    private String tempKeyStr = null;

    private Timer timer;

    private BufferedBlockCipher bufferedBlockCipher;

    /**
     * True only when all twelve bound views are still reachable; the cancel view is not checked.
     */
    private boolean checkPinpadButtons() {
        synchronized (buttonsLock) {
            if (button_1 == null || button_1.get() == null) return false;
            if (button_2 == null || button_2.get() == null) return false;
            if (button_3 == null || button_3.get() == null) return false;
            if (button_4 == null || button_4.get() == null) return false;
            if (button_5 == null || button_5.get() == null) return false;
            if (button_6 == null || button_6.get() == null) return false;
            if (button_7 == null || button_7.get() == null) return false;
            if (button_8 == null || button_8.get() == null) return false;
            if (button_9 == null || button_9.get() == null) return false;
            if (button_0 == null || button_0.get() == null) return false;
            if (button_success == null || button_success.get() == null) return false;
            if (button_backspace == null || button_backspace.get() == null) return false;
            return true;
        }
    }

    @Override
    public void cancel() {
        // Nothing to do
    }

    /**
     * Ignored once 12 digits are held. After four presses, pinLength is 4 and the digits are at
     * indexes 0 to 3.
     */
    private void numPressed(byte d) {
        if (pinLength == MAX_PIN_LENGTH) return;

        hdg.set(pinLength, d);
        pinLength++;

        if (pinPadCallback != null) {
            pinPadCallback.onNumPressed();
        }
    }

    /**
     * With digits entered, back clears the whole entry, not one digit; with none, it cancels. So
     * three digits then back gives pinLength 0 and onClearPressed, and a second back records the
     * cancel.
     */
    private void backspaceClicked() {
        if (pinLength == 0) {
            try {
                pinResultLock.lock();
                pinblock = null;
                hdg.muddle();
                if (pinPadCallback != null) {
                    pinPadCallback.onCancelPressed();
                }
                onlinePinEntered = false;
                onlinePinCancelled = true;
                onlinePinError = false;
            } finally {
                pinResultLock.unlock();
            }
        } else {
            pinLength = 0;
            hdg.muddle();
            if (pinPadCallback != null) {
                pinPadCallback.onClearPressed();
            }
        }
    }

    /**
     * Enter is ignored outside 4 to 12 digits. The whole update runs under pinResultLock, so a
     * poll never sees the entered flag before pinblock is assigned.
     */
    private void successClicked(String cardNumber) {
        if ((pinLength < MIN_PIN_LENGTH) || (pinLength > MAX_PIN_LENGTH))
            return;
        boolean failed = false;
        try {
            pinResultLock.lock();
            onlinePinEntered = false;
            onlinePinError = true;
            pinblock = createPinblock(cardNumber);
            if (pinPadCallback != null) {
                pinPadCallback.onOkPressed();
            }
            hdg.muddle();
            onlinePinCancelled = false;
        } catch (Exception e) {
            e.printStackTrace();
            failed = true;
        } finally {
            // a failed pinblock creation leaves the error state set
            if (!failed) {
                onlinePinEntered = true;
                onlinePinError = false;
            }
            pinResultLock.unlock();
        }

    }

    /**
     * This and the overrides below, down to setIsCustomKeyboard, return fixed values or do
     * nothing, and read no stored key.
     */
    @Override
    public String getKLKKcvStr() throws CryptoDeviceException {
        return null;
    }

    @Override
    public String getMPINKcvStr() throws CryptoDeviceException {
        return null;
    }


    @Override
    public byte[] getKLKKcv() throws CryptoDeviceException {
        return new byte[0];
    }

    @Override
    public String getMMACKcvStr() throws CryptoDeviceException {
        return null;
    }

    @Override
    public byte[] getMMACKcv() throws CryptoDeviceException {
        return new byte[0];
    }

    @Override
    public String getSMACKcvStr() throws CryptoDeviceException {
        return null;
    }

    @Override
    public byte[] getSMACKcv() throws CryptoDeviceException {
        return new byte[0];
    }

    @Override
    public byte[] getMPINKcv() throws CryptoDeviceException {
        return new byte[0];
    }


    @Override
    public String getTempKeyKcvStr() throws CryptoDeviceException {
        return null;
    }

    @Override
    public byte[] getTempKeyKcv() throws CryptoDeviceException {
        return new byte[0];
    }

    @Override
    public void saveLog(byte[] bytes) throws CryptoDeviceException {

    }

    @Override
    public void saveTIK(byte[] bytes, byte[] bytes1, byte[] bytes2) {

    }

    @Override
    public String getLogKcvStr() throws CryptoDeviceException {
        return null;
    }

    @Override
    public byte[] getLogKcv() throws CryptoDeviceException {
        return new byte[0];
    }

    @Override
    public String getKSNStr() throws CryptoDeviceException {
        return null;
    }

    @Override
    public byte[] getKSN() {
        return new byte[0];
    }

    @Override
    public String getHexKSN() {
        return null;
    }

    @Override
    public boolean isEnableDUKPT() {
        return false;
    }

    @Override
    public byte[] encryptLogData(byte[] bytes) throws CryptoDeviceException {
        return new byte[0];
    }

    @Override
    public byte[] decryptLogData(byte[] bytes) throws CryptoDeviceException {
        return new byte[0];
    }

    @Override
    public void increaseKSN() throws CryptoDeviceException {

    }

    @Override
    public byte[] decryptDataBySymmetricKeyFromLocalArea(byte[] bytes) throws CryptoDeviceException {
        return new byte[0];
    }

    @Override
    public int getPinScreenId() {
        return 147;
    }

    @Override
    public boolean format() {
        return false;
    }

    @Override
    public boolean isCustomKeyboard() {
        return false;
    }

    @Override
    public void setIsCustomKeyboard(boolean b) {

    }

    /**
     * Writes the same NativeBridge byte as the encrypt and decrypt failure paths. It is called
     * whenever the hash check after a preferences read fails.
     */
    private void writeIntegrityCheckBitToken() {
        new NativeBridge().writeByte(8, (byte) 4);
    }
}
