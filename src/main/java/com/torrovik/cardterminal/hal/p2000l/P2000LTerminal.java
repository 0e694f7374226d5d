/*
 * Hardware binding for one terminal model. init starts the vendor service manager and builds the
 * printer and serial port. It then asks createCryptoDevice to probe an external pin pad, which
 * hands back either that device's peripherals or the built-in ones through the Waiter callback.
 * The peripheral getters expose whichever set was chosen. Model, serial number, versions and
 * tamper text come from the service manager and PosAccessoryManager. Clock setting and software
 * installation work by sending hidden system intents, and install results return through an
 * InstallAppHideReceiver registered on the first update.
 */
package com.torrovik.cardterminal.hal.p2000l;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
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
import com.torrovik.cardterminal.hal.InstallPackageState;
import com.torrovik.cardterminal.hal.PinPadEmpty;
import com.torrovik.cardterminal.hal.TamperStatus;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.BaseEncryptPreferences;
import com.torrovik.common.Preferences;
import com.torrovik.common.utils.FilesUtils;
import com.torrovik.utils.logger.Logger;
import com.tormerix.services.DeviceInfoBinder;
import com.tormerix.services.ServiceManager;
import com.p30.CustomerScreen;
import com.p30.PinPadP30;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.sdk.common.Translator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class P2000LTerminal extends AbstractTerminal implements TamperStatus {
    private BaseBuzzer buzzer;
    private BaseLED led;
    private BaseCryptoDevice cryptoDevice;
    private CheckPrinter printer;
    private Serial serial;
    private BaseCardReader cardReader;
    private BasePinPad pinPad;
    private BaseCustomerScreen customerScreen;
    /**
     * Created and registered only on the first updateSoftwareInternal call and reused by later
     * calls.
     */
    private InstallAppHideReceiver installAppHideReceiver = null;
    /**
     * Static, so every getInstance caller synchronizes on the same monitor before creating the
     * singleton.
     */
    private final static Object lock = new Object();
    /**
     * Translates receiver result codes into InstallPackageState. Codes absent here, such as
     * INSTALL_NOT_STARTED (-108) or any unknown value, leave the install state unchanged.
     */
    private final HashMap<Integer, InstallPackageState> mapSDKInstallState = new HashMap<Integer,InstallPackageState>(){
        {
            put(0, InstallPackageState.SUCCESS);
            put(-100, InstallPackageState.FAILED);
            put(-101, InstallPackageState.FAILED_INVALID_APK);
            put(-102, InstallPackageState.FAILED_PERMISSION_FAILED);
            put(-103, InstallPackageState.FAILED_NO_SPACE);
            put(-104, InstallPackageState.FAILED_SIGNATURE_FAILED);
            put(-107, InstallPackageState.FAILED_VERSION_DOWNGRADE);
        }
    };

    /**
     * Return the single terminal instance
     *
     * @return terminal that associate with current device
     */
    public static AbstractTerminal getInstance() {
        // Reads the shared instance once without locking and synchronizes only while it is still
        // null. The second read inside the lock stops two threads that both saw null from each
        // building a terminal.
        AbstractTerminal result = ourInstance;
        if(result == null) {
            synchronized (lock) {
                result = ourInstance;
                if(result == null) {
                    result = new P2000LTerminal();
                    ourInstance = result;
                }
            }
        }
        return result;
    }

    @Override
    protected BaseBuzzer getBuzzerInternal() {
        // Null until the Waiter callback started by init has run; the same holds for the other
        // peripheral getters below.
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

    @Override
    protected String getModelInternal() {
        try {
            // Spaces in the device type become underscores, so a type "A B" is returned as "A_B".
            // Any failure, including a missing service, yields an empty string.
            return ServiceManager.getInstence().getDeviceinfo().getDeviceType().replace(' ', '_');
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            return "";
        }
    }

    @Override
    protected String getSNInternal() {
        try {
            // Returns an empty string when the device info service throws.
            return ServiceManager.getInstence().getDeviceinfo().getSN();
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            return "";
        }
    }

    @Override
    public String getInfo() {
        DeviceInfoBinder device = null;
        try {
            device = ServiceManager.getInstence().getDeviceinfo();

            StringBuilder info = new StringBuilder();
            info.append("Kernel version  : " + PosAccessoryManager.getDefault().getVersion(9)).append("\n");
            info.append("Hardware version: " + PosAccessoryManager.getDefault().getVersion(4)).append("\n");
            info.append("Baseband version: " + PosAccessoryManager.getDefault().getVersion(2)).append("\n");
            // Uses the same text that getTamperMessage returns, so this line matches what
            // TamperStatus callers see.
            info.append("Tamper status   : " + getTamperMessage()
            ).append("\n");

            info.append("Software version: " + device.getSystemVersion()).append("\n");
            info.append("SDK version     : " + device.getSDKVersion());

            return info.toString();
        } catch (Exception e) { }
        // Reached only when some call above threw. The partial report is dropped and nothing is
        // logged.
        return "";
    }

    @Override
    public String getFirmware() {
        // The same value that getInfo labels as the hardware version.
        return PosAccessoryManager.getDefault().getVersion(4);
    }

    @Override
    public String getVendor() {
        try {
            return ServiceManager.getInstence().getDeviceinfo().getVName();
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            // Falls back to the literal "no vendor", unlike the model and serial getters, which
            // return an empty string.
            return "no vendor";
        }
    }

    @Override
    protected void setDateTimeInternal(Context context, String nameFormatDate,
                                       String nameFormatTime) {
        // Both arguments must be exactly six characters. Anything else, including null, makes the
        // call a silent no-op.
        if(nameFormatDate == null || nameFormatTime == null || nameFormatDate.length() != 6 || nameFormatTime.length() != 6){
            return;
        }

        int[] datetime = new int[6];
        // The twelve characters are split into six two-digit pairs, read in order as year, month,
        // day, hour, minute and second. A pair that fails to parse stays 0.
        String str = nameFormatDate + nameFormatTime;
        for(int i=0; i<datetime.length; i++){
            String substr = str.substring(2*i, 2*i+2);
            try{
                datetime[i] = Integer.parseInt(substr);
            }catch(Exception e){}
        }
        Calendar cal = Calendar.getInstance();
        // The year pair is offset by 2000 and the month by minus one because Calendar months start
        // at 0. For example, a month pair 07 becomes month index 6. Milliseconds are not set, so
        // they keep the value from Calendar.getInstance().
        cal.set(datetime[0]+2000, datetime[1]-1, datetime[2], datetime[3], datetime[4], datetime[5]);

        Intent intent = new Intent("com.sfexpress.setSystemTime");
        // The target time travels as epoch milliseconds computed in this process's default time
        // zone.
        intent.putExtra("system_time", cal.getTimeInMillis());
        if(Build.VERSION.SDK_INT >= 26){
            // 0x01000000: also deliver to receivers of apps in the background
            intent.addFlags(16777216);
        }
        // No result comes back from the broadcast, so this method cannot tell whether the clock
        // changed.
        context.sendBroadcast(intent);
    }

    @Override
    protected void updateSoftwareInternal(final Context context, File file) {
        // A missing file returns before any receiver is registered.
        if(file == null || !file.exists()){
            return;
        }

        if(installAppHideReceiver == null){
            // Runs for each install-result broadcast. It first updates the shared install state
            // when the code is in the map, then logs a readable message; codes the switch does not
            // list are only recorded.
            installAppHideReceiver = new InstallAppHideReceiver(context, installCode -> {
                if(mapSDKInstallState.containsKey(installCode)){
                    setInstallState(mapSDKInstallState.get(installCode));
                }

                switch (installCode){
                    case InstallAppHideReceiver.InstallStatus.PACKAGE_INSTALL_SUCCESS:
                        Logger.instance().d(TAG, "installing app success!");
                        break;
                    case InstallAppHideReceiver.InstallStatus.ERROR_PACKAGE_INSTALL_FAILED:
                        Logger.instance().d(TAG, "install app falied:Default failed");
                        break;
                    case InstallAppHideReceiver.InstallStatus.ERROR_PACKAGE_INSTALL_FAILED_INVALID_APK:
                        Logger.instance().d(TAG, "install app falied:Illegal APK type");
                        break;
                    case InstallAppHideReceiver.InstallStatus.ERROR_PACKAGE_INSTALL_FAILED_NO_SPACE:
                        Logger.instance().d(TAG, "install app falied:Insufficient space");
                        break;
                    case InstallAppHideReceiver.InstallStatus.ERROR_PACKAGE_INSTALL_FAILED_PERMISSION_FAILED:
                        Logger.instance().d(TAG, "install app falied:Insufficient installation rights");
                        break;
                    case InstallAppHideReceiver.InstallStatus.ERROR_PACKAGE_INSTALL_FAILED_VERSION_DOWNGRADE:
                        Logger.instance().d(TAG, "install app falied:A higher version of the same name is already installed");
                        break;
                    case InstallAppHideReceiver.InstallStatus.ERROR_PACKAGE_INSTALL_FAILED_SIGNATURE_FAILED:
                        Logger.instance().d(TAG, "install app falied:Signature faided");
                        break;
                }
            });
            IntentFilter intentfilter = new IntentFilter("android.intent.action.INSTALL_APP_HIDE");
            // The receiver stays tied to the context passed on the first update call.
            context.registerReceiver(installAppHideReceiver, intentfilter);
        }

        try {
            Intent intent = new Intent("android.intent.action.VIEW.HIDE");
            // The package is moved to external storage first. If the move returns null or the file
            // is gone, no install request is sent.
            File newFile = FilesUtils.moveFile(file, Environment.getExternalStorageDirectory());
            if(newFile != null && newFile.exists()){
                Uri uri = Uri.fromFile(newFile);
                intent.putExtra("displayWaitName", "TorroVik.POS");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");

                // Sent with startService rather than as a broadcast. The outcome arrives later
                // through the receiver registered above, not from this call.
                context.startService(intent);
            }
        } catch (Exception e) {
            // Failures here are printed to stderr instead of going through Logger, and no install
            // state is set.
            e.printStackTrace();
        }
    }

    @Override
    public void init(Context context, Preferences preferences, BaseEncryptPreferences encryptPreferences, InitCallback callback) {
        try {
            // The context and preferences are stored first because createCryptoDevice reads
            // getPreferences when it builds the crypto device and pin pad.
            this.context = context;

            setPreferences(preferences);
            setEncryptPreferences(encryptPreferences);

            // The service manager must be initialized before any getPrinter, getPinpad, getBeeper
            // or getLed call below.
            ServiceManager.getInstence().init(context);
            this.printer = new CheckPrinter(ServiceManager.getInstence().getPrinter());
            Logger.instance().i(TAG, "Load printer: " + (this.printer == null ? "Failed" : "Success"));
            this.serial = new Serial();
            Logger.instance().i(TAG, "Load serial: " + (this.serial != null ? "Success" : "Failed"));
            // Peripherals arrive together through the Waiter callback whenever pinPadP30.open
            // reports. initialized and wasInit are set only there, so callers should wait for
            // wasInit rather than for init to return.
            createCryptoDevice(context, (pinPad, cryptoDevice, cardReader, buzzer, led, customerScreen) -> {
                this.pinPad = pinPad;
                Logger.instance().i(TAG, "Load pinPad " + (this.pinPad == null ? "Failed" : "Success"));
                this.cryptoDevice = cryptoDevice;
                Logger.instance().i(TAG, "Load cryptoDevice " + (this.cryptoDevice == null ? "Failed" : "Success"));
                this.cardReader = cardReader;
                Logger.instance().i(TAG, "Load cardReader: " + (this.cardReader == null ? "Failed" : "Success"));
                this.buzzer = buzzer;
                Logger.instance().i(TAG, "Load buzzer: " + (this.buzzer == null ? "Failed" : "Success"));
                this.led = led;
                Logger.instance().i(TAG, "Load led: " + (this.led == null ? "Failed" : "Success"));
                this.customerScreen = customerScreen;
                Logger.instance().i(TAG, "Load customerScreen " + (this.customerScreen != null ? "Success" : "Failed"));

                // Only a CustomerScreen instance gets the translated PLEASE_WAIT default text.
                // Every non-null screen then shows its welcome text.
                if (this.customerScreen != null) {
                    if (this.customerScreen instanceof CustomerScreen) {
                        ((CustomerScreen) this.customerScreen).setDefaultDispalyText(Translator.getInstance().get("PLEASE_WAIT"));
                    }
                    this.customerScreen.displayWelcomeStr();
                }

                initialized = true;
                callback.wasInit();
            });
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            callback.wasNotInit(e);
        }
    }

    /**
     * Permissions required to work with this terminal
     *
     * @return permissions for the application
     */
    @Override
    public String[] getPermissions() {
        // A base set of Android and vendor permissions; a fresh array is built on every call.
        List<String> lstPerm = new ArrayList<>(
                Arrays.asList(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        "com.pos.permission.SECURITY",
                        "com.pos.permission.ACCESSORY_DATETIME",
                        "com.pos.permission.ACCESSORY_LED",
                        "com.pos.permission.ACCESSORY_BEEP",
                        "com.pos.permission.CARD_READER_ICC",
                        "com.pos.permission.CARD_READER_PICC",
                        "com.pos.permission.CARD_READER_MAG",
                        "com.pos.permission.COMMUNICATION",
                        "com.pos.permission.PRINTER",
                        "com.pos.permission.ACCESSORY_RFREGISTER",
                        "com.pos.permission.ACCESSORY_SCANNER_LED",
                        "com.pos.permission.EMVCORE"
                )
        );
        // FOREGROUND_SERVICE exists only from API 28, so it is requested only there.
        if(Build.VERSION.SDK_INT >= 28){
            lstPerm.add(Manifest.permission.FOREGROUND_SERVICE);
        }
        return lstPerm.toArray(new String[0]);
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Builds the internal crypto device from the service's pin pad binder and wraps it in
     * PinPadP30, which tries to reach an external pin pad. The external device's peripherals are
     * used only when the open callback reports success and isConnected agrees. Otherwise the
     * built-in set is used: a placeholder pin pad and customer screen, the internal crypto device
     * and card reader, and a buzzer and LED bound to the service's beeper and LED.
     */
    private void createCryptoDevice(Context context, Waiter waiter) throws Exception {
        try {
            BaseCryptoDevice baseCryptoDevice = new CryptoDevice(ServiceManager.getInstence().getPinpad(), getPreferences(), context);
            PinPadP30 pinPadP30 = new PinPadP30(baseCryptoDevice, getPreferences(), context);
            pinPadP30.open(isConnected -> {
                if (isConnected && pinPadP30.isConnected()) {
                    Logger.instance().i(TAG, "External pinpad is selected");
                    waiter.devicesWasInit(pinPadP30,
                                          pinPadP30.getCryptoDevice(),
                                          pinPadP30.getCardReader(),
                                          pinPadP30.getBuzzer(),
                                          pinPadP30.getLed(),
                                          pinPadP30.getCustomerScreen()
                                          );
                } else {
                    Logger.instance().i(TAG, "Internal pinpad is selected");
                    BasePinPad pinPad = new PinPadEmpty();
                    waiter.devicesWasInit(pinPad, baseCryptoDevice, new CardReader(), new Buzzer(ServiceManager.getInstence().getBeeper()), new LED(ServiceManager.getInstence().getLed()), new CustomerScreenEmpty());
                }
            });
        } catch (CryptoDeviceException e) {
            // When building the crypto device or pin pad wrapper throws CryptoDeviceException, the
            // callback still fires once with built-in peripherals. Other exceptions propagate to
            // init's catch.
            Logger.instance().e(TAG, "Can't opened internal pinpad");
            BasePinPad pinPad = new PinPadEmpty();
            waiter.devicesWasInit(pinPad, cryptoDevice, new CardReader(), new Buzzer(ServiceManager.getInstence().getBeeper()), new LED(ServiceManager.getInstence().getLed()), new CustomerScreenEmpty());
        }
    }

    /**
     * Runs chmod 777 on the path as a separate process and waits for it to finish. Returns true
     * only for exit status 0, and false for any other status, an IOException or an interruption.
     */
    private boolean chmodePermission(String filePath) {
        boolean isSuccess = false;
        Process p = null;
        try {
            String command = "chmod 777 " + filePath;
            Runtime runtime = Runtime.getRuntime();
            p = runtime.exec(command);
            int i = p.waitFor();
            if (i == 0) {
              return true;
            } else {
              return false;
            }
        } catch (IOException | InterruptedException e) {
            Logger.instance().e(TAG, "chmod is fail");
            e.printStackTrace();
        }
        return isSuccess;
    }

    @Override
    public String getTamperMessage(){
        // getInfo shows this same value as its tamper status line.
        return PosAccessoryManager.getDefault().getVersion(1);
    }

    /**
     * Lets createCryptoDevice deliver all six peripherals in one call from either selection
     * branch.
     */
    interface Waiter {
        void devicesWasInit(BasePinPad pinPad, BaseCryptoDevice cryptoDevice, BaseCardReader cardReader, BaseBuzzer buzzer, BaseLED led, BaseCustomerScreen customerScreen);
    }
}
