package com.obtatec.cloudpos.aidl.buzzer;

interface AidlBuzzer {
    /** Sounds the buzzer: mode is the tone pattern, timeMs the length in milliseconds. */
    void beep(int mode, int timeMs);
}
