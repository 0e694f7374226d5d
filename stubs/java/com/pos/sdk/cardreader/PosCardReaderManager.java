/*
 * Stand-in for the P2000L device SDK's PosCardReaderManager: the terminal's card readers
 * (magnetic stripe, contact IC, contactless IC, Mifare). The cards are given by a test or a run:
 * a card is inserted in the contact slot or held on the contactless antenna (any Card answering
 * APDUs, e.g. EmvCard), or swiped (its three tracks).
 */
package com.pos.sdk.cardreader;

import android.content.Context;

public class PosCardReaderManager {

    /** A chip card: its answer to reset and its answers to APDUs (data followed by SW1 SW2). */
    public interface Card {
        byte[] atr();

        byte[] transmit(byte[] apdu);

        /** The card's serial number (UID of a contactless card). */
        byte[] serialNumber();
    }

    private static final PosCardReaderManager instance = new PosCardReaderManager();

    private final PosMagCardReader magReader = new PosMagCardReader();
    private final PosIccCardReader iccReader = new PosIccCardReader();
    private final PosPiccCardReader piccReader = new PosPiccCardReader();
    private final PosMifareCardReader mifareReader = new PosMifareCardReader();

    public static PosCardReaderManager getDefault(Context context) {
        return instance;
    }

    public PosMagCardReader getMagCardReader() {
        return magReader;
    }

    public PosIccCardReader getIccCardReader() {
        return iccReader;
    }

    public PosPiccCardReader getPiccCardReader() {
        return piccReader;
    }

    public PosMifareCardReader getMifareCardReader() {
        return mifareReader;
    }

    // ------------------------------------------------------------ cards given by a test or a run

    private static volatile Card iccCard;
    private static volatile Card piccCard;
    private static volatile byte[][] magTracks;

    /** A card goes into the contact slot (null: taken out). */
    public static void insertIccCard(Card card) {
        iccCard = card;
    }

    /** A card is held on the contactless antenna (null: taken away). */
    public static void tapPiccCard(Card card) {
        piccCard = card;
    }

    /** A card is swiped: its tracks 1 to 3 (ASCII, null when absent). */
    public static void swipeMagCard(String track1, String track2, String track3) {
        magTracks = new byte[][]{track1 == null ? null : track1.getBytes(),
                track2 == null ? null : track2.getBytes(), track3 == null ? null : track3.getBytes()};
    }

    static Card iccCard() {
        return iccCard;
    }

    static Card piccCard() {
        return piccCard;
    }

    /** The tracks of the last swipe, taken once. */
    static synchronized byte[][] takeMagTracks() {
        byte[][] t = magTracks;
        magTracks = null;
        return t;
    }
}
