/*
 * Singleton terminal for this SUNMI model that becomes ready only after two separate services
 * connect: the pay SDK, which supplies card reader, crypto, buzzer, LED and system info, and the
 * inner printer service. Each connect callback sets its own flag. Only the callback that finds the
 * other flag already set marks the terminal initialized and calls wasInit. A disconnect clears its
 * flag and initialized. System queries go through basicOptV2.getSysParam and return an empty
 * string when the SDK is not connected or the remote call fails.
 */
package com.torrovik.cardterminal.hal;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.RemoteException;
import android.util.Log;

import com.torrovik.common.BaseEncryptPreferences;
import com.torrovik.common.Preferences;
import com.torrovik.common.utils.FilesUtils;
import com.torrovik.utils.logger.Logger;
import com.sunmi.pay.hardware.aidlv2.system.BasicOptV2;
import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import sunmi.paylib.SunmiPayKernel;

public class SUNMI_P2Terminal extends AbstractTerminal implements TamperStatus {


    private static final String TAG = SUNMI_P2Terminal.class.getName();
    private CheckPrinter printer;
    /**
     * Set by the printer callbacks and read by the pay-SDK path, and the reverse for
     * isBindSDKService; init completes only when both are true.
     */
    private AtomicBoolean isBindPrintService = new AtomicBoolean(false);
    private AtomicBoolean isBindSDKService = new AtomicBoolean(false);
    /**
     * Null until setDevices runs, which is why every system query checks it before calling.
     */
    private BasicOptV2 basicOptV2;
    private Buzzer buzzer;
    private CardReader cardReader;
    private LED led;
    private CryptoDevice cryptoDevice;
    private PinPadEmpty pinPad;
    private CustomerScreenEmpty customerScreen;
    /**
     * Lock object for the lazy singleton creation in getInstance.
     */
    private static final Object mutex = new Object();

    private SUNMI_P2Terminal(){

    }

    /**
     * Double-checked creation of ourInstance, which is inherited from AbstractTerminal; the second
     * read inside the lock stops two threads from each creating a terminal.
     */
    public static AbstractTerminal getInstance() {
        AbstractTerminal result = ourInstance;
        if (result == null) {
            synchronized (mutex) {
                result = ourInstance;
                if (result == null) {
                    result = new SUNMI_P2Terminal();
                    ourInstance = result;
                }
            }
        }
        return result;
    }

    @Override
    public void init(final Context context, final Preferences preferences, final BaseEncryptPreferences encryptPreferences, final InitCallback initCallback) {
        this.context = context;
        this.setPreferences(preferences);
        this.setEncryptPreferences(encryptPreferences);
        pinPad = new PinPadEmpty();
        customerScreen = new CustomerScreenEmpty();
        bindPaySDKService(context, preferences, initCallback);
        bindPrintService(context, initCallback);
    }

