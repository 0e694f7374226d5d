/*
 * Carries one print item's layout settings. format, align and linespace come from the constructor
 * or the setters, and fontType comes from its setter. zoom and noFeed have no setters, so they
 * keep 0 and false. DeepClone copies all six fields into a new object.
 */
package com.tormerix.printService;

/**
 * How a text or picture is laid out by DataCollecter: font format (DataCollecter.FONT_*),
 * alignment (LEFT/CENTER/RIGHT), line space in dot lines, zoom (ZOOM_*), font type (ST/FS/KT),
 * and whether no paper is fed after the text.
 */
public class PrintParams {
    private int format;
    private int align;
    private int linespace;
    private int zoom = 0;
    private int fontType = 0;
    private boolean noFeed = false;

    public PrintParams(int format, int align, int linespace) {
        this.format = format;
        this.align = align;
        this.linespace = linespace;
    }

    /**
     * Every field is a primitive, so copying them one by one gives a fully separate object.
     */
    public PrintParams DeepClone() {
        PrintParams p = new PrintParams(format, align, linespace);
        p.zoom = zoom;
        p.fontType = fontType;
        p.noFeed = noFeed;
        return p;
    }

    public int getFormat() {
        return format;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public int getAlign() {
        return align;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    public int getLinespace() {
        return linespace;
    }

    public void setLinespace(int linespace) {
        this.linespace = linespace;
    }

    public int getZoom() {
        return zoom;
    }

    public int getFontType() {
        return fontType;
    }

    public void setFontType(int fontType) {
        this.fontType = fontType;
    }

    public boolean isNoFeed() {
        return noFeed;
    }
}
