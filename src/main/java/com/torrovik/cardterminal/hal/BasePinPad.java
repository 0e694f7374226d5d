package com.torrovik.cardterminal.hal;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;

/**
 * Root interface for accessing pinpad device and underlying hardware peripherials.
 */
public interface BasePinPad {
    /**
     * For pos terminals
     */
    public static final int INTERNAL_PINPAD = 0;
    /**
     * For mPOS terminals
     */
    public static final int EXTERNAL_PINPAD = 1;

    /**
     * Open connection with a pinpad device
     * @param callback - notified when the port has been opened
     */
    void open(OpenPortCallback callback) throws CryptoDeviceException;

    /**
     * Connection is reported through this callback instead of a return value; status false means
     * the port did not open properly.
     */
    public interface OpenPortCallback {
        /**
         * Notification that port for pinpad comminication has been opened.
         * @param status is pinpad device is opened correctly.
         * @throws Exception
         */
        void onOpen(boolean status) throws Exception;
    }

    /**
     * Check if connection with pinpad is established.
     *
     */
    public boolean isConnected();

    /**
     * Get card reader which is conrolled by this pinpad
     * @return underlying card reader
     */
    BaseCardReader getCardReader();

    /**
     * Get underlying pinpad buzzer
     * @return
     */
    BaseBuzzer getBuzzer();

    /**
     * Get underlying pinpad crypto device
     * @return
     */
    BaseCryptoDevice getCryptoDevice();

    /**
     * Get underlying pinpad customer screen
     * @return
     */
    BaseCustomerScreen getCustomerScreen();

    /**
     * Get underlying pinpad led indicator
     * @return
     */
    BaseLED getLed();

    /**
     * Get connected external pinpad version
     * @return version string
     */
    String getExternalPinpadVersion();

    /**
     * Get connected external pinpad model
     * @return model string
     */
    String getExternalPinpadModel();

    /**
     * Get connected external pinpad serial number
     * @return serial number string
     */
    String getExternalPinpadSerialNumber();

    /**
     * Check if pinpad is connected
     * @return
     */
    boolean checkIfExternalPinpadConnected();

    /**
     * Check if pinpad status was changed with pinpad connection
     * @return
     */
    boolean getLastExternalPinpadStatus();

    /**
     * Set actually selected pinpad
     * @param pinpad defines th set pinpad can be external {@link BasePinPad#EXTERNAL_PINPAD}
     *               or internal {@link BasePinPad#INTERNAL_PINPAD}
     */
    void setWorkingPinpad(int pinpad);

    /**
     * Get actually selected pinpad
     * @return - {@link BasePinPad#EXTERNAL_PINPAD} or {@link BasePinPad#INTERNAL_PINPAD}
     */
    int getWorkingPinpad();

    /**
     * Set external pinpad as working pinpad
     * @return true on success, otherwise false
     */
    public boolean switchToExternalPinpad();

    /**
     * Set internal pinpad as working pinpad
     * @return true on success, otherwise false
     */
    public boolean switchToInternalPinpad();
}
