/*
 * Turns a receipt text into a print job on the printer binder and tracks the job through three
 * volatile flags. print() clears the binder's cache, converts every CRLF-separated line with
 * toPrintLine, queues the results with addPrintLine and then starts the job with beginPrint. The
 * listener's callbacks clear printInProgress and set isPaperMissing from the error code. open()
 * and close() only toggle isStop, which print() checks first, so a closed printer ignores requests
 * without throwing.
 */
package com.torrovik.cardterminal.hal.p2000l;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torrovik.cardterminal.hal.BaseCheckPrinter;
import com.torrovik.cardterminal.hal.exception.printer.PrintException;
import com.torrovik.cardterminal.hal.exception.printer.PrinterErrors;
import com.torrovik.cardterminal.hal.utils.BitmapUtils;
import com.torrovik.utils.logger.Logger;
import com.tormerix.aidl.OnPrinterListener;
import com.tormerix.models.BitmapPrintLine;
import com.tormerix.models.PrintLine;
import com.tormerix.models.TextPrintLine;
import com.tormerix.services.PrinterBinder;

import java.io.File;

/**
 * Receipt printer on the device's PrinterBinder. The text is split on CRLF and each line is
 * added to the printer as a centred text line or an image, then the job is started.
 * Line prefixes: '!' bold size 28, '#' bold size 48, '&' bold at the normal size, '~' an image
 * file from "conffiles", '$' a base64 image.
 */
public class CheckPrinter implements BaseCheckPrinter {

    private final String TAG = this.getClass().getCanonicalName();

    /**
     * Point size for plain lines and for '&' lines, which add only bold.
     */
    private static final int NORMAL_FONT_SIZE = 18;
    /**
     * Width that padded() fills short lines up to with spaces; longer lines are left as they are.
     */
    private static final int LINE_WIDTH = 32;

    private final PrinterBinder printer;

    /**
     * Set by close(). While set, print() does nothing.
     */
    private volatile boolean isStop = false;
    /**
     * Set at the start of print() and cleared only by the job's onFinish or onError or by a
     * failure while queueing; callers poll it through printInProgress().
     */
    private volatile boolean printInProgress = false;
    /**
     * Holds the last job's outcome: true after an error with the no-paper code, false after a
     * finish or any other error. It also picks the error code thrown by print().
     */
    private volatile boolean isPaperMissing = false;

    public CheckPrinter(PrinterBinder printer) {
        this.printer = printer;
    }

    @Override
    public void print(Context context, String text) throws PrintException {
        if (isStop) {
            return;
        }
        try {
            printInProgress = true;
            // Drops lines left over from an earlier job so they are not printed again with this
            // one.
            printer.cleanCache();
            // The limit -1 keeps trailing empty strings, so "A\r\n\r\n" gives three lines (A,
            // empty, empty), and each blank line prints as a padded line of spaces.
            for (String line : text.split("\r\n", -1)) {
                PrintLine printLine = toPrintLine(context, line);
                // Unreadable images come back as null and are skipped; the rest of the receipt
                // still prints.
                if (printLine != null) {
                    printer.addPrintLine(printLine);
                }
            }
            Logger.instance().i(TAG, "print = " + text);
            // beginPrint returns before the job ends, and completion is reported only through this
            // listener, so printInProgress stays true until a callback arrives.
            printer.beginPrint(new OnPrinterListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFinish() {
                    isPaperMissing = false;
                    printInProgress = false;
                }

                @Override
                public void onError(int errorCode, String detail) {
                    isPaperMissing = errorCode == PrinterBinder.PRINTER_ERROR_NO_PAPER;
                    printInProgress = false;
                }
            });
        } catch (Exception e) {
            printInProgress = false;
            // Only failures while queueing or starting reach this point, not later job errors.
            // They map to paper-out if the previous job ended without paper, and otherwise to the
            // overheat code.
            throw new PrintException(isPaperMissing ? PrinterErrors.ERROR_PRN_PAPEROUT : PrinterErrors.ERROR_PRN_OVERHEAT);
        }
    }

    /**
     * The print line for one receipt line; null for an image that cannot be read.
     */
    private PrintLine toPrintLine(Context context, String line) {
        int fontSize = NORMAL_FONT_SIZE;
        boolean bold = false;
        // An empty line skips the prefix checks and becomes a normal, unbolded line of 32 spaces.
        if (!line.isEmpty()) {
            if (line.charAt(0) == '!') {
                bold = true;
                fontSize = 28;
                line = line.substring(1);
            } else if (line.charAt(0) == '#') {
                bold = true;
                fontSize = 48;
                line = line.substring(1);
            } else if (line.charAt(0) == '&') {
                bold = true;
                line = line.substring(1);
            } else if (line.charAt(0) == '~') {
                // Every '~' in the name is removed and the spaces are trimmed, so "~logo.png~" and
                // "~ logo.png" both load conffiles/logo.png from the app's files directory.
                String imagePath = line.substring(1).replace("~", "").trim();
                File file = new File(new File(context.getFilesDir(), "conffiles"), imagePath);
                // A missing file and one that BitmapFactory cannot decode both yield null.
                Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
                return bitmap == null ? null : new BitmapPrintLine(bitmap, PrintLine.CENTER);
            } else if (line.charAt(0) == '$') {
                // The same clean-up applies for '$': every '$' is stripped before the base64 text
                // is decoded.
                Bitmap bitmap = BitmapUtils.initFromBase64(line.substring(1).replace("$", "").trim());
                return bitmap == null ? null : new BitmapPrintLine(bitmap, PrintLine.CENTER);
            }
        }
        // Only the first character is read as a prefix, so "!#x" prints "#x" bold at size 28.
        TextPrintLine textLine = new TextPrintLine(padded(line), PrintLine.CENTER);
        textLine.setSize(fontSize);
        textLine.setBold(bold);
        return textLine;
    }

    /**
     * Pads with spaces to 32 characters, like the other models' receipts.
     */
    private static String padded(String line) {
        StringBuilder builder = new StringBuilder(line);
        while (builder.length() < LINE_WIDTH) {
            builder.append(' ');
        }
        return builder.toString();
    }

    @Override
    public boolean printInProgress() {
        return printInProgress;
    }

    @Override
    public boolean isPaperMissing() {
        return isPaperMissing;
    }

    @Override
    public void open() {
        isStop = false;
    }

    @Override
    public void close() {
        isStop = true;
    }
}
