/*
 * Implements the buzzer interface with two fixed beep patterns. Each pattern is one `BeefEx_Api`
 * call: a success mode with a short duration, or an error mode with a longer one.
 */
package com.p30;

import com.torrovik.cardterminal.hal.BaseBuzzer;
import com.ex.trans.api.LcdExApi;

public class Buzzer implements BaseBuzzer {
    private static final String TAG = "com.p30.Buzzer";
    private static final char BEEP_OK_UC_MODE = 0x01;
    private static final char BEEP_ERROR_UC_MODE = 0x00;

    /**
     * Durations are in milliseconds: 150 for success and 560 for error.
     */
    private static final short BEEP_OK_DURATION_MS = 150;
    private static final short BEEP_ERROR_DURATION_MS = 560;

    Buzzer() {
    }

    @Override
    public void beepSuccess() {
        LcdExApi.BeefEx_Api(BEEP_OK_UC_MODE, BEEP_OK_DURATION_MS);
    }

    @Override
    public void beepError() {
        LcdExApi.BeefEx_Api(BEEP_ERROR_UC_MODE, BEEP_ERROR_DURATION_MS);
    }
}
