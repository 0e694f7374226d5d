package com.sunmi.peripheral.printer;

import android.graphics.Bitmap;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SUNMI inner printer service. What is printed is kept as receipts: each is a
 * list of items, a text line (with its size and the ESC E bold state of the raw data sent before
 * it) or a bitmap. Between enterPrinterBuffer and exitPrinterBufferWithCallback the items gather in
 * one receipt, which is printed (or dropped) on exit; outside a buffer each item is its own
 * receipt. Without paper nothing prints and the callback hears of it.
 */
public class SunmiPrinterService {
    public static final int PAPER_58MM = 1;
    public static final int ERR_NO_PAPER = 3;

    /** One printed item. */
    public static final class Item {
        public final String text;
        public final float size;
        public final boolean bold;
        public final Bitmap bitmap;

        Item(String text, float size, boolean bold, Bitmap bitmap) {
            this.text = text;
            this.size = size;
            this.bold = bold;
            this.bitmap = bitmap;
        }
    }

    private final List<List<Item>> receipts = new ArrayList<>();
    private List<Item> buffer;
    private boolean bold;
    private boolean paper = true;

    public synchronized void enterPrinterBuffer(boolean clean) throws RemoteException {
        if (buffer == null || clean) buffer = new ArrayList<>();
    }

    public void exitPrinterBufferWithCallback(boolean commit, InnerResultCallbcak callback) throws RemoteException {
        boolean printed;
        synchronized (this) {
            List<Item> items = buffer;
            buffer = null;
            printed = !commit || items == null || print(items);
        }
        report(callback, printed);
    }

    public int getPrinterPaper() throws RemoteException {
        // Always 58 mm in this stub, whatever the paper; the SUNMI service reports the width of
        // the paper the device has.
        return PAPER_58MM;
    }

    /** Raw ESC/POS bytes; ESC E n switches bold on (n != 0) or off. */
    public void sendRAWData(byte[] data, InnerResultCallbcak callback) throws RemoteException {
        synchronized (this) {
            // The bytes only set the bold state here and print nothing. Any nonzero n turns bold
            // on, while ESC/POS reads only the lowest bit of n, so ESC E 2 means bold off on a
            // printer but bold on in this stub.
            for (int i = 0; i + 2 < data.length; i++) {
                if (data[i] == 0x1b && data[i + 1] == 'E') bold = data[i + 2] != 0;
            }
        }
        report(callback, true);
    }

    public void printBitmap(Bitmap bitmap, InnerResultCallbcak callback) throws RemoteException {
        report(callback, add(new Item(null, 0, false, bitmap)));
    }

    public void printTextWithFont(String text, String typeface, float fontSize, InnerResultCallbcak callback) throws RemoteException {
        boolean printed;
        synchronized (this) {
            printed = add(new Item(text, fontSize, bold, null));
        }
        report(callback, printed);
    }

    public synchronized void setPaper(boolean paper) {
        this.paper = paper;
    }

    /** The receipts printed so far, oldest first. */
    public synchronized List<List<Item>> getReceipts() {
        return new ArrayList<>(receipts);
    }

    private synchronized boolean add(Item item) {
        if (buffer != null) {
            buffer.add(item);
            return true;
        }
        List<Item> single = new ArrayList<>();
        single.add(item);
        return print(single);
    }

    private boolean print(List<Item> items) {
        if (!paper) return false;
        receipts.add(items);
        return true;
    }

    /** Inside a buffer the outcome comes with the buffer's exit, so single calls report nothing. */
    private void report(InnerResultCallbcak callback, boolean printed) throws RemoteException {
        boolean buffered;
        synchronized (this) {
            buffered = buffer != null;
        }
        if (callback == null || buffered) return;
        if (printed) {
            callback.onRunResult(true);
        } else {
            callback.onRaiseException(ERR_NO_PAPER, "out of paper");
        }
    }
}
