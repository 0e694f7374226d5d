package com.sunmi.pay.hardware.aidlv2.readcard;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Stand-in for the SUNMI pay SDK's card detection callback. */
public interface CheckCardCallbackV2 extends IInterface {
    /** info: TRACK1..3, track1ErrorCode..track3ErrorCode (0 read), cardType. */
    void findMagCard(Bundle info) throws RemoteException;

    void findICCard(String atr) throws RemoteException;

    void findRFCard(String uuid) throws RemoteException;

    void onError(int code, String message) throws RemoteException;

    /** info: cardType, atr. */
    void findICCardEx(Bundle info) throws RemoteException;

    /** info: cardType, uuid, atr. */
    void findRFCardEx(Bundle info) throws RemoteException;

    /** error: code, message. */
    void onErrorEx(Bundle error) throws RemoteException;

    abstract class Stub extends Binder implements CheckCardCallbackV2 {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
