/*
 * Stand-in for the P2000L device SDK's PosPiccCardReader: the contactless antenna (the card is
 * held on it by a test through PosCardReaderManager.tapPiccCard).
 */
package com.pos.sdk.cardreader;

public class PosPiccCardReader extends PosChipCardReader {
    @Override
    PosCardReaderManager.Card card() {
        return PosCardReaderManager.piccCard();
    }

    /** Polls with the given card types ("1": ISO 14443 A/B). */
    public int detect(String types) {
        return detect();
    }

    /** Ends the contactless session once the card is taken away. */
    public int removeCard() {
        return card() == null ? 0 : -1;
    }
}
