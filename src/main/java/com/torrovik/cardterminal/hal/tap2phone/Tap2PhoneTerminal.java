/*
 * Exposes a phone-only payment terminal through the AbstractTerminal interface. getInstance
 * creates one shared object, and init must run before the device getters return anything but null,
 * because init is where every device field is filled. init stores the preference stores, builds
 * the crypto device, card reader, printer, buzzer, LED and serial objects plus an empty pin pad
 * and customer screen, then runs a native Magisk check and reports the outcome through the
 * InitCallback. The serial number is decrypted from a file on each getSNInternal call. The model
 * is a fixed string, and firmware, vendor, clock setting and software updates are not provided.
 */
package com.torrovik.cardterminal.hal.tap2phone;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseBuzzer;
import com.torrovik.cardterminal.hal.BaseCardReader;
import com.torrovik.cardterminal.hal.BaseCheckPrinter;
import com.torrovik.cardterminal.hal.BaseCryptoDevice;
import com.torrovik.cardterminal.hal.BaseCustomerScreen;
import com.torrovik.cardterminal.hal.BaseLED;
import com.torrovik.cardterminal.hal.BasePinPad;
import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.cardterminal.hal.CustomerScreenEmpty;
import com.torrovik.cardterminal.hal.InitCallback;
import com.torrovik.cardterminal.hal.PinPadEmpty;
import com.torrovik.common.BaseEncryptPreferences;
import com.torrovik.common.Files;
import com.torrovik.common.Preferences;
import com.torrovik.emulator.hal.NativeMagiskDetector;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.AppConstants;
import com.sdk.common.rkl.KeyStoreEncrypter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.crypto.io.CipherInputStream;

public class Tap2PhoneTerminal extends AbstractTerminal {

    private static final Object lock = new Object();

    private CheckPrinter checkPrinter;

    private CardReader cardReader;

    private Buzzer buzzer;

    private LED led;

    private Serial serial;

    private AndroidCryptoDevice cryptoDevice;

    private PinPadEmpty pinPad;

    private CustomerScreenEmpty customerScreen;

    /**
     * Double-checked lazy creation. The unlocked read skips the lock once the instance exists, and
     * the second read inside the lock stops two threads that both saw null from each creating a
     * terminal.
     */
    public static AbstractTerminal getInstance() {
        AbstractTerminal result = ourInstance;
        if (result == null) {
            synchronized (lock) {
                result = ourInstance;
                if (result == null) {
                    result = new Tap2PhoneTerminal();
                    ourInstance = result;
                }
            }
        }
        return result;
    }

    @Override
    protected BaseBuzzer getBuzzerInternal() {
        return buzzer;
    }

    @Override
    protected BaseLED getLEDInternal() {
        return led;
    }

    @Override
    protected BaseCryptoDevice getCryptoDeviceInternal() {
        return cryptoDevice;
    }

    @Override
    protected BaseCheckPrinter getPrinterInternal() {
        return checkPrinter;
    }

    @Override
    protected BaseCardReader getCardReaderInternal() {
        return cardReader;
    }

    @Override
    protected BaseSerial getSerialInternal() {
        return serial;
    }

    @Override
    protected BasePinPad getPinPadInternal() {
        return pinPad;
    }

    @Override
    protected BaseCustomerScreen getCustomerScreenInternal() {
        return customerScreen;
    }

    /**
     * Returns null when the VSN file does not exist and an empty string when opening, decrypting
     * or reading fails. Otherwise it returns the decrypted bytes as a string in the platform
     * default charset.
     */
    @Override
    protected String getSNInternal() {
        InputStream confFileCipherInputStream = null;
        try {
            File confFilesDir = new File(context.getFilesDir(), "conffiles");
            File confFileVSN = new File(confFilesDir, Files.Name.CONF_FILE_VSN.fileName());
            if (!confFileVSN.exists()) return null;
            confFileCipherInputStream =
                    new CipherInputStream(new FileInputStream(confFileVSN), KeyStoreEncrypter.getInstance().decryptCipher());
            byte[] buffer = new byte[1024 * 4];
            // Decrypted content is capped at 4096 bytes: a larger plaintext makes put throw
            // BufferOverflowException, which the catch turns into an empty-string result.
            ByteBuffer vsnBuff = ByteBuffer.allocate(1024 * 4);
            int read;
            int decodedSize = 0;
            while ((read = confFileCipherInputStream.read(buffer)) > 0) {
                decodedSize += read;
                vsnBuff.put(buffer, 0, read);
            }
            // Copies only the first decodedSize bytes, so the string carries no trailing zero
            // bytes from the unused part of the buffer. A 12-byte value yields a string built from
            // exactly 12 bytes.
            return new String(ByteBuffer.allocate(decodedSize).put(vsnBuff.array(), 0, decodedSize).array());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs in finally so the stream is closed on both the success and the failure path.
            if (confFileCipherInputStream != null) {
                try {
                    confFileCipherInputStream.close();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
        return "";
    }

    /**
     * The device objects are created before the root check, so they exist even when init reports
     * failure. initialized becomes true and wasInit is called only when detectMagisk returns
     * without throwing.
     */
    @Override
    public void init(Context context, Preferences preferences, BaseEncryptPreferences encryptPreferences, InitCallback initCallback) {
        setPreferences(preferences);
        setEncryptPreferences(encryptPreferences);
        // Writes "false" to the log-enable setting on every init, replacing whatever was stored
        // before.
        getPreferences().saveData(context, AppConstants.SETTING_LOG_ENABLE, "false");
        this.context = context;
        this.cryptoDevice = new CryptoDevice3DES(context);
        this.cardReader = new CardReader();
        this.checkPrinter = new CheckPrinter();
        this.buzzer = new Buzzer();
        this.led = new LED();
        this.serial = new Serial();
        this.pinPad = new PinPadEmpty();
        this.customerScreen = new CustomerScreenEmpty();
        // Catching Throwable also treats Error subclasses from the check as a failed init. The
        // return leaves initialized unchanged, so the callback hears exactly one outcome.
        try {
            new NativeMagiskDetector().detectMagisk();
        } catch (Throwable e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            initCallback.wasNotInit(e);
            return;
        }
        initialized = true;
        initCallback.wasInit();
    }

    @Override
    public String[] getPermissions() {
        List<String> permissions = new ArrayList<>(Arrays.asList(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CAMERA
        ));
        // FOREGROUND_SERVICE exists as a permission from API 28, so it is requested only from that
        // level up. The array holds five or six entries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            permissions.add(Manifest.permission.FOREGROUND_SERVICE);
        }
        return permissions.toArray(new String[0]);
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public String getFirmware() {
        return null;
    }

    @Override
    public String getInfo() {
        return "";
    }

    @Override
    protected String getModelInternal() {
        return "SOFTPOS";
    }

    @Override
    public String getVendor() {
        return null;
    }

    /**
     * Setting the clock and installing updates do nothing on this terminal, and callers get no
     * error.
     */
    @Override
    protected void setDateTimeInternal(Context context, String time, String timeZoneName) {
    }

    @Override
    protected void updateSoftwareInternal(Context context, File updateFile) {
    }

}
