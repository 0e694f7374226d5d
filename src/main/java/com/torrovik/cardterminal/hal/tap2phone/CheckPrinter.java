/*
 * Implements the printer interface with no output at all: print ignores the image, printInProgress
 * and isPaperMissing always return false, and open and close do nothing. Callers therefore never
 * wait on printing and never fail at it.
 */
package com.torrovik.cardterminal.hal.tap2phone;

import android.content.Context;

import com.torrovik.cardterminal.hal.BaseCheckPrinter;
import com.torrovik.cardterminal.hal.exception.printer.PrintException;

public class CheckPrinter implements BaseCheckPrinter {


    @Override
    public void print(Context context, String graphicModeBase64Img) throws PrintException {

    }

    @Override
    public boolean printInProgress() {
        return false;
    }

    @Override
    public boolean isPaperMissing() {
        return false;
    }

    @Override
    public void open() {
        return;
    }

    @Override
    public void close() {
        return;
    }
}
