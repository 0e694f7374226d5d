/*
 * Prints receipt text on the built-in printer service: print splits the text into CRLF-separated
 * lines, sends them inside a printer buffer, and leaves the buffer with a result callback. Each
 * line's leading markers choose bold, a large font, a stored image file or a base64 image.
 * printInProgress reports true from the start of print until any callback method runs, while open
 * and close do nothing.
 */
package com.torrovik.cardterminal.hal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.RemoteException;
import android.util.Log;

import com.torrovik.cardterminal.hal.exception.printer.PrintException;
import com.torrovik.cardterminal.hal.exception.printer.PrinterErrors;
import com.torrovik.cardterminal.hal.utils.BitmapUtils;
import com.torrovik.utils.logger.Logger;
import com.sunmi.peripheral.printer.InnerResultCallbcak;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CheckPrinter implements BaseCheckPrinter {
    private static final String TAG = CheckPrinter.class.getCanonicalName();

    private static final byte ESC = 0x1b;
    private static final int MAX_LINES = 128;

    /**
     * Any callback sets this flag. Only the buffer exit registers the callback, so it turns true
     * when the buffer finishes.
     */
    private AtomicBoolean printingFinished = new AtomicBoolean(false);

    /**
     * Every method sets printingFinished, so a failure or exception result also ends
     * printInProgress; the outcome itself is only logged.
     */
    private final InnerResultCallbcak innerResultCallbcak = new InnerResultCallbcak() {
        @Override
        public void onRunResult(boolean isSuccess) {
            Logger.instance().d(TAG, "isSuccess:" + isSuccess);
            printingFinished.set(true);
        }

        @Override
        public void onReturnString(String result) {
            Logger.instance().d(TAG, "result:" + result);
            printingFinished.set(true);
        }

        @Override
        public void onRaiseException(int code, String msg) {
            Logger.instance().e(TAG, "code:" + code + ",msg:" + msg);
            printingFinished.set(true);
        }

        @Override
        public void onPrintResult(int code, String msg) {
            Logger.instance().d(TAG, "code:" + code + ",msg:" + msg);
            printingFinished.set(true);
        }
    };

    private Context context;
    private SunmiPrinterService sunmiPrinterService;

    public CheckPrinter(Context context, SunmiPrinterService sunmiPrinterService) {
        this.context = context;
        this.sunmiPrinterService = sunmiPrinterService;
    }

    @Override
    public void open() {

    }

    @Override
    public void close() {

    }

    @Override
    public void print(Context context, String text) throws PrintException {
        // Cleared before the buffer is entered so printInProgress stays true until this print's
        // callback arrives.
        printingFinished.set(false);

        try {
            sunmiPrinterService.enterPrinterBuffer(true);

            // The limit -1 keeps trailing empty strings, but printStrings skips empty lines, so
            // blank lines print nothing.
            printStrings(Arrays.asList(text.split("\r\n", -1)));

            // The callback is attached once here rather than per line, so one completion covers
            // the whole buffered text.
            sunmiPrinterService.exitPrinterBufferWithCallback(true, innerResultCallbcak);
        } catch (RemoteException e) {
            Logger.instance().e(TAG, "Error print: " + android.util.Log.getStackTraceString(e));

            // Any service failure is reported as a broken printer.
            throw new PrintException(PrinterErrors.ERROR_PRINTER_IS_BROKEN);
        }
    }

    @Override
    public boolean printInProgress() {
        return !printingFinished.get();
    }

    @Override
    public boolean isPaperMissing() {
        try {
            sunmiPrinterService.getPrinterPaper();
        } catch (RemoteException e) {
            Logger.instance().e(TAG, "Error isPaperMissing: " + android.util.Log.getStackTraceString(e));
        }

        return false;
    }

    // Line prefixes: '!' and '&' turn bold on, '#' enlarges the font,
    // '~' prints an image file from conffiles, '$' prints a base64 image.
    private void printStrings(List<String> strings) throws RemoteException {
        for(String line:strings) {
            if (line == null || line.isEmpty()) {
                continue;
            }

            // Bold is reset at the start of every line so a bold marker never carries over to the
            // next line.
            sunmiPrinterService.sendRAWData(boldOff(), null);

            if (line.charAt(0) == '!') {
                line = line.substring(1);
                sunmiPrinterService.sendRAWData(boldOn(), null);
            }

            // 23 is the normal size passed to printTextWithFont; a '#' marker raises it to 40.
            int txt_size = 23;

            // Prefix order matters: '!' is read first, then '#', then '&'. So "!#x" works but
            // "#!x" prints "!x" large.
            if (line.startsWith("#")) {
                txt_size = 40;
                line = line.substring(1);
            }

            if (line.startsWith("&")) {
                line = line.substring(1);
                sunmiPrinterService.sendRAWData(boldOn(), null);
            }

            // Image lines skip the text step; any further '~' in the name is removed, so
            // "~logo.bmp~" reads conffiles/logo.bmp under the app files directory, and a missing
            // file prints nothing.
            if (line.startsWith("~")) {
                String file_name = line.substring(1);
                file_name = file_name.replace("~", "").trim();
                String dirPath = context.getFilesDir().getAbsolutePath()+"/conffiles";
                String full_path = dirPath + "/" + file_name;

                File file = new File(full_path);

                if (file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(full_path);
                    sunmiPrinterService.printBitmap(bitmap, null);
                }

                continue;
            }

            // Every '$' is stripped and the text trimmed before decoding; if BitmapUtils returns
            // null, nothing is printed for this line.
            if (line.startsWith("$")) {
                line = line.substring(1);
                line = line.replace("$", "").trim();

                Bitmap convertedBitmap = BitmapUtils.initFromBase64(line);

                if (convertedBitmap != null) {
                    sunmiPrinterService.printBitmap(convertedBitmap, null);
                }

                continue;
            }

            // A newline is appended so each entry ends its own printed line.
            sunmiPrinterService.printTextWithFont(line+"\n", "", txt_size, null);
        }
    }

    private static byte[] boldOn() {
        return new byte[]{ESC, 69, 15};
    }

    /**
     * Differs from boldOn only in its last byte, 0.
     */
    private static byte[] boldOff() {
        return new byte[]{ESC, 69, 0};
    }

    private enum State {
        NORMAL, BOLD, IMAGE
    };
}
