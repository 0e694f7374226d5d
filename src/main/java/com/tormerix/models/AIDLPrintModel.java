/*
 * Reads one print entry from its JSON object once, in the constructor, and keeps the values final.
 * Missing keys fall back to defaults: text type, empty content, size 24, left position, not bold
 * or italic, and height 0.
 */
package com.tormerix.models;

import org.json.JSONObject;

/**
 * One entry of the "spos" array of a JSON print job: content-type (1 text, 2 picture, 3 bar
 * code, 4 QR code), content (text or picture path), size (font size or picture width), position
 * (5 left, 6 center, 7 right), bold, italic and height.
 */
public class AIDLPrintModel {
    private final int contentType;
    private final String content;
    private final int size;
    private final int position;
    private final boolean bold;
    private final boolean italic;
    private final int height;

    public AIDLPrintModel(JSONObject json, int index) {
        // optInt also accepts a numeric string such as "3", and it gives the default for keys that
        // are missing or hold no number.
        this.contentType = json.optInt("content-type", 1);
        this.content = json.optString("content", "");
        this.size = json.optInt("size", 24);
        this.position = json.optInt("position", 5);
        this.bold = json.optBoolean("bold", false);
        this.italic = json.optBoolean("italic", false);
        this.height = json.optInt("height", 0);
    }

    public int getContentType() {
        return contentType;
    }

    public String getContent() {
        return content;
    }

    public int getSize() {
        return size;
    }

    public int getPosition() {
        return position;
    }

    public boolean getBold() {
        return bold;
    }

    public boolean getItalic() {
        return italic;
    }

    public int getHeight() {
        return height;
    }
}
