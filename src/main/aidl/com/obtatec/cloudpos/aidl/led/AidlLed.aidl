package com.obtatec.cloudpos.aidl.led;

interface AidlLed {
    /** Switches LED number led (1-4) on or off. */
    void setLed(int led, boolean on);
}
