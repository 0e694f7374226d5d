package com.obtatec.cloudpos.aidl.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays text lines out on a page as wide as the paper and renders them to one bitmap for
 * AidlPrinter.addRuiImage. Each line keeps the typeface set when it was added.
 */
public class PrintTemplate {
    /** Printable width of the paper in dots. */
    public static final int PAPER_WIDTH = 384;

    private static final PrintTemplate instance = new PrintTemplate();

    private final List<TextUnit> units = new ArrayList<>();
    private final List<Typeface> typefaces = new ArrayList<>();
    private Typeface typeface = Typeface.DEFAULT;

    public static PrintTemplate getInstance() {
        return instance;
    }

    /** Sets the typeface lines get until setTypeface changes it. */
    public void init(Context context, Typeface typeface) {
        setTypeface(typeface);
    }

    public synchronized void setTypeface(Typeface typeface) {
        this.typeface = typeface != null ? typeface : Typeface.DEFAULT;
    }

    public synchronized void add(TextUnit unit) {
        units.add(unit);
        typefaces.add(typeface);
    }

    public synchronized void clear() {
        units.clear();
        typefaces.clear();
    }

    /** The lines added since clear, top to bottom, black on white. */
    public synchronized Bitmap getPrintBitmap() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        int height = 0;
        for (TextUnit unit : units) {
            height += lineHeight(unit);
        }
        Bitmap bitmap = Bitmap.createBitmap(PAPER_WIDTH, Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        int top = 0;
        for (int i = 0; i < units.size(); i++) {
            TextUnit unit = units.get(i);
            paint.setTypeface(typefaces.get(i));
            paint.setTextSize(unit.getFontSize());
            float width = paint.measureText(unit.getText());
            float x = unit.getAlign() == Align.LEFT ? 0
                    : unit.getAlign() == Align.RIGHT ? PAPER_WIDTH - width : (PAPER_WIDTH - width) / 2;
            top += lineHeight(unit);
            canvas.drawText(unit.getText(), Math.max(x, 0), top - unit.getFontSize() / 4f, paint);
        }
        return bitmap;
    }

    private static int lineHeight(TextUnit unit) {
        return unit.getFontSize() + unit.getFontSize() / 4;
    }
}
