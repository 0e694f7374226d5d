/*
 * One instance serves one PIN request. On the first answer it unregisters itself from the stored
 * context, then maps the return code to exactly one listener call.
 */
package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.log.LogUtil;

/**
 * Receives the answer ("recvpinblock") of the system PIN pad service to a "startgetpinblock"
 * request and hands it to the caller's listener: "ret" 0 with the PIN block ("pinblock", hex)
 * confirms, RET_CANCEL cancels, any other value is an error. It unregisters itself after the
 * answer.
 */
public class PinpadBroadcastReceiver extends BroadcastReceiver {
    public static final String EXTRA_RET = "ret";
    public static final String EXTRA_PINBLOCK = "pinblock";
    public static final int RET_CANCEL = -7;

    private final OnPinInputListener listener;
    private final Context context;

    public PinpadBroadcastReceiver(OnPinInputListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // A missing "ret" reads as -1, which falls into the error branch.
        int ret = intent.getIntExtra(EXTRA_RET, -1);
        LogUtil.si(getClass(), "recvpinblock ret = " + ret);
        try {
            // Unregistering first stops later broadcasts from reaching this instance; a failure
            // here is only printed, and the listener is still called.
            context.unregisterReceiver(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (listener == null) {
            return;
        }
        if (ret == 0) {
            String pinBlock = intent.getStringExtra(EXTRA_PINBLOCK);
            // The characters of the hex text are passed as bytes, and the flag is true when ret is
            // 0 but no PIN block came with it.
            listener.onConfirm(pinBlock == null ? null : pinBlock.getBytes(), pinBlock == null);
        } else if (ret == RET_CANCEL) {
            listener.onCancel();
        } else {
            listener.onError(ret);
        }
    }
}
