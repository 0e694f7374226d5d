/*
 * Sets up the terminal's device services once per process and hands them out. Callers take the
 * single instance from getInstence, then call init before using any getter: init stores the
 * application context, reads the SDK version, fills the shared GlobalTransData (context, package
 * name and a CurrTranParam built once), initialises Property, and then builds one binder per
 * device function. The getters return the objects from the last init call. Before init they return
 * null, and a later init replaces every binder with a new one.
 */
package com.tormerix.services;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.tormerix.define.CurrTranParam;
import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.GlobalTransData;
import com.pos.sdk.accessory.PosAccessoryManager;

/**
 * Entry of the device-service layer: init(context) probes the device SDK, sets up the shared
 * state and creates the binders the terminal uses (device info, printer, PIN pad, beeper, LED,
 * PBOC); the getters hand them out.
 */
public class ServiceManager {
    /**
     * Created lazily by getInstence; it is never reset, so the whole process shares it.
     */
    private static ServiceManager instance;

    /** Version of the device's system SDK ("x.y.z_yyyyMMdd"), read at init. */
    public String SDK_VERSION;

    private Context context;
    private DeviceInfoBinder deviceinfo;
    private PrinterBinder printer;
    private PinpadBinder pinpad;
    private BeeperBinder beeper;
    private LEDBinder led;
    private PBOCBinder pboc;
    private Battery battery;

    /** Charge of the terminal's battery. */
    public class Battery {
        /** Level in percent, or -1 when unknown. */
        public int getBatteryLevel() {
            // Registering a null receiver for the battery-changed broadcast registers nothing; it
            // only returns the last sticky broadcast. This needs the context set by init, so
            // calling it before init throws.
            Intent status = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (status == null) {
                return -1;
            }
            int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // The broadcast gives the level against its own scale. For example, level 150 of scale
            // 200 gives 150 * 100 / 200 = 75. A missing or negative level, or a scale of zero or
            // below, gives -1 so the division never runs on a bad scale.
            return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
        }

        @Override
        public String toString() {
            // An unknown level prints as "Battery level -1%".
            return "Battery level " + getBatteryLevel() + "%";
        }
    }

    /**
     * The lock keeps two threads that call this at the same time from creating two instances.
     */
    public static synchronized ServiceManager getInstence() {
        if (instance == null) {
            instance = new ServiceManager();
        }
        return instance;
    }

    public synchronized void init(Context context) {
        // The application context is kept when there is one, because it lives as long as the
        // process; the passed context is used only when that is null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        LogUtil.si(getClass(), "ServiceManager init");
        SDK_VERSION = PosAccessoryManager.getDefault().getVersion(3);
        GlobalTransData data = GlobalTransData.getInstance();
        data.mContext = this.context;
        data.appPackageName = this.context.getPackageName();
        // The transaction parameters are created only on the first init, so a later init keeps the
        // current transaction.
        if (data.mCurrTran == null) {
            data.mCurrTran = new CurrTranParam(this.context);
        }
        Property.getInstance().init(this.context);
        // The binders are built after the shared state and Property are set up, and each takes the
        // same stored context.
        deviceinfo = new DeviceInfoBinder(this.context);
        beeper = new BeeperBinder(this.context);
        led = new LEDBinder(this.context);
        printer = new PrinterBinder(this.context);
        pinpad = new PinpadBinder(this.context);
        pboc = new PBOCBinder(this.context);
        battery = new Battery();
    }

    public DeviceInfoBinder getDeviceinfo() {
        return deviceinfo;
    }

    public PrinterBinder getPrinter() {
        return printer;
    }

    public PinpadBinder getPinpad() {
        return pinpad;
    }

    public BeeperBinder getBeeper() {
        return beeper;
    }

    public LEDBinder getLed() {
        return led;
    }

    public PBOCBinder getPboc() {
        return pboc;
    }

    public Battery getBattery() {
        return battery;
    }
}
