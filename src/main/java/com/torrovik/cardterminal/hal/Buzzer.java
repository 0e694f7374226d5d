/*
 * Implements BaseBuzzer by forwarding both beeps to BasicOptV2.buzzerOnDevice. The two beeps
 * differ only in duration.
 */
package com.torrovik.cardterminal.hal;

import android.os.RemoteException;
import android.util.Log;

import com.torrovik.utils.logger.Logger;
import com.sunmi.pay.hardware.aidlv2.system.BasicOptV2;

/**
 * Class implementing task to control and use buzzer on a device.
 */
public class Buzzer implements com.torrovik.cardterminal.hal.BaseBuzzer {
    private static final String TAG = Buzzer.class.getCanonicalName();

    /**
     * Success beep is 300 ms and error beep is 1000 ms; all other call arguments are shared.
     */
    private static final int BEEP_OK_DURATION_MS = 300;
    private static final int BEEP_ERROR_DURATION_MS = 1000;

    private BasicOptV2 basicOptV2;

    public Buzzer(BasicOptV2 basicOptV2) {
        // Stored without a check, so a null here fails with a NullPointerException on the first
        // beep. The catch blocks do not handle it.
        this.basicOptV2 = basicOptV2;
    }

    @Override
    public void beepSuccess() {
        try {
            basicOptV2.buzzerOnDevice(
                    1,
                    3000,
                    BEEP_OK_DURATION_MS,
                    0);
        } catch (RemoteException e) {
            // RemoteException is logged and swallowed, so callers never learn that a beep failed.
            Logger.instance().e(TAG, "Error beepSuccess: " + Log.getStackTraceString(e));
        }
    }

    @Override
    public void beepError() {
        try {
            basicOptV2.buzzerOnDevice(
                    1,
                    3000,
                    BEEP_ERROR_DURATION_MS,
                    0);
        } catch (RemoteException e) {
            Logger.instance().e(TAG, "Error beepError: " + Log.getStackTraceString(e));
        }
    }
}
