/*
 * Holds one line of pinpad screen content (row, column, 64 text bytes and an attribute) and
 * serializes it via getDatas into a fixed 76-byte record, whose length getSize reports.
 */
package com.ex.utils;

public class PinpadFace
{
    public int row;
    public int col;
    public byte [] ScrBuf = new byte[64];
    public int atr;
    public int getRow() {
        return row;
    }
    public void setRow(int row) {
        this.row = row;
    }
    public int getCol() {
        return col;
    }
    public void setCol(int col) {
        this.col = col;
    }
    public byte [] getScrBuf() {
        return ScrBuf;
    }
    /**
     * Stores the caller's array itself, so later changes to it show up in getDatas.
     */
    public void setScrBuf(byte [] scrBuf) {
        ScrBuf = scrBuf;
    }
    public int getAtr() {
        return atr;
    }
    public void setAtr(int atr) {
        this.atr = atr;
    }

    /**
     * Layout: bytes 0 to 3 hold row, 4 to 7 col, 8 to 71 ScrBuf and 72 to 75 atr, each int written
     * least significant byte first; row 0x0102 gives 02 01 00 00. ScrBuf must hold at least 64
     * bytes or arraycopy throws.
     */
    public  byte[] getDatas()
    {
        byte [] buffer = new byte[76];
        buffer[0] = (byte)((row &0x000000FF) >> 0);
        buffer[1] = (byte)((row &0x0000FF00) >> 8);
        buffer[2] = (byte)((row &0x00FF0000) >> 16);
        buffer[3] = (byte)((row &0xFF000000) >> 24);
        buffer[4] = (byte)((col &0x000000FF) >> 0);
        buffer[5] = (byte)((col &0x0000FF00) >> 8);
        buffer[6] = (byte)((col &0x00FF0000) >> 16);
        buffer[7] = (byte)((col &0xFF000000) >> 24);
        System.arraycopy(ScrBuf, 0, buffer, 8,64 );
        buffer[72] = (byte)((atr &0x000000FF) >> 0);
        buffer[73] = (byte)((atr &0x0000FF00) >> 8);
        buffer[74] = (byte)((atr &0x00FF0000) >> 16);
        buffer[75] = (byte)((atr &0xFF000000) >> 24);
        return buffer;
    }

    public int getSize()
    {
        return 8+64+4;
    }
}
