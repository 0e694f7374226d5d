package com.torrovik.cardterminal.hal;

import android.content.Context;
import android.view.View;

import com.torrovik.cardterminal.hal.exception.SaveKLKException;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.cardterminal.hal.exception.rkl.CSRGenerationException;
import com.torrovik.cardterminal.hal.exception.rkl.DecryptException;
import com.torrovik.cardterminal.hal.exception.rkl.EncryptException;
import com.torrovik.cardterminal.hal.exception.rkl.GenerateKeyPairException;
import com.torrovik.cardterminal.hal.exception.rkl.LoadPrivateKeyException;
import com.torrovik.cardterminal.hal.exception.rkl.LoadPublicKeyException;
import com.torrovik.cardterminal.hal.exception.rkl.SavePrivateKeyException;
import com.torrovik.cardterminal.hal.exception.rkl.SavePublicKeyException;

import java.util.HashMap;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.openssl.PEMKeyPair;

/**
 * Interface for a crypto device.
 */
public interface BaseCryptoDevice {

    /**
     * Holder for pin pad buttons.
     */
    public static class PinPadButtons {
    }

    /**
     * Callback for pin pad (password input).
     */
    public static interface PinPadCallback {
        /**
         * Would be called if clear button was pressed.
         */
        void onClearPressed();

        /**
         * Would be called if back button was pressed.
         */
        void onBackPressed();

        /**
         * Would be called if cancel button was pressed.
         */
        void onCancelPressed();

        /**
         * Would be called if ok button was pressed.
         */
        void onOkPressed();

        /**
         * Would be called if any num button was pressed.
         */
        void onNumPressed();
    }

    /**
     * Key pair handling used by the crypto device; setRKL says the interface should be set again
     * after generateKeyPair, saveKeyPair or getSavedKeyPair.
     */
    public static interface RemoteKeyLoading {

        /**
         * If remote key loading interface has a private key for asymmetric encryption.
         * @param context
         * @return
         */
        boolean hasPrivateKey(Context context);

        /**
         * Generate key pair for a remote key loading interface.<br>
         * Note: It would override the existing keypair.
         * @param context
         */
        void generateKeyPair(Context context) throws GenerateKeyPairException, SavePrivateKeyException, SavePublicKeyException;

        /**
         * Returns private key if only it has been saved before.
         * @param context
         * @return
         */
        RSAPrivateKey getPrivateKey(Context context) throws LoadPrivateKeyException;

        /**
         * Delete saved keypair from local database/file etc.
         * @param context
         */
        void deletePrivateKey(Context context);

        /**
         * Generate CSR as String representation
         * @param publicKey pair as DER encoded object
         * @return PEM encoded CSR as string
         */
        String generateCSR(PEMKeyPair publicKey) throws CSRGenerationException;

        /**
         * Generate CSR as String representation
         * @return PEM encoded CSR as string
         */
        String generateCSR(final Context context) throws CSRGenerationException, LoadPrivateKeyException, LoadPublicKeyException;

        /**
         * Encrypt data by local private key
         * @param data
         * @return
         */
        public byte[] encrypt(final Context context, final byte[] data)
            throws LoadPrivateKeyException, EncryptException;

        /**
         * Encrypt data by local private key
         * @param data data to sign
         * @param recipientInfo recipientInfo.encode() would be appended to the signed data if the latter is not null
         * @return
         */
        public byte[] encrypt(final Context context, final byte[] data, final ASN1Object recipientInfo)
            throws LoadPrivateKeyException, EncryptException;

        /**
         * Decrypt data by local key
         * @param context
         * @param data
         * @return
         * @throws LoadPrivateKeyException
         * @throws DecryptException
         */
        public byte[] decrypt(final Context context, final byte[] data)
            throws LoadPrivateKeyException, DecryptException;

        /**
         * Sign data by local private key
         * @param context
         * @param clearData
         * @return
         * @throws LoadPrivateKeyException
         * @throws EncryptException
         */
        public byte[] sign(final Context context, final byte[] clearData)
            throws LoadPrivateKeyException, EncryptException;

        /**
         * Generate passwordless private key and public key.
         * @return
         */
        PEMKeyPair generateClearKeyPair() throws GenerateKeyPairException;

        /**
         * Save key pair
         * @param keyPair
         */
        void saveKeyPair(final Context context, final PEMKeyPair keyPair) throws SavePublicKeyException, SavePrivateKeyException;

        /**
         * Get saved key pair
         * @return
         */
        PEMKeyPair getSavedKeyPair(final Context context) throws LoadPublicKeyException, LoadPrivateKeyException;
    }

    /**
     * Set a remote key loading interface used by a crypto device. <br>
     * Note: This interface should be fresh updated after <b>generateKeyPair</b>, <b>saveKeyPair</b> or <b>getSavedKeyPair</b> calling.
     * @param rkl
     */
    void setRKL(RemoteKeyLoading rkl);

    /**
     * Get a remote key loading interface used by a crypto device.
     * @return
     */
    RemoteKeyLoading getRKL();

    /**
     * Cancel current operation
     */
    public void cancel();

