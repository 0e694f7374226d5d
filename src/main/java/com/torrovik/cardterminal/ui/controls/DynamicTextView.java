/*
 * Shows a translated text in which %-placeholders are filled in from Option params, with optional
 * receipt-style bold formatting. parse translates the view's current text, replaces each "%ID"
 * with its param value and turns "%%" into "%". An empty result hides the view, and leftover
 * unresolved placeholders blank it. When the check flag is set, formatCheckText builds a Spannable
 * in which marked lines are bold. A custom font named in the XML is loaded once and cached in
 * ResourceManager for later views.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.torrovik.common.utils.FilesUtils;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.Translator;
import com.sdk.common.entities.Option;
import com.sdk.common.error.code.DesktopErrorCode;
import com.sdk.common.ui.Constants;
import com.sdk.common.ui.DimenUtils;
import com.sdk.common.ui.ResourceManager;
import com.sdk.common.ui.controls.DynamicUIControl;

import java.util.List;

public class DynamicTextView extends AppCompatTextView implements DynamicUIControl {
    private static final String FONT_KEY = "text_font_custom";
    protected String viewId;
    private final String TAG = DynamicTextView.class.getName();

    /**
     * Line kinds picked by the first character of a line in check text; formatCheckText adds
     * styling only for NORMAL and BOLD.
     */
    private enum CheckLineState {
        NORMAL, BOLD, IMAGE, IMAGE_BASE64
    }

    public DynamicTextView(Context context) {
        super(context);
    }

    public DynamicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setId(String id) {
        viewId = id;
    }


    @Override
    public void parse(XmlResourceParser parser, Option options) {
        // The text set from the layout is used as a key into Translator, so parse must run after
        // the layout text is set.
        String text = Translator.getInstance().get(getText().toString());
        List<Option.Params> params = null;
        // Decides whether check formatting applies; the loop overwrites it for each param, so only
        // the last param with a non-null id and value counts.
        boolean isCheck = false;
        if (options != null) {
            params = options.getParams();
        }
        // Substitution runs only when there are params and the text holds a '%'. Example: "Total
        // %AMOUNT" with AMOUNT=12.50 becomes "Total 12.50".
        if (params != null && !params.isEmpty() && text.length() != 0 && text.contains("%")) {
            for (Option.Params param : params) {
                if (param.getParamId() != null && param.getValue() != null) {
                    if (param.getParamId().equals("CHECK_VALUE")) {
                        isCheck = true;
                    } else {
                        isCheck = false;
                    }
                    text = text.replace("%" + param.getParamId(), param.getValue());
                }
            }
        }
        // This check sees the text after substitution but before unresolved placeholders are
        // cleared below.
        if (text.isEmpty()) {
            setVisibility(View.GONE);
        } else {
            // A lone '%' means some placeholder got no value, so the text is blanked; with "%%"
            // present, each "%%" becomes a literal "%".
            if (text.contains("%") && !text.contains("%%")) {
                text = "";
            } else {
                text = text.replace("%%", "%");
            }
            if (isCheck) {
                setText(formatCheckText(text));
            } else {
                setText(text);
            }
            setFont(parser);
        }
        // Text size is applied on every path, including when the view was hidden.
        DimenUtils.setTextSize(this, parser, getContext());
    }

    /**
     * A null parser or a missing or empty font attribute leaves the current typeface unchanged.
     */
    private void setFont(XmlResourceParser parser) {
        if (parser == null) {
            return;
        }

        String fontPath = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, FONT_KEY);
        if (fontPath == null || fontPath.isEmpty())
            return;

        // Cached typefaces are keyed by the attribute value, so all views naming the same font
        // share one Typeface instance.
        if (ResourceManager.getInstance().hasTypeface(fontPath)) {
            // Passing the current style keeps bold or italic set from the layout.
            setTypeface(ResourceManager.getInstance().getTypeface(fontPath), getTypeface().getStyle());
        } else {
            // The font file is read from the "conffiles" directory; a NullPointerException on this
            // path is logged and the default font stays.
            try {
                Typeface typeface = Typeface.createFromFile(FilesUtils.getFile(getContext(), "conffiles", fontPath));
                // The result is cached even when null, and it is cached before the null check.
                ResourceManager.getInstance().updateTypeface(fontPath, typeface);
                if (typeface != null) {
                    setTypeface(typeface, getTypeface().getStyle());
                } else {
                    Logger logger = Logger.instance();
                    logger.w(TAG, DesktopErrorCode.ERROR_FONT_NOT_FOUND + "not found font: " + fontPath);
                }

            } catch (NullPointerException ex) {
                Logger logger = Logger.instance();
                logger.w(TAG, DesktopErrorCode.ERROR_FONT_NOT_FOUND + " = " + Log.getStackTraceString(ex));
            }
        }
    }

    /**
     * Splits on CRLF with limit -1 so trailing empty pieces are kept, then skips them. Every
     * non-empty line is re-joined with a trailing "\r\n", so "!TOTAL\r\n\r\nok" becomes a bold
     * "TOTAL", then "ok", each followed by CRLF.
     */
    private Spannable formatCheckText(String text) {
        String lines[] = text.split("\r\n", -1);
        CheckLineState checkLineState;

        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (String line : lines) {
            int start = builder.length();

            if (!line.isEmpty()) {
                checkLineState = getCheckStateLine(line);

                switch (checkLineState) {
                    case NORMAL: {
                        builder.append(line);
                        break;
                    }
                    case BOLD: {
                        // Drops the marker character so it is neither shown nor counted in the
                        // bold span.
                        line = line.substring(1);
                        builder.append(line);
                        // The span runs from the line's start offset in the builder to the end of
                        // the stripped text, so the CRLF appended next is not bold.
                        builder.setSpan(
                                new StyleSpan(Typeface.BOLD),
                                start,
                                start + line.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    }

                }
                builder.append("\r\n");
            }
        }

        return builder;
    }

    /**
     * Callers pass only non-empty lines, so charAt(0) is always in range.
     */
    private CheckLineState getCheckStateLine(String line) {
        switch (line.charAt(0)) {
            case '!':
            case '#':
            case '&':
                return CheckLineState.BOLD;

            case '~':
                return CheckLineState.IMAGE;

            case '$':
                return CheckLineState.IMAGE_BASE64;

        }
        return CheckLineState.NORMAL;
    }

}
