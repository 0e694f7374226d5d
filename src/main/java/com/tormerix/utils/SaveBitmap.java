/*
 * Turns a bitmap into 1-bit rows for the printer or into a monochrome BMP file. Both use dark() to
 * decide each pixel. bitmapToByteArray packs rows top-down with no padding and sets a bit for dark
 * pixels. saveBmp writes a BMP: rows padded to 4 bytes, bottom row first, with the bit set for
 * light pixels.
 */
package com.tormerix.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmaps for the printer: 1-bit rows (a dot is black when the pixel is dark) as raw printer
 * data or as a monochrome BMP file.
 */
public class SaveBitmap {
    private static boolean dark(int color) {
        // Weighted gray out of 255. For example, pure red gives 255 * 30 / 100 = 76, which counts
        // as dark. Transparent pixels are never dark.
        int gray = (Color.red(color) * 30 + Color.green(color) * 59 + Color.blue(color) * 11) / 100;
        return Color.alpha(color) > 127 && gray < 128;
    }

    /**
     * The rows of bitmap, (width + 7) / 8 bytes each, first dot in the high bit; withHeader puts
     * the raster command GS v 0 (with the row width in bytes and the height) in front.
     */
    public static byte[] bitmapToByteArray(Bitmap bitmap, boolean withHeader) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // For example, a width of 384 gives 48 bytes per row. A width of 10 gives 2, and the last
        // 6 bits of each row stay zero.
        int rowBytes = (w + 7) / 8;
        int off = withHeader ? 8 : 0;
        byte[] out = new byte[off + rowBytes * h];
        if (withHeader) {
            // This is the GS v 0 command with mode 0, then the width in bytes and the height, each
            // as two bytes with the low byte first.
            byte[] head = {0x1D, 0x76, 0x30, 0x00, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) h, (byte) (h >> 8)};
            System.arraycopy(head, 0, out, 0, 8);
        }
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                if (dark(row[x])) {
                    // Pixel x goes into byte x / 8, counted from the left; x = 10 sets 0x20 in
                    // byte 1.
                    out[off + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return out;
    }

    /** Saves bitmap as a 1-bit BMP file at path; false when it cannot be written. */
    public static boolean saveBmp(Bitmap bitmap, String path) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // BMP rows are padded to a multiple of 4 bytes; width 10 still takes 4 bytes.
        int rowBytes = ((w + 31) / 32) * 4;
        int imageSize = rowBytes * h;
        // The offset covers the 14-byte file header, the 40-byte info header and a palette of two
        // 4-byte entries.
        int offset = 14 + 40 + 8;
        byte[] file = new byte[offset + imageSize];
        put(file, 0, 'B' | ('M' << 8), 2);
        put(file, 2, file.length, 4);
        put(file, 10, offset, 4);
        put(file, 14, 40, 4);
        put(file, 18, w, 4);
        put(file, 22, h, 4);
        // These fields set one plane and 1 bit per pixel. The compression field stays 0, and 2
        // palette colours are declared at 46.
        put(file, 26, 1, 2);
        put(file, 28, 1, 2);
        put(file, 34, imageSize, 4);
        put(file, 46, 2, 4);
        // palette: 0 black, 1 white
        put(file, 58, 0xFFFFFF, 4);
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);
            // BMP stores rows from the bottom up, so bitmap row 0 lands in the last file row.
            int base = offset + (h - 1 - y) * rowBytes;
            for (int x = 0; x < w; x++) {
                // The bit means white in the palette, so light pixels set it and dark pixels stay
                // 0.
                if (!dark(row[x])) {
                    file[base + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(file);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void put(byte[] b, int off, int v, int n) {
        for (int i = 0; i < n; i++) {
            // Writes the low n bytes of v with the low byte first, as BMP headers need; for
            // example, the 'B' and 'M' in the first two bytes.
            b[off + i] = (byte) (v >> (8 * i));
        }
    }
}
