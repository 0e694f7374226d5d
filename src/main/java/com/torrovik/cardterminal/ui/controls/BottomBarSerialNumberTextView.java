/*
 * Text view that shows the terminal serial number, taken from the AbstractTerminal singleton,
 * after the prefix "SN: ". parse sets that text, then applies an optional custom font and a text
 * size from the layout's attributes. Typefaces are cached by font key in ResourceManager, so a
 * font file is read only when its key is not yet cached.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatTextView;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.utils.FilesUtils;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.entities.Option;
import com.sdk.common.error.code.DesktopErrorCode;
import com.sdk.common.ui.Constants;
import com.sdk.common.ui.DimenUtils;
import com.sdk.common.ui.ResourceManager;
import com.sdk.common.ui.controls.DynamicUIControl;

public class BottomBarSerialNumberTextView extends AppCompatTextView implements DynamicUIControl {
    private final String TAG = BottomBarSerialNumberTextView.class.getName();
    protected String viewId;
    /**
     * Custom attribute naming the font file, which is looked up in the conffiles directory.
     */
    private static final String FONT_KEY = "text_font_custom";

    public BottomBarSerialNumberTextView(Context context) {
        super(context);
    }

    public BottomBarSerialNumberTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomBarSerialNumberTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setId(String id) {
        viewId = id;
    }

    /**
     * The serial number is read each time parse runs and replaces any text from the layout.
     */
    @Override
    public void parse(XmlResourceParser parser,  Option options) {
        // %1$s is the first argument, so a serial 12345 gives "SN: 12345".
        String content = String.format("SN: %1$s", AbstractTerminal.getInstance().getSN());
        setText(content);
        setFont(parser);

        setTextSize(parser);
    }

    /**
     * Sizing is delegated to DimenUtils.setTextSize, given this view, the parser and the context.
     */
    private void setTextSize(XmlResourceParser parser){
        DimenUtils.setTextSize(this, parser, getContext());
    }

    /**
     * The function sets the text font from the font file named in the resource.
     *
     * @param parser This parameter contain the resource file.
     */
    private void setFont(XmlResourceParser parser) {
        // A null parser or a missing or empty key leaves the current typeface unchanged.
        if(parser == null) return;

        String fontKey  = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, FONT_KEY);
        if(fontKey == null || fontKey.isEmpty()) return;

        if(ResourceManager.getInstance().hasTypeface(fontKey)){
            // The current style is kept and only the family changes.
            setTypeface(ResourceManager.getInstance().getTypeface(fontKey), getTypeface().getStyle());
        }else {
            try {
                // A RuntimeException while reading or creating the font is caught below and
                // logged, so the parse finishes with the existing typeface.
                Typeface type = Typeface.createFromFile(FilesUtils.getFile(getContext(), "conffiles", fontKey));
                // The value is stored before the null check, so a null result is passed to the
                // cache as well.
                ResourceManager.getInstance().updateTypeface(fontKey, type);
                if(type != null) {
                    setTypeface(type, getTypeface().getStyle());
                    Logger.instance().w(TAG, DesktopErrorCode.ERROR_FONT_NOT_FOUND + "not found font: " + fontKey);
                }
            }catch (RuntimeException ex)
            {
                // The font error code is logged together with the full stack trace.
                Logger.instance().w(TAG, DesktopErrorCode.ERROR_FONT_NOT_FOUND + " = " + Log.getStackTraceString(ex));
            }
        }
    }
}