    /**
     * Get device mode.
     * @return true for a mode DUKPT, false for the legacy one.
     */
    boolean isEnableDUKPT();

    /**
     * Format crypto device.
     * @return true if successful, false otherwise.
     */
    boolean format();

    /**
     * [DUKPT]Increase KSN(for PIN).<br/>
     * KSN is concatenation between a Key Serial Number and a Transaction Counter.<br/>
     * For avoiding multiple calling of this method should increase at least a transaction counter.<br/>
     * In this case calling of this method more than one time would be allowed.
     * @throws CryptoDeviceException
     */
    void increaseKSN() throws CryptoDeviceException;

    /**
     * [DUKPT]Get KSN.
     * @return buffer for storing of KSN.
     * @throws CryptoDeviceException
     */
    byte[] getKSN() throws CryptoDeviceException;

    /**
     * [DUKPT]Get KSN.
     * @return KSN as string.
     * @throws CryptoDeviceException
     */
    String getKSNStr() throws CryptoDeviceException;

    /**
     * [MPIN]Store encrypted key for PIN.
     * @param encKeyBuffer buffer with encrypted key(ZPK).
     * @throws CryptoDeviceException
     */
    void saveMPIN(byte[] encKeyBuffer) throws CryptoDeviceException;

    /**
     * [MPIN]Get KCV for key of PIN.
     * @return KCV buffer.
     * @throws CryptoDeviceException
     */
    byte[] getMPINKcv() throws CryptoDeviceException;

    /**
     * [MPIN]Get KCV for key of PIN.
     * @return KCV as hex string(AABBCCDD).
     * @throws CryptoDeviceException
     */
    String getMPINKcvStr() throws CryptoDeviceException;

    /**
     * [SMAC]Store encrypted key for SMAC(DUKPT mode on).
     * @param encKeyBuffer buffer with encrypted key(DAK).
     * @throws CryptoDeviceException
     */
    void saveSMAC(byte[] encKeyBuffer) throws CryptoDeviceException;

    /**
     * [MMAC]Store encrypted key for MMAC(DUKPT mode off).
     * @param encKeyBuffer buffer with encrypted key(TAK).
     * @throws CryptoDeviceException
     */
    void saveMMAC(byte[] encKeyBuffer) throws CryptoDeviceException;

    /**
     * [Crypto]Store encrypted key for the offline log.
     * @param encKeyBuffer buffer with encrypted log key.
     * @throws CryptoDeviceException
     */
    void saveLog(byte[] encKeyBuffer) throws CryptoDeviceException;

    /**
     * [SMAC]Calculate MAC(DUKPT mode on).
     * @param inData buffer with data for authentication.
     * @return authentication code.
     * @throws CryptoDeviceException
     */
    byte[] calcMAC(byte[] inData) throws CryptoDeviceException;

    /**
     * [SMAC]Calculate MAC(DUKPT mode on).
     * @param hexInData buffer(AABBCC..) with data for authentication.
     * @return authentication code as string.
     * @throws CryptoDeviceException
     */
    String calcMACStr(byte[] hexInData) throws CryptoDeviceException;

    /**
     * [Crypto]Store encrypted key for crypto.
     * @param encKeyBuffer buffer with encrypted key.
     * @throws CryptoDeviceException
     */
    void saveSPIN(byte[] encKeyBuffer) throws CryptoDeviceException;

    /**
     * [SMAC]Get KCV for key of SMAC(DUKPT mode on).
     * @return KCV buffer.
     * @throws CryptoDeviceException
     */
    byte[] getSMACKcv() throws CryptoDeviceException;

    /**
     * [MMAC]Get KCV for key of MMAC(DUKPT mode off).
     * @return KCV buffer.
     * @throws CryptoDeviceException
     */
    byte[] getMMACKcv() throws CryptoDeviceException;

    /**
     * [Crypto]Get KCV of key for crypto.
     * @return KCV buffer.
     * @throws CryptoDeviceException
     */
    byte[] getLogKcv() throws CryptoDeviceException;

    /**
     * [Crypto]Get KCV of key for crypto.
     * @return KCV as hex string.
     * @throws CryptoDeviceException
     */
    String getLogKcvStr() throws CryptoDeviceException;

    /**
     * [SMAC]Get KCV for key of SMAC(DUKPT mode on).
     * @return KCV as hex string(AABBCCDD).
     * @throws CryptoDeviceException
     */
    String getSMACKcvStr() throws CryptoDeviceException;

    /**
     * [MMAC]Get KCV for key of MMAC(DUKPT mode off).
     * @return KCV as hex string(AABBCCDD).
     * @throws CryptoDeviceException
     */
    String getMMACKcvStr() throws CryptoDeviceException;

    /**
     * [Crypto]Encrypt input buffer.
     * @param inData buffer data for encrypt.
     * @return encrypted data buffer.
     * @throws CryptoDeviceException
     */
    byte[] encryptData(byte[] inData) throws CryptoDeviceException;

    /**
     * [Crypto]Decrypt input string.
     * @param inData buffer data for decrypt.
     * @return decrypted data buffer.
     * @throws CryptoDeviceException
     */
    byte[] decryptData(byte[] inData) throws CryptoDeviceException;

