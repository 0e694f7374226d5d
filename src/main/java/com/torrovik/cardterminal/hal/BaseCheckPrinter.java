package com.torrovik.cardterminal.hal;

import android.content.Context;

import com.torrovik.cardterminal.hal.exception.printer.PrintException;

/**
 * Interface for a simple embedded printer for printing scrolls which are used in cafe,
 * shops ect. In contrast, normal printing is done using "save-to-file/share" or "print dialog"
 * system UI controls.
 */
public interface BaseCheckPrinter {
    /**
     * Open a printer for working
     */
    void open();

    /**
     * Close an opened printer
     */
    void close();

    /**
     * Test whether paper is missing in a printer
     * @return
     */
    boolean isPaperMissing();

    /**
     * Print html. Method would not block the process. Calling of the method close() would be prohibited
     * until the printing has been finished.
     * @param content - html content to print
     * @throws PrintException errors occurred for some reasons(paper is missing, non-printable symbols(e.g Russian ones in the check like
     * printers)
     */
    public void print(Context context, String content) throws PrintException;

    /**
     * Test whether printing is in progress
     * @return
     */
    boolean printInProgress();
}
