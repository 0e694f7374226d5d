package com.obtatec.cloudpos.aidl.printer;

import android.graphics.Bitmap;
import com.obtatec.cloudpos.aidl.printer.AidlPrinterListener;

/** Receipt printer: images are queued, then printed together. */
interface AidlPrinter {
    /** Queues an image, shifted right by offset dots. */
    void addRuiImage(in Bitmap image, int offset);
    /** Prints the queue and empties it; the listener gets the outcome. */
    void printRuiQueue(AidlPrinterListener listener);
}
