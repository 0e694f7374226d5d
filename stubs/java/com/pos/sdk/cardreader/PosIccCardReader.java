/*
 * Stand-in for the P2000L device SDK's PosIccCardReader: the contact chip card slot (the card is
 * inserted by a test through PosCardReaderManager.insertIccCard).
 */
package com.pos.sdk.cardreader;

public class PosIccCardReader extends PosChipCardReader {
    @Override
    PosCardReaderManager.Card card() {
        return PosCardReaderManager.iccCard();
    }
}
