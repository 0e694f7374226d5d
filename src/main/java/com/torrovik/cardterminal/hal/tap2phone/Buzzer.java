/*
 * Plays audible feedback through Android's ToneGenerator on the alarm stream at maximum volume: a
 * short tone for success and a longer one for errors.
 */
package com.torrovik.cardterminal.hal.tap2phone;

import android.media.AudioManager;
import android.media.ToneGenerator;

import com.torrovik.cardterminal.hal.BaseBuzzer;

public class Buzzer implements BaseBuzzer {

    private final static int BEEP_OK_DURATION_MS = 150;
    private final static int BEEP_ERROR_DURATION_MS = 560;

    @Override
    public void beepError() {
        // A new generator is built on every call. startTone returns straight away, so the 560 ms
        // tone keeps playing after the method returns.
        ToneGenerator beep = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        beep.startTone(26, BEEP_ERROR_DURATION_MS);
    }

    @Override
    public void beepSuccess() {
        ToneGenerator beep = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        beep.startTone(93, BEEP_OK_DURATION_MS);
    }
}
