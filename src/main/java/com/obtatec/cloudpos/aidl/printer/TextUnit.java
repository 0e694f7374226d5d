package com.obtatec.cloudpos.aidl.printer;

/** One line of text for PrintTemplate: the text, its size in pixels and its alignment. */
public class TextUnit {
    private final String text;
    private final int fontSize;
    private final Align align;

    public TextUnit(String text, int fontSize, Align align) {
        this.text = text;
        this.fontSize = fontSize;
        this.align = align;
    }

    public String getText() {
        return text;
    }

    public int getFontSize() {
        return fontSize;
    }

    public Align getAlign() {
        return align;
    }
}
