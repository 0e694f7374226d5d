/*
 * A print line holding a Bitmap; both constructors set the type to BITMAP, and the two-argument
 * one also sets the picture and its position.
 */
package com.tormerix.models;

import android.graphics.Bitmap;

/**
 * A picture line of a receipt (logo, signature, QR code).
 */
public class BitmapPrintLine extends PrintLine {
    private Bitmap bitmap;

    public BitmapPrintLine() {
        type = BITMAP;
    }

    public BitmapPrintLine(Bitmap bitmap, int position) {
        this();
        this.bitmap = bitmap;
        this.position = position;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
