package com.obtatec.cloudpos.aidl.iccard;

/** Contact IC card reader. */
interface AidlICCard {
    boolean open();
    boolean close();
    /** Whether a card sits in the slot. */
    boolean isExist();
    /** Powers the card up; returns its ATR, or null when there is no answer. */
    byte[] reset(int mode);
    /** Sends a command APDU; returns the response data followed by SW1 SW2. */
    byte[] apduComm(in byte[] apdu);
}
