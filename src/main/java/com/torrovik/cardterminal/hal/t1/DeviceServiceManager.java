/*
 * Keeps one process-wide connection to the terminal's device service and hands out typed handles
 * to its devices. bindDeviceService only starts an asynchronous bind. The ServiceConnection later
 * stores the service and sets bind, and a disconnect clears both. Each getter asks the stored
 * service for a device binder through binder(), which turns a missing service or a RemoteException
 * into null, and wraps the result with that device's Stub.asInterface. Asking before isBind() is
 * true therefore gives null.
 */
package com.torrovik.cardterminal.hal.t1;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.torrovik.utils.logger.Logger;
import com.obtatec.cloudpos.aidl.AidlDeviceService;
import com.obtatec.cloudpos.aidl.buzzer.AidlBuzzer;
import com.obtatec.cloudpos.aidl.iccard.AidlICCard;
import com.obtatec.cloudpos.aidl.led.AidlLed;
import com.obtatec.cloudpos.aidl.magcard.AidlMagCard;
import com.obtatec.cloudpos.aidl.pinpad.AidlPinpad;
import com.obtatec.cloudpos.aidl.printer.AidlPrinter;
import com.obtatec.cloudpos.aidl.rfcard.AidlRFCard;
import com.obtatec.cloudpos.aidl.serialport.AidlSerialport;
import com.obtatec.cloudpos.aidl.system.AidlSystem;

/**
 * Binds the T1 device service and hands out its devices. isBind() turns true once the service is
 * connected (the connection is delivered on the main thread); the getters return null before
 * that, or when the service fails.
 */
public class DeviceServiceManager {
    private static final String TAG = DeviceServiceManager.class.getSimpleName();

    /** The action and package the device service of the terminal answers to. */
    public static final String SERVICE_ACTION = "com.obtatec.cloudpos.aidl.DEVICE_SERVICE";
    public static final String SERVICE_PACKAGE = "com.obtatec.cloudpos.service";

    /**
     * Lock used only for the lazy creation in getInstance.
     */
    private static final Object mutex = new Object();
    /**
     * Being volatile lets getInstance read it without the lock; the lock is taken only while it is
     * still null.
     */
    private static volatile DeviceServiceManager instance;

    /**
     * Written by the connection callbacks and read by binder(); volatile so other threads see the
     * latest value.
     */
    private volatile AidlDeviceService deviceService;
    private volatile boolean bind;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            deviceService = AidlDeviceService.Stub.asInterface(service);
            // asInterface gives null for a null binder, and bind then stays false.
            bind = deviceService != null;
            Logger.instance().i(TAG, "Device service connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android keeps the binding and may reconnect later; until onServiceConnected runs
            // again, every getter returns null.
            bind = false;
            deviceService = null;
            Logger.instance().i(TAG, "Device service disconnected");
        }
    };

    private DeviceServiceManager() {
    }

    public static DeviceServiceManager getInstance() {
        DeviceServiceManager result = instance;
        if (result == null) {
            synchronized (mutex) {
                // The field is read again under the lock, so two threads racing here create only
                // one instance.
                result = instance;
                if (result == null) {
                    result = new DeviceServiceManager();
                    instance = result;
                }
            }
        }
        return result;
    }

    /**
     * @return false when the device service cannot be bound.
     */
    public boolean bindDeviceService(Context context) {
        Intent intent = new Intent(SERVICE_ACTION);
        // Setting a package makes the action intent explicit, which bindService requires on
        // current Android.
        intent.setPackage(SERVICE_PACKAGE);
        try {
            // true only means the bind has started; the service arrives later in
            // onServiceConnected.
            return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Logger.instance().e(TAG, "Device service bind refused: " + e);
            return false;
        }
    }

    public boolean isBind() {
        return bind;
    }

    public AidlSystem getSystemManager() {
        return AidlSystem.Stub.asInterface(binder(s -> s.getSystemManager()));
    }

    public AidlBuzzer getBuzzer() {
        return AidlBuzzer.Stub.asInterface(binder(s -> s.getBuzzer()));
    }

    public AidlLed getLed() {
        return AidlLed.Stub.asInterface(binder(s -> s.getLed()));
    }

    public AidlMagCard getMagCardReader() {
        return AidlMagCard.Stub.asInterface(binder(s -> s.getMagCardReader()));
    }

    public AidlICCard getICCardReader() {
        return AidlICCard.Stub.asInterface(binder(s -> s.getICCardReader()));
    }

    public AidlRFCard getRfCardReader() {
        return AidlRFCard.Stub.asInterface(binder(s -> s.getRfCardReader()));
    }

    public AidlPrinter getPrintManager() {
        return AidlPrinter.Stub.asInterface(binder(s -> s.getPrintManager()));
    }

    /**
     * @param devId 0 for the built-in PIN pad
     */
    public AidlPinpad getPinpadManager(int devId) {
        return AidlPinpad.Stub.asInterface(binder(s -> s.getPinpadManager(devId)));
    }

    public AidlSerialport getSerialPort(int port) {
        return AidlSerialport.Stub.asInterface(binder(s -> s.getSerialPort(port)));
    }

    private interface BinderGetter {
        IBinder get(AidlDeviceService service) throws RemoteException;
    }

    /**
     * The device's binder, or null when the service is not bound or fails.
     */
    private IBinder binder(BinderGetter getter) {
        // Read into a local once, so a disconnect between the null check and the call cannot null
        // it underneath.
        AidlDeviceService service = deviceService;
        if (service == null) {
            return null;
        }
        try {
            return getter.get(service);
        } catch (RemoteException e) {
            Logger.instance().e(TAG, "Device service failed: " + e);
            return null;
        }
    }
}
