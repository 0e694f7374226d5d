/*
 * Stand-in for the P2000L device SDK's PosPrinterInfo: what PosPrinter.getPrinterInfo tells of a printer.
 */
package com.pos.sdk.printer;

public class PosPrinterInfo {
    public int mType;
    public String mName;
    public String mAddress;
    public int mPixelX;
    public int mHavePaper;

    public PosPrinterInfo() {
    }
}
