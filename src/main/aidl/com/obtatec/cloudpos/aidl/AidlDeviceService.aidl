package com.obtatec.cloudpos.aidl;

/**
 * Root binder of the T1 device service: hands out the binder of each device, which the caller
 * turns into its interface with the matching Stub.asInterface.
 */
interface AidlDeviceService {
    IBinder getSystemManager();
    IBinder getBuzzer();
    IBinder getLed();
    IBinder getMagCardReader();
    IBinder getICCardReader();
    IBinder getRfCardReader();
    IBinder getPrintManager();
    /** The PIN pad of the given device id (0: the built-in one). */
    IBinder getPinpadManager(int devId);
    IBinder getSerialPort(int port);
}
