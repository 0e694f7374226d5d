/*
 * No-op pin pad: open does nothing, every component getter returns null, connection checks and
 * both switch calls return false, and the external pin pad serial number, version and model are
 * empty strings.
 */
package com.torrovik.cardterminal.hal;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;

public class PinPadEmpty implements BasePinPad {
    @Override
    public void open(OpenPortCallback callback) throws CryptoDeviceException {

    }

    @Override
    public BaseBuzzer getBuzzer() {
        return null;
    }

    @Override
    public BaseCardReader getCardReader() {
        return null;
    }

    @Override
    public BaseCryptoDevice getCryptoDevice() {
        return null;
    }

    @Override
    public BaseCustomerScreen getCustomerScreen() {
        return null;
    }

    @Override
    public BaseLED getLed() {
        return null;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    /**
     * Always reports pin pad 0, and setWorkingPinpad ignores its argument, so a value set is never
     * read back.
     */
    @Override
    public int getWorkingPinpad() {
        return 0;
    }

    @Override
    public void setWorkingPinpad(int pinpad) {

    }

    @Override
    public boolean checkIfExternalPinpadConnected() {
        return false;
    }

    @Override
    public String getExternalPinpadSerialNumber() {
        return "";
    }

    @Override
    public String getExternalPinpadVersion() {
        return "";
    }

    @Override
    public String getExternalPinpadModel() {
        return "";
    }

    @Override
    public boolean getLastExternalPinpadStatus() {
        return false;
    }

    @Override
    public boolean switchToExternalPinpad() {
        return false;
    }

    @Override
    public boolean switchToInternalPinpad() {
        return false;
    }
}
