/*
 * No-op customer display: every display and clear call does nothing, and both the line count and
 * the line width are reported as 0, so callers that size their text by these values have nothing
 * to draw.
 */
package com.torrovik.cardterminal.hal;

public class CustomerScreenEmpty implements BaseCustomerScreen {
    @Override
    public byte getNumberOfLines() {
        return 0;
    }

    @Override
    public byte getLineWidth() {
        return 0;
    }

    @Override
    public void displayTextCP1251(String cp1251Str) {

    }

    @Override
    public void displayTextAtLine(String line, int lineNumber) {

    }

    @Override
    public void displayBitmap(CustomerScreenMsg msg, boolean isRus, int amount) {

    }

    @Override
    public void clear() {

    }

    @Override
    public void displayEnterPin() {

    }

    @Override
    public void displayEnterCard(String cardNumber) {

    }

    @Override
    public void displaySuccess() {

    }

    @Override
    public void displayDecline() {

    }

    @Override
    public void clearCustomerScreen() {

    }

    @Override
    public void displayWelcomeStr() {

    }

    @Override
    public void displayWait() {

    }
}
