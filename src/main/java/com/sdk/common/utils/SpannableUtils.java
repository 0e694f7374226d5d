package com.sdk.common.utils;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

public class SpannableUtils {
    /**
     * Add a key-value pair.
     *
     * @param spannable      Text.
     * @param key            Key.
     * @param newLineAfter   Whether a line break exists after the key. If yes, the value is displayed on a new line.
     * @param margin         Left indent of the key.
     * @param value          Value.
     * @param valueMargin    Left indent of the value.
     * @param allowNewLines  Number of line breaks appended after the value.
     */
    public static void add(SpannableStringBuilder spannable, String key, boolean newLineAfter, int margin, String value, int valueMargin, int allowNewLines) {

        int initLen = spannable.length();

        spannable.append(key);

        if (newLineAfter) {
            spannable.append("\n");
        } else {
            if (key != null && !key.isEmpty()) {
                spannable.append(" ");
            }
        }

        // Shrink the key with its indent, but not below half size.
        float cSize = 1.0F - (margin * 0.1F);
        if (cSize < 0.5F) cSize = 0.5F;

        int to = spannable.length();
        // All key spans cover the key plus its trailing newline or space, starting where the
        // builder ended before this call.
        spannable.setSpan(new StyleSpan(Typeface.BOLD), initLen, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // Set bold font.
        spannable.setSpan(new RelativeSizeSpan(cSize), initLen, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // Set the character size.
        // Each margin unit indents 30 pixels.
        spannable.setSpan(new LeadingMarginSpan.Standard(margin * 30), initLen, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // Set the left indent.

        initLen = spannable.length();
        spannable.append(value);

        // Fill the empty lines.
        for (int i = 0; i < allowNewLines; i++) {
            spannable.append("\n");
        }

        to = spannable.length();
        // The value span includes the appended empty lines.
        spannable.setSpan(new LeadingMarginSpan.Standard(valueMargin * 30), initLen, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // Set the left indent.
    }
}