    /**
     * The buzzer, LED, crypto device and card reader getters return null until setDevices has run
     * on a pay-SDK connect; the printer stays null until the print service connects.
     */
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
        return printer;
    }

    @Override
    protected BaseCardReader getCardReaderInternal() {
        return cardReader;
    }

    /**
     * No serial device exists on this terminal, so callers always get null.
     */
    @Override
    protected BaseSerial getSerialInternal() {
        return null;
    }

    @Override
    protected BasePinPad getPinPadInternal() {
        return pinPad;
    }

    @Override
    protected BaseCustomerScreen getCustomerScreenInternal() {
        return customerScreen;
    }

    @Override
    protected String getModelInternal() {
        if (basicOptV2 != null){
            try {
                return basicOptV2.getSysParam("DeviceModel");
            } catch (RemoteException e) {
                return "";
            }
        }
        return "";
    }

    @Override
    protected String getSNInternal() {
        if (basicOptV2 != null){
            try {
                return basicOptV2.getSysParam("SN");
            } catch (RemoteException e) {
                return "";
            }
        }
        return "";
    }

    /**
     * Five system parameters are joined with newlines; one RemoteException in any of them discards
     * the whole text and returns an empty string.
     */
    @Override
    public String getInfo() {
        if (basicOptV2 != null){
            try {
                return "Boot version    : " + basicOptV2.getSysParam("BootVersion") + "\n" +
                        "Hardware version: " + basicOptV2.getSysParam("HardwareVersion") + "\n" +
                        "Baseband version: " + basicOptV2.getSysParam("BASE_VER") + "\n" +
                        "Term status     : " + basicOptV2.getSysParam("TermStatus") + "\n" +
                        "Software version: " + basicOptV2.getSysParam("SMVersion");
            } catch (RemoteException e) {
                return "";
            }
        }
        return "";
    }

    @Override
    public String getFirmware() {
        if (basicOptV2 != null){
            try {
                return basicOptV2.getSysParam("FirmwareVersion");
            } catch (RemoteException e) {
                return "";
            }
        }
        return "";
    }

    @Override
    protected void setDateTimeInternal(Context context, String date, String time) {
        // Not implemented.
    }

    @Override
    protected void updateSoftwareInternal(Context context, File newVersion) {
        // A null or missing file is ignored with no error reported.
        if (newVersion == null || !newVersion.exists())
            return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The APK is moved, not copied, to the external storage root, so it is no longer at
            // its original path afterward.
            File destiny = FilesUtils.moveFile(newVersion, Environment.getExternalStorageDirectory());
            if (destiny.exists()) {
                // The content URI comes from the file provider so the package installer can open
                // the file.
                intent.setDataAndType(AbstractTerminal.getInstance().getUriFromFileProvider(context, destiny),
                        "application/vnd.android.package-archive");
                // A new task is needed because the context passed in may not be an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Lets the receiving installer read the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);
            }
        } catch (IOException e) {
            Log.i(TAG, "IOException = " + Log.getStackTraceString(e));
        }
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public String[] getPermissions() {
        // No runtime permissions are requested for this terminal.
        return new String[0];
    }

    public void bindPaySDKService(final Context context, final Preferences preferences, final InitCallback initCallback){
        final SunmiPayKernel payKernel = SunmiPayKernel.getInstance();

        // If all four option handles are already present, the kernel is connected, so the devices
        // are wired at once instead of waiting for the callback.
        if (payKernel.mSecurityOptV2 != null &&
            payKernel.mPinPadOptV2 != null &&
            payKernel.mBasicOptV2 != null &&
            payKernel.mReadCardOptV2 != null){
            Logger.instance().i(TAG, "Already connected service");
            setDevices(context, preferences, payKernel);
            isBindSDKService.set(true);
            // Finishes init here only when the printer is already bound; otherwise the printer's
            // onConnected finishes it.
            if (isBindPrintService.get()){
                initialized = true;
                if (initCallback != null) initCallback.wasInit();
            }
        } else {
            Logger.instance().i(TAG, "Need connect to service");
        }

        // initPaySDK is called in both branches, so after the fast path onConnectPaySDK can
        // rebuild the devices and call wasInit again.
        payKernel.initPaySDK(context, new SunmiPayKernel.ConnectCallback() {
            @Override
            public void onConnectPaySDK() {
                Logger.instance().i(TAG, "onConnectPaySDK...");
                setDevices(context, preferences, payKernel);
                isBindSDKService.set(true);
                if (isBindPrintService.get()){
                    initialized = true;
                    if (initCallback != null) initCallback.wasInit();
                }
            }

            @Override
            public void onDisconnectPaySDK() {
                Logger.instance().e(TAG, "onDisconnectPaySDK...");
                isBindSDKService.set(false);
                initialized = false;
            }

        });
    }

    private void bindPrintService(final Context context, final InitCallback initCallback) {
        try {
            // The printer wrapper is rebuilt on every connect, and completion mirrors the pay-SDK
            // path using the other flag.
            InnerPrinterManager.getInstance().bindService(context, new InnerPrinterCallback() {
                @Override
                protected void onConnected(SunmiPrinterService service) {
                    Logger.instance().i(TAG, "onConnectedPrintService...");
                    printer = new CheckPrinter(context, service);
                    isBindPrintService.set(true);
                    if (isBindSDKService.get()){
                        initialized = true;
                        if (initCallback != null) initCallback.wasInit();
                    }
                }

                @Override
                protected void onDisconnected() {
                    Logger.instance().i(TAG, "onDisconnectedPrintService...");
                    isBindPrintService.set(false);
                    initialized = false;
                }
            });
        } catch (InnerPrinterException e) {
            Log.i(TAG, "InnerPrinterException = " + Log.getStackTraceString(e));
        }
    }

    /**
     * The buzzer, the LED and the system queries all share the same mBasicOptV2 handle; the crypto
     * device takes both the security and pin pad handles.
     */
    private void setDevices(Context context, Preferences preferences, SunmiPayKernel payKernel) {

        cryptoDevice = new CryptoDevice(preferences, context, payKernel.mSecurityOptV2, payKernel.mPinPadOptV2);
        basicOptV2 = payKernel.mBasicOptV2;
        cardReader = new CardReader(payKernel.mReadCardOptV2);
        buzzer = new Buzzer(payKernel.mBasicOptV2);
        led = new LED(payKernel.mBasicOptV2);
    }

    @Override
    public String getTamperMessage() {
        // Always "-"; this terminal reads no tamper state.
        return "-";
    }

    @Override
    public String getVendor() {
        return "SUNMI";
    }
}
