package com.sunmi.peripheral.printer;

/** Stand-in for the SUNMI printer library's connection callback. */
public abstract class InnerPrinterCallback {
    protected abstract void onConnected(SunmiPrinterService service);

    protected abstract void onDisconnected();

    void connected(SunmiPrinterService service) {
        onConnected(service);
    }

    void disconnected() {
        onDisconnected();
    }
}