    /**
     * Starts PIN entry for onlinePin.
     * @param pan card number used in the PIN block calculation.
     * @param pinKey encrypted working key (SPIN) the PIN block is encrypted with.
     * @return Status of function execution.
     */
    int startOnlinePinEntry(String pan, byte[] pinKey) throws CryptoDeviceException;

    /**
     * Stops PIN entry.
     */
    void stopOnlinePinEntry() throws CryptoDeviceException;

    /**
     * Notify crypto device that PIN was entered by user.
     * @return Status of function execution.
     */
    int onlinePinEntered(byte[] pinBlock);

    /**
     * Properly store new KLK key
     * @param encKlek new KLK
     * @throws SaveKLKException
     */
    public void saveKLK (final byte[] encKlek) throws SaveKLKException;

    /**
     * Store encrypted temporary key for internal purpose
     * KLK needs to be set before this function call
     * @param encTempKey encrypted transport temp key
     * @throws CryptoDeviceException
     */
    public void saveTempKey (final byte[] encTempKey) throws CryptoDeviceException;

    /**
     * [DUKPT]Store the encrypted initial key (TIK/IPEK) with its KSN
     * KLK needs to be set before this function call
     * @param encTIK encrypted initial key
     * @param ksn initial key serial number
     * @param kcv check value of the key
     * @throws CryptoDeviceException
     */
    public void saveTIK (final byte[] encTIK, final byte[] ksn, final byte[] kcv) throws CryptoDeviceException;

    /**
     * Store encrypted Data Encryption Key for its applying on SPIN blocks received from SED(secure mode)
     * KLK needs to be set before this function call
     * @param encDek
     * @throws CryptoDeviceException
     */
    public void saveDK (final byte[] encDek) throws CryptoDeviceException;

    /**
     * Store encrypted symmetric key DEK/KLK for its applying on SPIN blocks received from SED(secure mode)
     * DEK/KLK needs to be set before this function call
     * @param encDek
     * @throws CryptoDeviceException
     */
    public void saveSymmetricKey(final byte[] encDek) throws CryptoDeviceException;


    /**
     * [Crypto]Encrypt input buffer by using saved DEK key
     * @param inData buffer data for encrypt.
     * @return encrypted data buffer.
     * @throws CryptoDeviceException
     */
    public byte[] encryptDataBySymmetricKey(byte[] inData) throws CryptoDeviceException;

    /**
     * [Crypto]Decrypt input buffer by using saved DEK key
     * @param inData buffer for decrypt.
     * @return decrypted data buffer.
     * @throws CryptoDeviceException
     */
    public byte[] decryptDataBySymmetricKey(byte[] inData) throws CryptoDeviceException;


    /**
     * [Crypto]Decrypt input buffer by using saved DUPKT local DEK key
     * @param inData buffer for decrypt.
     * @return decrypted data buffer.
     * @throws CryptoDeviceException
     */
    public byte[] decryptDataBySymmetricKeyFromLocalArea(byte[] inData) throws CryptoDeviceException;

    /**
     * [Crypto]Encrypt input log data by using saved symmetricKey and log IV
     * @param inData buffer(AABBCC..) for encrypt.
     * @return encrypted string.
     * @throws CryptoDeviceException
     */
    byte[] encryptLogData(byte[] inData) throws CryptoDeviceException;

    /**
     * [Crypto]Decrypt input log data by using saved symmetricKey and log IV
     * @param inData buffer(AABBCC..) for decrypt.
     * @return decrypted string.
     * @throws CryptoDeviceException
     */
    byte[] decryptLogData(byte[] inData) throws CryptoDeviceException;

    /**
     * [Crypto]Get Key Verification Code of KLK
     * @return keyVerificationCode
     * @throws CryptoDeviceException
     */
    public byte[] getKLKKcv() throws CryptoDeviceException;

    /**
     * [Crypto]Get Key Verification Code of Temporary Key
     * @return keyVerificationCode
     * @throws CryptoDeviceException
     */
    public byte[] getTempKeyKcv() throws CryptoDeviceException;

    /**
     * [Crypto]Get Key Verification Code of KLK
     * @return keyVerificationCode
     * @throws CryptoDeviceException
     */
    public String getKLKKcvStr() throws CryptoDeviceException;

    /**
     * [Crypto]Get Key Verification Code of Temporary Key
     * @return keyVerificationCode
     * @throws CryptoDeviceException
     */
    public String getTempKeyKcvStr() throws CryptoDeviceException;

    /**
     * If a custom keyboard is used
     * @return
     */
    public boolean isCustomKeyboard();

    /**
     * Set or not custom keyboard usage
     * @param customKeyboard
     */
    public void setIsCustomKeyboard(boolean customKeyboard);

    /**
     * Set pin pad ui buttons
     * @param buttons
     */
    public void setPinPadUIButtons(HashMap<String, View> buttons);

    /**
     * Get screen id
     * @return
     */
    public int getPinScreenId();

    /**
     * Set pin pad callback
     * @param callback
     */
    public void setPinPadCallback(PinPadCallback callback);
}
