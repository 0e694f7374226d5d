/*
 * Provides the singleton terminal for this hardware family, wiring each device wrapper to a handle
 * from the vendor device service. init binds the service and then, on a background thread, builds
 * the buzzer, card reader, printer, crypto device, LED, serial port and system handle, sets
 * initialized and calls wasInit. The get...Internal methods hand out those fields, which stay null
 * until that thread finishes. System queries go through the AidlSystem handle, and date and time
 * are passed on by broadcasting an intent.
 */
package com.torrovik.cardterminal.hal.t1;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.RemoteException;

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
import com.torrovik.cardterminal.hal.TamperStatus;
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

public class T1Terminal extends AbstractTerminal implements TamperStatus
{
    /**
     * Static lock shared by every getInstance call; it guards creation of the instance kept in
     * AbstractTerminal.ourInstance.
     */
    private static final Object mutex = new Object();
    private Buzzer buzzer;
    private LED led;
    private CheckPrinter checkPrinter;
    private CryptoDevice cryptoDevice;
    private CardReader cardReader;
    private Serial serial;
    private AidlSystem systemInfo;
    private PinPadEmpty pinPad;
    private CustomerScreenEmpty customerScreen;

    public static AbstractTerminal getInstance()
    {
        // Double-checked creation: the field is read once without the lock and again inside it, so
        // two racing threads create only one T1Terminal; if ourInstance already holds any
        // terminal, that object is returned unchanged.
        AbstractTerminal ourInstance = AbstractTerminal.ourInstance;
        if(ourInstance == null)
            synchronized (mutex)
            {
                ourInstance = AbstractTerminal.ourInstance;
                if(ourInstance == null)
                    AbstractTerminal.ourInstance = ourInstance = new T1Terminal();
            }

        return ourInstance;
    }

