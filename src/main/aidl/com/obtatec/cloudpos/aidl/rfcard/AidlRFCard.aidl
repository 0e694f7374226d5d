package com.obtatec.cloudpos.aidl.rfcard;

/** Contactless card reader. */
interface AidlRFCard {
    boolean open();
    boolean close();
    /** Whether a card is in the field. */
    boolean isExist();
    /** The type of the card in the field. */
    int getCardType();
    /** Activates the card as the given type; returns its answer, or null. */
    byte[] reset(int cardType);
    /** Sends a command APDU; returns the response data followed by SW1 SW2. */
    byte[] apduComm(in byte[] apdu);
}
