/*
 * Stand-in for the P2000L device SDK's PosMagCardReader: the magnetic stripe reader (the card is
 * swiped by a test through PosCardReaderManager.swipeMagCard).
 */
package com.pos.sdk.cardreader;

public class PosMagCardReader {
    private boolean open;
    private byte[][] tracks;

    public int open() {
        open = true;
        tracks = null;
        return 0;
    }

    public int close() {
        open = false;
        tracks = null;
        return 0;
    }

    /** 0 when a card was swiped since the last detection. */
    public int detect() {
        if (!open) {
            return PosChipCardReader.NOT_OPEN;
        }
        byte[][] t = PosCardReaderManager.takeMagTracks();
        if (t == null) {
            return PosChipCardReader.NO_CARD;
        }
        tracks = t;
        return PosChipCardReader.CARD_DETECTED;
    }

    /** Track index (1 to 3) of the swipe detected, or null. */
    public byte[] getTraceData(int index) {
        if (tracks == null || index < 1 || index > 3 || tracks[index - 1] == null) {
            return null;
        }
        return tracks[index - 1].clone();
    }
}
