package com.sunmi.peripheral.printer;

import android.os.RemoteException;

/** Stand-in for the SUNMI printer library's result callback (the library's own spelling). */
public abstract class InnerResultCallbcak {
    public abstract void onRunResult(boolean isSuccess) throws RemoteException;

    public abstract void onReturnString(String result) throws RemoteException;

    public abstract void onRaiseException(int code, String msg) throws RemoteException;

    public abstract void onPrintResult(int code, String msg) throws RemoteException;
}
