/*
 * Stand-in for the P2000L device SDK's PosCardManager: the card found by the last detection, for
 * its serial number and APDUs (the contactless card when one is held on the antenna, else the
 * contact card).
 */
package com.pos.sdk.card;

import com.pos.sdk.cardreader.PosCardReaderManager;
import com.pos.sdk.utils.PosByteArray;

public class PosCardManager {
    /** getCardInfo type of the contactless reader. */
    public static final int READER_PICC = 2;

    private static final PosCardManager instance = new PosCardManager();

    public static PosCardManager getDefault() {
        return instance;
    }

    public int getCardInfo(int reader, PosCardInfo info) {
        PosCardReaderManager m = PosCardReaderManager.getDefault(null);
        if (reader != READER_PICC || m.getPiccCardReader().detect() != 0) {
            return -1;
        }
        info.mCardType = reader;
        info.mSerialNum = m.getMifareCardReader().detect() == 0 && m.getMifareCardReader().getCardReaderInfo() != null
                ? m.getMifareCardReader().getCardReaderInfo().mSerialNum : null;
        return 0;
    }

    public int transmitApduToCard(byte[] apdu, int len, PosByteArray rep, PosByteArray sw) {
        byte[] cmd = java.util.Arrays.copyOf(apdu, len);
        PosCardReaderManager m = PosCardReaderManager.getDefault(null);
        if (m.getPiccCardReader().detect() == 0) {
            return m.getPiccCardReader().transmitApdu(cmd, rep, sw);
        }
        m.getIccCardReader().open();
        if (m.getIccCardReader().reset() < 0) {
            return -1;
        }
        return m.getIccCardReader().transmitApdu(cmd, rep, sw);
    }

    /** Ends the session with the card. */
    public int close() {
        PosCardReaderManager m = PosCardReaderManager.getDefault(null);
        m.getPiccCardReader().close();
        m.getIccCardReader().close();
        return 0;
    }
}
