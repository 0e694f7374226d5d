/*
 * Base of receipt lines: each subclass sets type in its constructor, and position stays LEFT
 * unless it is set. The type constants and the position constants reuse 0 and 1, so a type and a
 * position must never be swapped.
 */
package com.tormerix.models;

/**
 * One line of a receipt for PrinterBinder.addPrintLine: its type (TEXT or BITMAP) and its
 * position (LEFT, CENTER, RIGHT).
 */
public class PrintLine {
    public static final int TEXT = 0;
    public static final int BITMAP = 1;
    public static final int LEFT = 0;
    public static final int CENTER = 1;
    public static final int RIGHT = 2;

    protected int type;
    protected int position = LEFT;

    public int getType() {
        return type;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
