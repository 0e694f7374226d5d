package com.sdk.common.messages.aria.entities;

import android.content.Context;
import android.graphics.Bitmap;

import com.torrovik.cardterminal.hal.utils.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.util.encoders.Base64;

public class Line {
    private static final int LINE_LENGTH = 32;

    /**
     * The blocks in order; buildLine reads them and may also add fill blocks to this list.
     */
    private List<TextBlock> text = new ArrayList<>();

    public boolean isBold = false;
    public boolean multiline = false;
    public Align align = Align.NONE; // none|left|right|center
    public Size size = Size._3; // 1..7, default 3
    public Image image;

    /**
     * A multiline line yields only the CRLF. Each call inserts the alignment fills into text, so
     * calling it twice on the same line adds them twice.
     */
    public String buildLine(Context context) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (!multiline) {
            if (isBold) {
                sb.append("!");
            }
            if (image != null && image.getSrc() != null) {
                // The data URL prefix is removed so that only base64 remains. The file is written
                // before the marker is appended, and an IOException stops the build.
                saveSrcToFile(image.getSrc().replace("data:image/jpeg;base64,", ""), context);
                sb.append("~CHECK.JPG");
            }
            if (align == Align.CENTER) {
                text.add(0, new TextBlock(" ", TextBlock.Type.FILL));
                text.add(new TextBlock(" ", TextBlock.Type.FILL));
            } else if (align == Align.LEFT) {
                text.add(new TextBlock(" ", TextBlock.Type.FILL));
            } else if (align == Align.RIGHT) {
                text.add(0, new TextBlock(" ", TextBlock.Type.FILL));
            }
            StringBuilder textSb = new StringBuilder();
            // Only TEXT blocks count toward the used width. Fill text is not measured, so a fill
            // longer than one character widens the line by fillLength times its length.
            for (TextBlock tb : text) {
                if (tb.getType() == TextBlock.Type.TEXT) {
                    textSb.append(tb.getText());
                }
            }
            int fillsCount = 0;
            for (TextBlock tb : text) {
                if (tb.getType() == TextBlock.Type.FILL) {
                    fillsCount++;
                }
            }
            // the free space of the line is shared evenly between the fill blocks
            int n = LINE_LENGTH - textSb.length();
            int fillLength = n;
            // When the text is 32 characters or longer, n is not positive and the fills are empty.
            if (n > 0 && fillsCount != 0) {
                // For "TOTAL" centered there are two fills, n = 32 - 5 = 27 and fillLength = 27 /
                // 2 = 13, so the line is 13 spaces, TOTAL and 13 spaces, 31 characters; the
                // remainder of the integer division is dropped.
                fillLength = n / fillsCount;
            }
            for (TextBlock textBlock : text) {
                if (textBlock.getType() == TextBlock.Type.FILL) {
                    for (int i = 0; i < fillLength; i++) {
                        sb.append(textBlock.getText());
                    }
                } else {
                    sb.append(textBlock.getText());
                }
            }
        }
        sb.append("\r\n");
        return sb.toString();
    }

    /**
     * Writes the image from the base64 text. BitmapUtils builds the bitmap, the directory is
     * created when missing, and FileOutputStream replaces any earlier CHECK.JPG.
     */
    private void saveSrcToFile(String src, Context context) throws IOException {
        Base64.decode(src);
        Bitmap bitmap = BitmapUtils.initFromBase64(src);
        File f = new File(context.getFilesDir().getAbsolutePath() + "/conffiles/");
        if (!f.exists()) {
            f.mkdirs();
        }
        f = new File(f, "CHECK.JPG");
        FileOutputStream out = new FileOutputStream(f);
        bitmap.compress(Bitmap.CompressFormat.PNG, 85/*ignored for PNG*/, out);
        out.flush();
        out.close();
    }

    public void addTextBlock(TextBlock textBlock) {
        text.add(textBlock);
    }

    /**
     * Plain holder of the image attributes as strings; buildLine uses only src.
     */
    public static class Image {
        private String width;
        private String height;
        private String src;

        public String getWidth() {
            return width;
        }

        public String getHeight() {
            return height;
        }

        public String getSrc() {
            return src;
        }

        public void setWidth(String width) {
            this.width = width;
        }

        public void setHeight(String height) {
            this.height = height;
        }

        public void setSrc(String src) {
            this.src = src;
        }
    }

    public static class TextBlock {
        public enum Type {
            TEXT, FILL
        }

        private String text;
        private Type type;

        public TextBlock(String text, Type type) {
            this.text = text;
            this.type = type;
        }

        public String getText() {
            return text;
        }

        public Type getType() {
            return type;
        }
    }

    public enum Align {
        NONE(""), LEFT("left"), RIGHT("right"), CENTER("center");

        private String value;

        Align(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Maps each value string to its constant so that get can parse it: get("center") gives
         * CENTER, get("") gives NONE, and any other string or null gives null.
         */
        private static final Map<String, Align> lookup = new HashMap<>();

        static {
            for (Align a : Align.values()) {
                lookup.put(a.getValue(), a);
            }
        }

        public static Align get(String value) {
            return lookup.get(value);
        }
    }

    public enum Size {
        _1("1"), _2("2"), _3("3"), _4("4"), _5("5"), _6("6"), _7("7");

        private String value;

        Size(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * The same lookup for sizes: get("3") gives _3, and a string outside "1" to "7" gives
         * null.
         */
        private static final Map<String, Size> lookup = new HashMap<>();

        static {
            for (Size s : Size.values()) {
                lookup.put(s.getValue(), s);
            }
        }

        public static Size get(String value) {
            return lookup.get(value);
        }
    }
}
