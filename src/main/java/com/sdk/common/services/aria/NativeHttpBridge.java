/*
 * Wraps four natively implemented methods, loaded from the native5 library when the class is
 * initialized, behind public Java methods. Requests, downloads and session resets all pass through
 * one static lock, so across every instance only one of them runs at a time; setCode calls its
 * native method without that lock.
 */
package com.sdk.common.services.aria;

import android.content.Context;

public class NativeHttpBridge {

    /**
     * Static, so it serializes calls from all instances rather than per object.
     */
    private static Object lock = new Object();

    public RemoteResult executeRequest(String address, String path, String postBody, int type, Context context) {
        RemoteResult result = null;
        synchronized (lock) {
            result = c(address, path, postBody, type, context);
        }
        return result;
    }

    public boolean downloadFile(String address, String pathWithParams, String pathToSave, int type, Context context) {
        boolean result = false;
        synchronized (lock) {
            result = d(address, pathWithParams, pathToSave, type, context);
        }
        return result;
    }

    public void resetSession() {
        synchronized (lock) {
            e();
        }
    }

    public void setCode(int number, byte value) {
        g(number, value);
    }

    private native RemoteResult c(String address, String path, String postBody, int type, Context context);

    private native boolean d(String address, String pathWithParams, String pathToSave, int type, Context context);

    private native void e();

    private native void g(int number, byte value);

    static {
        System.loadLibrary("native5");
    }

}
