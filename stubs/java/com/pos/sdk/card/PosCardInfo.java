/*
 * Stand-in for the P2000L device SDK's PosCardInfo: the card a reader holds (type, serial number).
 */
package com.pos.sdk.card;

public class PosCardInfo {
    public int mCardType;
    public byte[] mSerialNum;

    public PosCardInfo() {
    }
}
