package com.sunmi.peripheral.printer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the SUNMI printer library's binder: bindService connects to the device's printer
 * (one per device, getPrinter) and reports it on the main thread.
 */
public class InnerPrinterManager {
    private static final InnerPrinterManager instance = new InnerPrinterManager();
    private final SunmiPrinterService printer = new SunmiPrinterService();

    public static InnerPrinterManager getInstance() {
        return instance;
    }

    public boolean bindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
        if (context == null || callback == null) throw new InnerPrinterException("parameter must be not null!");
        // Connects at once with the in-process printer and binds no Android service, unlike the
        // library, which binds the device's printer service.
        new Handler(Looper.getMainLooper()).post(() -> callback.connected(printer));
        return true;
    }

    /** The device's printer, to read what was printed. */
    public SunmiPrinterService getPrinter() {
        return printer;
    }
}
