/*
 * Receives install-result broadcasts for the hidden install action, records the package name and
 * result code, and passes the code to the listener given at construction. InstallStatus lists the
 * result codes the terminal knows.
 */
package com.torrovik.cardterminal.hal.p2000l;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallAppHideReceiver extends BroadcastReceiver {

    private String packageName;
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Static, so it holds the last code seen by any instance of this receiver, not just this one.
     */
    protected static int respCode;
    private OnInstallAppListener listener;
    private Context context;

    public class InstallStatus{
        public static final int PACKAGE_INSTALL_SUCCESS = 0;
        public static final int ERROR_PACKAGE_INSTALL_FAILED_PERMISSION_FAILED = -102;
        public static final int ERROR_PACKAGE_INSTALL_FAILED_VERSION_DOWNGRADE = -107;//install a same name apk, found a higher version APK has been installed in the machine
        public static final int ERROR_PACKAGE_INSTALL_FAILED = -100;//Default error code
        public static final int ERROR_PACKAGE_INSTALL_FAILED_INVALID_APK = -101;//illegal APK type
        public static final int ERROR_PACKAGE_INSTALL_FAILED_NO_SPACE = -103;//insufficient space
        public static final int ERROR_PACKAGE_INSTALL_FAILED_SIGNATURE_FAILED = -104;//signature failed
        public static final int INSTALL_NOT_STARTED = -108;//installation wasn't started yet
    }

    public InstallAppHideReceiver(Context context, OnInstallAppListener listener) {
        this.listener = listener;
        this.context = context;
    }

    public interface OnInstallAppListener{
        void onInstallAppCode(int code);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Other actions are ignored, and the listener is not called for them.
        if("android.intent.action.INSTALL_APP_HIDE".equals(action)){
            packageName = intent.getStringExtra("packageName");
            // A matching broadcast without a respCode extra is reported as -100, the default
            // failure code.
            respCode = intent.getIntExtra("respCode", -100);
            // The listener must be non-null, because it is called for every matching broadcast.
            listener.onInstallAppCode(respCode);
        }
    }
}
