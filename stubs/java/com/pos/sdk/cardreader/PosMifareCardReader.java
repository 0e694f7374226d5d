/*
 * Stand-in for the P2000L device SDK's PosMifareCardReader: Mifare (M1) cards on the contactless
 * antenna, told apart by answering no APDU.
 */
package com.pos.sdk.cardreader;

public class PosMifareCardReader extends PosChipCardReader {
    public static final int CARD_TYPE_M1 = 2;

    @Override
    PosCardReaderManager.Card card() {
        PosCardReaderManager.Card c = PosCardReaderManager.piccCard();
        return c != null && c.atr().length == 0 ? c : null;
    }

    public PosCardReaderInfo getCardReaderInfo() {
        PosCardReaderManager.Card c = powered();
        if (c == null) {
            return null;
        }
        PosCardReaderInfo info = new PosCardReaderInfo();
        info.mCardType = CARD_TYPE_M1;
        info.mSerialNum = c.serialNumber();
        return info;
    }
}
