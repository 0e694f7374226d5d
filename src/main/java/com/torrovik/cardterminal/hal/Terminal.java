/*
 * Terminal for the T1 device family, built on DeviceServiceManager's bound AIDL service.
 * getInstance lazily creates a T1Terminal, not an instance of this class. init binds the service,
 * then a background thread waits until it is bound and wraps each AIDL manager (buzzer, card
 * readers, printer, pin pad, LED, system). That thread then sets initialized and calls wasInit.
 * The device getters return null until that thread has finished. setDateTimeInternal sends the
 * requested time as a broadcast instead of setting the clock itself.
 */
package com.torrovik.cardterminal.hal;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.RemoteException;

import com.torrovik.cardterminal.hal.t1.DeviceServiceManager;
import com.torrovik.cardterminal.hal.t1.Serial;
import com.torrovik.cardterminal.hal.t1.T1Terminal;
import com.torrovik.common.BaseEncryptPreferences;
import com.torrovik.common.Preferences;
import com.obtatec.cloudpos.aidl.buzzer.AidlBuzzer;
import com.obtatec.cloudpos.aidl.iccard.AidlICCard;
import com.obtatec.cloudpos.aidl.led.AidlLed;
import com.obtatec.cloudpos.aidl.magcard.AidlMagCard;
import com.obtatec.cloudpos.aidl.pinpad.AidlPinpad;
import com.obtatec.cloudpos.aidl.printer.AidlPrinter;
import com.obtatec.cloudpos.aidl.printer.PrintTemplate;
import com.obtatec.cloudpos.aidl.rfcard.AidlRFCard;
import com.obtatec.cloudpos.aidl.system.AidlSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class Terminal extends AbstractTerminal implements TamperStatus {


    /**
     * Lock object for the lazy singleton creation in getInstance.
     */
    private static final Object mutex = new Object();
    private com.torrovik.cardterminal.hal.t1.Buzzer buzzer;
    private com.torrovik.cardterminal.hal.t1.CardReader cardReader;
    private com.torrovik.cardterminal.hal.t1.CheckPrinter checkPrinter;
    private com.torrovik.cardterminal.hal.t1.CryptoDevice cryptoDevice;
    private com.torrovik.cardterminal.hal.t1.LED led;
    private Serial serial;
    private AidlSystem systemInfo;
    private PinPadEmpty pinPad;
    private CustomerScreenEmpty customerScreen;

    /**
     * Double-checked creation through the inherited ourInstance. The object created is a
     * T1Terminal, so whatever terminal is stored first is the one every caller gets.
     */
    public static AbstractTerminal getInstance() {
        AbstractTerminal result = ourInstance;
        if (result == null) {
            synchronized (mutex) {
                result = ourInstance;
                if (result == null) {
                    result = new T1Terminal();
                    ourInstance = result;
                }
            }
        }
        return result;
    }


    /**
     * Initialize the devices internal's components.
     *
     * @param context        {@link Context} from the caller
     * @param preferences    {@link Preferences}
     * @param callback {@link InitCallback} a callback of class that implements that interface.
     */
    @Override
    public void init(final Context context, final Preferences preferences, BaseEncryptPreferences encryptPreferences, final InitCallback callback) {
        this.context = context;
        this.setPreferences(preferences);
        this.setEncryptPreferences(encryptPreferences);
        // A failed bind reports through wasNotInit and stops. callback is called without a null
        // check here and in the thread below, so it must be non-null.
        if (!DeviceServiceManager.getInstance().bindDeviceService(context)){
            callback.wasNotInit(new Exception("DeviceService was not attached"));
            return;
        }

        // The setup runs on a new thread so init returns at once; wasInit is then called on that
        // thread, not the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!DeviceServiceManager.getInstance().isBind());
                AidlBuzzer beepManager = DeviceServiceManager.getInstance().getBuzzer();
                buzzer = new com.torrovik.cardterminal.hal.t1.Buzzer(beepManager);
                AidlMagCard mMagCard = DeviceServiceManager.getInstance().getMagCardReader();
                AidlICCard mICCard = DeviceServiceManager.getInstance().getICCardReader();
                AidlRFCard mRFCard = DeviceServiceManager.getInstance().getRfCardReader();
                cardReader = new com.torrovik.cardterminal.hal.t1.CardReader(mMagCard, mICCard, mRFCard);
                AidlPrinter printerManager = DeviceServiceManager.getInstance().getPrintManager();
                // The printer template is set up with a Courier typeface loaded from the app's
                // assets before the printer wrapper is created.
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), "cour.ttf");
                PrintTemplate.getInstance().init(context, typeface);
                checkPrinter = new com.torrovik.cardterminal.hal.t1.CheckPrinter(printerManager);
                // Pin pad manager index 0 is the one used for the crypto device.
                AidlPinpad pinpadManager = DeviceServiceManager.getInstance().getPinpadManager(0);
                cryptoDevice = new com.torrovik.cardterminal.hal.t1.CryptoDevice(pinpadManager, preferences, context);
                AidlLed ledManager = DeviceServiceManager.getInstance().getLed();
                led = new com.torrovik.cardterminal.hal.t1.LED(ledManager);

                serial = new Serial();

                systemInfo = DeviceServiceManager.getInstance().getSystemManager();
                pinPad = new PinPadEmpty();
                customerScreen = new CustomerScreenEmpty();
                // initialized is set only after every field is assigned, so wasInit runs with all
                // devices in place.
                initialized = true;

                callback.wasInit();
            }
        }).start();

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

    /**
     * A RemoteException is printed and an empty serial number returned.
     */
    @Override
    protected String getSNInternal() {
        try {
            return systemInfo.getSerialNo();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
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
     * Any exception, including one from systemInfo not being set yet, yields an empty string.
     */
    @Override
    public String getInfo() {
        try {
            return "Kernel version  : " + systemInfo.getAndroidKernelVersion() + "\n" +
                    "Hardware version: " + systemInfo.getHardWireVersion() + "\n" +
                    "SDK version     : " + systemInfo.getCurSdkVersion();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    protected String getModelInternal() {
        return "T1_2";
    }

    /**
     * Returns null on a RemoteException, unlike getSNInternal, which returns an empty string.
     */
    @Override
    public String getFirmware() {
        try {
            return systemInfo.getSecurityDriverVersion();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Software update is a no-op on this terminal.
     */
    @Override
    protected void updateSoftwareInternal(Context context, File file) {

    }

    /**
     * date and time must each be exactly six characters, read as yyMMdd and HHmmss; anything else
     * is ignored without error.
     */
    @Override
    protected void setDateTimeInternal(Context context, String date, String time) {
        if (date == null || time == null || date.length() != 6 || time.length() != 6)
            return;
        int[] values = new int[6];
        final String datei = date + time;
        // Splits the twelve-digit string into six two-digit pairs in year, month, day, hour,
        // minute, second order.
        for (int i = 0;i < 6;i++) {
            int offset = i * 2;
            String n = datei.substring(offset, offset + 2);
            try {
                // A pair that fails to parse stays 0 without error. A month of 0 becomes Calendar
                // index -1, which the lenient Calendar rolls back to December of the year before.
                values[i] = Integer.parseInt(n);
            } catch (Exception e) {
            }
        }

        // Calendar.set leaves the millisecond field at its current value, so the time sent carries
        // the current milliseconds.
        Calendar cal = Calendar.getInstance();
        // The year pair is offset by 2000, and the month is reduced by one because Calendar months
        // start at 0; for example a month pair "03" becomes index 2.
        cal.set(values[0] + 2000, values[1] - 1, values[2], values[3], values[4], values[5]);
        // The clock is not changed here; the epoch milliseconds go out in the system_time extra of
        // a broadcast, and whatever receives that action applies them.
        Intent intent = new Intent("com.sfexpress.setSystemTime");
        intent.putExtra("system_time", cal.getTimeInMillis());
        context.sendBroadcast(intent);

    }

    @Override
    public String[] getPermissions() {
        List<String> permissionList = new ArrayList<>(Arrays.asList(
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CAMERA,
                Manifest.permission.NFC,
                Manifest.permission.READ_PHONE_STATE));


        // FOREGROUND_SERVICE is requested only from API 28 on, where that permission exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            permissionList.add(Manifest.permission.FOREGROUND_SERVICE);

        return permissionList.toArray(new String[0]);
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Returns null, not a message, so callers must handle null from this and from getVendor.
     */
    @Override
    public String getTamperMessage() {
        return null;
    }

    @Override
    public String getVendor() {
        return null;
    }

    /**
     * Callback shape for receiving all the built device wrappers in one call.
     */
    interface Waiter {
        void devicesWasInit(BasePinPad pinPad, BaseCryptoDevice cryptoDevice, BaseCardReader cardReader,
                            BaseBuzzer baseBuzzer, BaseLED baseLED, BaseCustomerScreen baseCustomerScreen);
    }

}
