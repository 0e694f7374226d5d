/*
 * Extends the base crypto device with per-key check values, each offered as a byte[]/String pair,
 * and with a getHexKSN. It adds overloads of the symmetric-key save, encrypt and decrypt calls
 * that take an int kHandler, plus calcKLK and calculateMAC. Several of these overloads work
 * through a BaseKeystoreEncrypter.DataCallback rather than through arrays.
 */
package com.torrovik.cardterminal.hal;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;

/**
 * Interface specific for Tap2Phone device. <br>
 * KSN(Key Serial Number) is concatenation between a Serial Number and a Transaction Counter.
 */
public interface BaseTap2PhoneCryptoDevice extends BaseCryptoDevice {
    byte[] getKCVForKLK() throws CryptoDeviceException;

    String getHexKCVForKLK() throws CryptoDeviceException;

    byte[] getKCVForMPIN() throws CryptoDeviceException;

    String getHexKCVForMPIN() throws CryptoDeviceException;

    byte[] getKCVForMMAC() throws CryptoDeviceException;

    String getHexKCVForMMAC() throws CryptoDeviceException;

    byte[] getKCVForTempKey() throws CryptoDeviceException;

    String getHexKCVForTempKey() throws CryptoDeviceException;

    byte[] getKCVForSMAC() throws CryptoDeviceException;

    String getHexKCVForSMAC() throws CryptoDeviceException;

    String getHexKSN() throws CryptoDeviceException;

    /**
     * Adds kHandler to the inherited saveSymmetricKey(byte[]). The encrypt and decrypt overloads
     * below that take a kHandler accept the same int.
     */
    void saveSymmetricKey(byte[] encKek, int kHandler) throws CryptoDeviceException;

    byte[] encryptDataBySymmetricKey(byte[] clearData, int kHandler) throws CryptoDeviceException;

    /**
     * Returns void because data moves through the callback: input comes from dataForPrepare and
     * the result goes to preparedData.
     */
    void encryptDataBySymmetricKey(BaseKeystoreEncrypter.DataCallback encrypter, int kHandler) throws CryptoDeviceException;

    byte[] decryptDataBySymmetricKey(byte[] clearData, int kHandler) throws CryptoDeviceException;

    byte[] decryptDataBySymmetricKey(byte[] clearData, int kHandler, boolean b) throws CryptoDeviceException;

    void decryptDataBySymmetricKey(BaseKeystoreEncrypter.DataCallback decrypter, int kHandler) throws CryptoDeviceException;

    /**
     * The only method here that declares no CryptoDeviceException.
     */
    byte[] calcKLK(byte[] ksn);

    byte[] calculateMAC(byte[] signData) throws CryptoDeviceException;

    String calculateHexMAC(byte[] signData) throws CryptoDeviceException;

    /**
     * These callback variants have no kHandler parameter, unlike the ones above.
     */
    void decryptDataBySymmetricKey(BaseKeystoreEncrypter.DataCallback decrypter) throws CryptoDeviceException;

    void encryptDataBySymmetricKey(BaseKeystoreEncrypter.DataCallback encrypter) throws CryptoDeviceException;

    byte[] decryptDataBySymmetricKey(byte[] clearData, boolean b) throws CryptoDeviceException;

    /**
     * Get algorithm version/type used in a crypto device.
     * @return
     */
    String getAlgType();
}
