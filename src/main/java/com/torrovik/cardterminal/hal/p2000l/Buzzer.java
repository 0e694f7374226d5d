/*
 * Turns success and error signals into beeps of different lengths on the injected beeper, logging
 * any failure instead of passing it to the caller.
 */
package com.torrovik.cardterminal.hal.p2000l;

import android.util.Log;

import com.torrovik.cardterminal.hal.BaseBuzzer;
import com.torrovik.utils.logger.Logger;
import com.tormerix.services.BeeperBinder;

public class Buzzer implements BaseBuzzer {

    private static final String TAG = Buzzer.class.getName();

    /**
     * Passed as the first beep argument: an error beep runs 560 against 150 for success.
     */
    private static final int BEEP_OK_DURATION_MS = 150;
    private static final int BEEP_ERROR_DURATION_MS = 560;
    private BeeperBinder beeper;

    public Buzzer(BeeperBinder beeper) {
        this.beeper = beeper;
    }


    public void beepError() {
        // Exceptions are caught and logged, so a beeper fault never interrupts the caller's flow.
        try {
            beeper.beep(BEEP_ERROR_DURATION_MS, 500, 1);
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
    }

    public void beepSuccess() {
        try {
            beeper.beep(BEEP_OK_DURATION_MS, 500, 1);
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
    }
}
