/*
 * Builds a printable receipt: callers set spacing and font, add text and bitmap lines in print
 * order as children of a vertical white layout, then call viewToBitmap to measure it at 384 pixels
 * and draw it into an ARGB bitmap. Spacing and font are read when a line is added, so a setter
 * changes only the lines added after it. The listener form posts the same drawing to the main
 * looper.
 */
package com.tormerix.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormerix.models.BitmapPrintLine;
import com.tormerix.models.TextPrintLine;

import java.io.File;

/**
 * Lays a receipt out as Android views (one per line, 384 pixels wide, black on white) and
 * draws it into one bitmap for the printer.
 */
public class PrinterLayout extends LinearLayout {
    public static final int WIDTH = 384;

    public interface ViewToBitmapListener {
        void success(Bitmap bitmap);

        void failure();
    }

    private int lineSpace = 0;
    private int bottomSpace = 0;
    private Typeface typeface = Typeface.DEFAULT;

    public PrinterLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
    }

    /**
     * Position 1 centres, 2 aligns to the end, and any other value, including 0, aligns to the
     * start.
     */
    private static int gravity(int position) {
        return position == 1 ? Gravity.CENTER_HORIZONTAL : position == 2 ? Gravity.END : Gravity.START;
    }

    public void addText(TextPrintLine line) {
        TextView view = new TextView(getContext());
        view.setText(line.getContent());
        view.setTextColor(Color.BLACK);
        // The size is taken as raw pixels of the bitmap, not scaled by screen density.
        view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, line.getSize());
        int style = (line.isBold() ? Typeface.BOLD : 0) | (line.isItalic() ? Typeface.ITALIC : 0);
        view.setTypeface(typeface, style);
        view.setGravity(gravity(line.getPosition()));
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = lineSpace;
        addView(view, lp);
    }

    public void addBitmap(BitmapPrintLine line) {
        ImageView view = new ImageView(getContext());
        view.setImageBitmap(line.getBitmap());
        // The width is capped at the printer width while the height stays the bitmap's own.
        LayoutParams lp = new LayoutParams(Math.min(WIDTH, line.getBitmap().getWidth()), line.getBitmap().getHeight());
        lp.gravity = gravity(line.getPosition());
        lp.bottomMargin = lineSpace;
        addView(view, lp);
    }

    /** Space in pixels under each following line. */
    public void setLineSpace(int lineSpace) {
        this.lineSpace = lineSpace;
    }

    /** Blank pixels at the end of the receipt. */
    public void setBottomSpace(int bottomSpace) {
        this.bottomSpace = bottomSpace;
    }

    /** Font file of the following text lines (the default font when it cannot be read). */
    public void setFontPath(String path) {
        typeface = new File(path).exists() ? Typeface.createFromFile(path) : Typeface.DEFAULT;
    }

    /** The receipt drawn at the printer width, or null when it has no line. */
    public Bitmap viewToBitmap() {
        if (getChildCount() == 0) {
            return null;
        }
        // An exact width and an unspecified height let the column grow to the summed height of all
        // lines and margins.
        measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // bottomSpace enlarges only the bitmap, not the layout, so that strip stays the white
        // fill: 300 measured pixels with bottomSpace 50 give a 384x350 bitmap.
        int height = getMeasuredHeight() + bottomSpace;
        layout(0, 0, WIDTH, getMeasuredHeight());
        // At least one pixel high, as createBitmap rejects a zero height.
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A new bitmap starts transparent; the white fill keeps blank areas white.
        canvas.drawColor(Color.WHITE);
        draw(canvas);
        return bitmap;
    }

    /** Draws the receipt on the main thread and hands it to the listener. */
    public void viewToBitmap(final ViewToBitmapListener listener) {
        // Returns at once; the drawing and the listener call both run later on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = viewToBitmap();
                if (bitmap != null) {
                    listener.success(bitmap);
                } else {
                    listener.failure();
                }
            }
        });
    }
}
