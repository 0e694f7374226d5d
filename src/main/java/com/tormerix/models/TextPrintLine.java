/*
 * A text print line whose type is set to TEXT by its constructor; the two-argument constructor
 * also sets content and position, and the other attributes change only through setters.
 */
package com.tormerix.models;

/**
 * A text line of a receipt: content, font size in pixels, bold and italic.
 */
public class TextPrintLine extends PrintLine {
    private String content;
    /**
     * Starts at 24 pixels, the same default the JSON print entries use; bold and italic start
     * false.
     */
    private int size = 24;
    private boolean bold;
    private boolean italic;

    public TextPrintLine() {
        type = TEXT;
    }

    public TextPrintLine(String content, int position) {
        this();
        this.content = content;
        this.position = position;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }
}
