/*
 * Part of the stand-in for the P2000L device SDK's card readers: what the contact and contactless
 * readers share (open, detect, APDU exchange with the card they hold).
 */
package com.pos.sdk.cardreader;

import com.pos.sdk.utils.PosByteArray;

import java.util.Arrays;

public abstract class PosChipCardReader {
    /** detect(): a card is there. */
    public static final int CARD_DETECTED = 0;
    public static final int NO_CARD = -1;
    public static final int NOT_OPEN = -2;

    private boolean open;
    private PosCardReaderManager.Card powered;

    abstract PosCardReaderManager.Card card();

    public int open() {
        open = true;
        return 0;
    }

    public int close() {
        open = false;
        powered = null;
        return 0;
    }

    public int detect() {
        if (!open) {
            return NOT_OPEN;
        }
        powered = card();
        return powered != null ? CARD_DETECTED : NO_CARD;
    }

    /** Powers the card; returns the length of its answer to reset (negative: no card). */
    public int reset() {
        PosCardReaderManager.Card c = card();
        if (!open || c == null) {
            return NO_CARD;
        }
        powered = c;
        return c.atr().length;
    }

    /** Sends apdu to the card: its data into rep, SW1 SW2 into sw. */
    public int transmitApdu(byte[] apdu, PosByteArray rep, PosByteArray sw) {
        PosCardReaderManager.Card c = card();
        if (!open || c == null || c != powered) {
            return NO_CARD;
        }
        byte[] r = c.transmit(apdu);
        if (r == null || r.length < 2) {
            return -3;
        }
        rep.set(Arrays.copyOf(r, r.length - 2));
        sw.set(Arrays.copyOfRange(r, r.length - 2, r.length));
        return 0;
    }

    PosCardReaderManager.Card powered() {
        return powered;
    }
}
