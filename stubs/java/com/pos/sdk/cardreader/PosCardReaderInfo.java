/*
 * Stand-in for the P2000L device SDK's PosCardReaderInfo: the card a reader holds (type, serial number).
 */
package com.pos.sdk.cardreader;

public class PosCardReaderInfo {
    public int mCardType;
    public byte[] mSerialNum;
}