    @Override
    public void init(final Context context, Preferences preferences, BaseEncryptPreferences encryptPreferences, final InitCallback initCallback)
    {
        this.context = context;
        this.setPreferences(preferences);
        this.setEncryptPreferences(encryptPreferences);
        
        // If binding fails, wasNotInit runs on the caller's thread and no worker thread is
        // started, so the device fields stay unset.
        if(!DeviceServiceManager.getInstance().bindDeviceService(context))
        {
            initCallback.wasNotInit(new Exception("DeviceService was not attached"));
            return;
        }

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Spins without sleeping until the service reports it is bound, since every device
                // lookup below needs the bound service.
                while (! DeviceServiceManager.getInstance().isBind()) {}

                AidlBuzzer audio = DeviceServiceManager.getInstance().getBuzzer();
                buzzer = new Buzzer(audio);

                AidlMagCard aidlMagCard = DeviceServiceManager.getInstance().getMagCardReader();
                AidlICCard aidlICCard = DeviceServiceManager.getInstance().getICCardReader();
                AidlRFCard aidlRFCard = DeviceServiceManager.getInstance().getRfCardReader();
                cardReader = new CardReader(aidlMagCard,aidlICCard,aidlRFCard);

                AidlPrinter aidlPrinter = DeviceServiceManager.getInstance().getPrintManager();
                // The font must reach PrintTemplate before the printer wrapper is built; if the
                // cour.ttf asset is missing, createFromAsset throws and this thread ends before
                // wasInit is called.
                Typeface fontCourier = Typeface.createFromAsset(context.getAssets(), "cour.ttf");
                PrintTemplate.getInstance().init(context,fontCourier);
                checkPrinter = new CheckPrinter(aidlPrinter);

                AidlPinpad pinpad = DeviceServiceManager.getInstance().getPinpadManager(0);
                cryptoDevice = new CryptoDevice(pinpad,preferences,context);

                AidlLed aidlLed = DeviceServiceManager.getInstance().getLed();
                led = new LED(aidlLed);

                // The serial wrapper gets no handle here; its port is fetched later through
                // initPort.
                serial = new Serial();

                systemInfo = DeviceServiceManager.getInstance().getSystemManager();

                pinPad = new PinPadEmpty();
                customerScreen = new CustomerScreenEmpty();

                // initialized is set before wasInit, and the callback runs on this worker thread,
                // not on the thread that called init.
                initialized = true;
                initCallback.wasInit();
            }
        }).start();
    }

    @Override
    protected BaseBuzzer getBuzzerInternal() {
        return this.buzzer;
    }

    @Override
    protected BaseLED getLEDInternal() {
        return this.led;
    }

    @Override
    protected BaseCryptoDevice getCryptoDeviceInternal() {
        return this.cryptoDevice;
    }

    @Override
    protected BaseCheckPrinter getPrinterInternal() {
        return this.checkPrinter;
    }

    @Override
    protected BaseCardReader getCardReaderInternal() {
        return this.cardReader;
    }

    @Override
    protected void updateSoftwareInternal(Context context, File update_zip)
    {

    }

    @Override
    protected BaseSerial getSerialInternal() {
        return this.serial;
    }

    @Override
    protected BasePinPad getPinPadInternal() {
        return this.pinPad;
    }

    @Override
    protected BaseCustomerScreen getCustomerScreenInternal() {
        return this.customerScreen;
    }

    @Override
    protected String getSNInternal() {
        try {
            // A remote failure yields an empty serial number instead of an exception.
            return systemInfo.getSerialNo();
        } catch (RemoteException e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public String getInfo() {
        try {
           // Three labelled lines joined with newlines; any exception, including a null systemInfo
           // before init completes, gives an empty string.
           return "Kernel version  : "+systemInfo.getAndroidKernelVersion()+"\n"
                    +"Hardware version: "+systemInfo.getHardWireVersion()+"\n"
                    +"SDK version     : "+systemInfo.getCurSdkVersion();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String getVendor() {
        return null;
    }

    @Override
    protected String getModelInternal() {
        return "T1_2";
    }

    @Override
    public String getFirmware() {
        try {
            // The security driver version is reported as the firmware; a remote failure returns
            // null.
            return systemInfo.getSecurityDriverVersion();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void setDateTimeInternal(Context context, String date, String time)
    {
        // Both strings must be exactly six characters; null or any other length makes the call do
        // nothing.
        if(date != null && time != null && date.length()==6 && time.length()==6)
        {
            int[] quinielas = new int[6];
                String quinielaEntrada = date+time;
            // The twelve characters split into six two-digit pairs for year, month, day, hour,
            // minute and second; a pair that fails to parse stays 0.
            for (int i = 0; i < 6; i++) {
                String nuevaQuinela = quinielaEntrada.substring((i * 2), (i * 2) + 2);
                try {
                    quinielas[i] = Integer.parseInt(nuevaQuinela);
                } catch (Exception ignore) {
                }
            }
            Calendar calendar = Calendar.getInstance();
            // The year pair is added to 2000 and the month pair lowered by one for Calendar's
            // zero-based months, so month pair 12 becomes index 11; milliseconds keep the current
            // value from getInstance.
            calendar.set(quinielas[0]+2000, quinielas[1]-1, quinielas[2], quinielas[3], quinielas[4], quinielas[5]);
            // This method does not set the clock itself; it broadcasts the epoch milliseconds in
            // the system_time extra.
            Intent i = new Intent("com.sfexpress.setSystemTime");
            i.putExtra("system_time", calendar.getTimeInMillis());
            context.sendBroadcast(i);
        }
    }

    @Override
    public String getTamperMessage()
    {
        return null;
    }

    @Override
    public String[] getPermissions() {
        List<String> permissions = new ArrayList<>(Arrays.asList(
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.INTERNET",
                "android.permission.READ_PHONE_STATE",
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.ACCESS_WIFI_STATE",
                "android.permission.CAMERA",
                "android.permission.NFC",
                "android.permission.READ_PHONE_STATE"
        ));
        // FOREGROUND_SERVICE is only added on Android 9, API 28, and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            permissions.add("android.permission.FOREGROUND_SERVICE");

        return permissions.toArray(new String[0]);
    }

    @Override
    public Context getContext() {
        return this.context;
    }
}
