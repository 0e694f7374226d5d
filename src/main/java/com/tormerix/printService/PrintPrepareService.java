/*
 * Buffers texts and pictures under the object lock. doWork takes a snapshot and clears the list
 * inside the lock, then renders outside it, so items added during rendering wait for the next run.
 */
package com.tormerix.printService;

import android.graphics.Bitmap;

import com.tormerix.print.DataCollecter;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the texts and pictures of a print job with their parameters; doWork turns them
 * into printer rows (DataCollecter) and fills PrintStack, ending it with the end mark.
 */
public class PrintPrepareService {
    private final List<Object[]> items = new ArrayList<>();

    public synchronized void addText(String text, PrintParams params) {
        items.add(new Object[]{text, params});
    }

    public synchronized void addBitmap(Bitmap bitmap, PrintParams params) {
        items.add(new Object[]{bitmap, params});
    }

    public synchronized void clean() {
        items.clear();
    }

    public void doWork() {
        List<Object[]> job;
        synchronized (this) {
            job = new ArrayList<>(items);
            items.clear();
        }
        PrintStack stack = PrintStack.getInstance();
        for (Object[] item : job) {
            PrintParams params = (PrintParams) item[1];
            byte[] rows = item[0] instanceof Bitmap
                    ? DataCollecter.getBmpPrintData((Bitmap) item[0], params)
                    : DataCollecter.getTextPrintData((String) item[0], params);
            // Items that render to nothing are skipped; the row count is the byte length divided
            // by DataCollecter.ONELINE.
            if (rows != null && rows.length > 0) {
                stack.add(new PrintStackBean(rows, rows.length / DataCollecter.ONELINE));
            }
        }
        // The null end mark is added even when nothing rendered, so the consumer always sees the
        // job end.
        stack.add(null);
    }
}
