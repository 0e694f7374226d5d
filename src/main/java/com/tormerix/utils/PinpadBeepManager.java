/*
 * Plays the PIN pad key click. InitRadio decides the source, a sound file when one is present, and
 * beep plays the file or falls back to the device beeper.
 */
package com.tormerix.utils;

import android.media.AudioAttributes;
import android.media.SoundPool;

import com.tormerix.define.Property;
import com.pos.sdk.accessory.PosAccessoryManager;

import java.io.File;

/**
 * The key click of the PIN pad: the sound set by the app (/sdcard/pinpadService/raw/beep.wav)
 * when there is one, else a short tone of the device beeper.
 */
public class PinpadBeepManager {
    public static final String BEEP_FILE = "/sdcard/pinpadService/raw/beep.wav";
    private static PinpadBeepManager instance;

    private SoundPool soundPool;
    private int soundId = 0;

    public static synchronized PinpadBeepManager getInstance() {
        if (instance == null) {
            instance = new PinpadBeepManager();
        }
        return instance;
    }

    /** Loads the click sound when the app has set one. */
    public synchronized void InitRadio() {
        File file = new File(BEEP_FILE);
        // When the file is gone, soundId is reset so that beep falls back to the beeper, even if
        // an earlier sound was loaded.
        if (!file.exists()) {
            soundId = 0;
            return;
        }
        if (soundPool == null) {
            // One stream, so only one click plays at a time.
            soundPool = new SoundPool.Builder().setMaxStreams(1)
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build())
                    .build();
        }
        // SoundPool loads the sound asynchronously, so a beep right after InitRadio can find it
        // not yet ready. The pool is created once and then reused on later calls.
        soundId = soundPool.load(file.getPath(), 1);
    }

    public synchronized void beep() {
        if (soundPool != null && soundId != 0) {
            soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
        } else {
            // This uses the device beeper with the frequency and duration from Property.
            PosAccessoryManager.getDefault().setBeep(true, Property.BeepFreq, Property.BeepTime);
        }
    }
}
