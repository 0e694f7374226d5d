/*
 * Adapts a pin pad reached over USB serial to the BasePinPad interface. open loads the native
 * ExPinpadCore library and has SerialComm route ExComm's serial reads and writes to a USB port,
 * with the outcome reported through the callback. The state, serial number and version queries go
 * to PinpadApi and turn failures into false or the text Unknown. Component getters hand out
 * objects created once per instance, and the selection methods at the end return fixed values.
 */
package com.p30;

import android.content.Context;

import com.torrovik.cardterminal.hal.BaseBuzzer;
import com.torrovik.cardterminal.hal.BaseCardReader;
import com.torrovik.cardterminal.hal.BaseCryptoDevice;
import com.torrovik.cardterminal.hal.BaseCustomerScreen;
import com.torrovik.cardterminal.hal.BaseLED;
import com.torrovik.cardterminal.hal.BasePinPad;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.Preferences;
import com.torrovik.utils.logger.Logger;
import com.ex.trans.api.PinpadApi;
import com.ex.utils.ByteUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class PinPadP30 implements BasePinPad {
    private static final String TAG = PinPadP30.class.getName();
    private final CryptoDevice cryptoDevice;
    private final CardReader cardReader = new CardReader();
    private final LED led = new LED();
    private final Buzzer buzzer = new Buzzer();
    private final CustomerScreen customerScreen = new CustomerScreen();
    private final Context context;

    public PinPadP30(BaseCryptoDevice cryptoDevice, Preferences preferences, Context context) {
        // customerScreen is a field initializer, so it already exists when passed here, and
        // getCustomerScreen returns that same instance.
        this.cryptoDevice = new CryptoDevice(cryptoDevice, preferences, customerScreen);
        this.context = context;
    }

    @Override
    public synchronized void open(OpenPortCallback callback) throws CryptoDeviceException {
        try {
            System.loadLibrary("ExPinpadCore");
            // Port index 0 is the first port of the matched device; success or failure of opening
            // arrives through callback, not through a return value.
            SerialComm.initUsbSerial(0, context, callback);
        } catch (Exception | UnsatisfiedLinkError e) {
            throw new CryptoDeviceException(CryptoDeviceErrors.CANT_OPEN_PIN_PAD);
        }
    }

    @Override
    public synchronized boolean isConnected() {
        int ret = PinpadApi.PPCheckState_Api(150);
        Logger.instance().i(TAG, "Check connected = " + ret);
        // Only a status of 0 counts as connected; every other value yields false.
        return ret == 0;
    }

    @Override
    public BaseCryptoDevice getCryptoDevice() {
        return cryptoDevice;
    }

    @Override
    public BaseCardReader getCardReader() {
        return cardReader;
    }

    @Override
    public BaseLED getLed() {
        return led;
    }

    @Override
    public BaseBuzzer getBuzzer() {
        return buzzer;
    }

    @Override
    public BaseCustomerScreen getCustomerScreen() {
        return customerScreen;
    }

    @Override
    public String getExternalPinpadSerialNumber() {
        byte[] arrSn = new byte[100];
        int ret = PinpadApi.PPReadPinPadSn_Api(arrSn);
        if (ret == 0) {
            // trim strips the zero padding left in the 100-byte buffer as well as spaces, since it
            // removes every char at or below U+0020.
            return new String(arrSn, StandardCharsets.US_ASCII).trim();
        } else {
            Logger.instance().w(TAG, "Get pinpad serial number failed with error = " + ret);
            return "Unknown";
        }
    }

    // Entries are a 20-byte key, one length byte, then the value; a zero byte ends the list.
    private HashMap<String, String> parseRawOut(byte[] rawOut) {
        HashMap<String, String> data = new HashMap<>();
        int idx = 0;
        // A zero byte where a key should start ends parsing, so the buffer's unused zero tail
        // stops the loop.
        while (idx < rawOut.length && rawOut[idx] != 0) {
            if (!availableBytesEnough(idx + 20 + 1, rawOut.length)) {
                break;
            }
            String key = ByteUtils.subBytesToString(rawOut, idx, 20).trim();
            int valLen = rawOut[idx + 20];
            // Example: an entry at idx 0 with length byte 5 passes only if 26 < rawOut.length, and
            // the next entry then starts at 26. An entry that reaches or passes the end stops the
            // loop, and the entries parsed so far are kept.
            if (!availableBytesEnough(idx + 20 + 1 + valLen, rawOut.length)) {
                break;
            }
            String value = ByteUtils.subBytesToString(rawOut, idx + 20 + 1, valLen).trim();
            // A repeated key overwrites the earlier value.
            data.put(key, value);
            idx += 20 + 1 + valLen;
        }
        return data;
    }

    @Override
    public String getExternalPinpadVersion() {
        final String PINPAD_APPVER = "PINPAD_APPVER";
        byte[] rawOut = new byte[100];
        byte[] version = new byte[10];
        int ret = PinpadApi.PPGetVersion_Api(rawOut, version);
        if (ret == 0) {
            HashMap<String, String> dataOut = parseRawOut(rawOut);
            if (dataOut.containsKey(PINPAD_APPVER)) {
                return dataOut.get(PINPAD_APPVER);
            }
        }
        // Reached both on a nonzero ret and on ret 0 without a PINPAD_APPVER entry, so the logged
        // error can be 0.
        Logger.instance().w(TAG, "Get pinpad version failed with error = " + ret);
        return "Unknown";
    }


    private boolean availableBytesEnough(int idx, int rawOutLen) {
        // True only when idx is a valid index, so the caller's end offset must lie strictly inside
        // the buffer.
        return idx < rawOutLen;
    }

    @Override
    public boolean checkIfExternalPinpadConnected() {
        return true;
    }

    @Override
    public String getExternalPinpadModel() {
        return "P30";
    }

    @Override
    public boolean getLastExternalPinpadStatus() {
        return false;
    }

    @Override
    public int getWorkingPinpad() {
        return 1;
    }

    @Override
    public void setWorkingPinpad(int usePinpad) {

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
