/*
 * A pinpad back key: after the base image button parses its XML, a click is forwarded to the
 * callback's onBackPressed. The callback is read at click time, so setCallback may be called
 * before or after parse, and a click with no callback does nothing.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;

import com.sdk.common.entities.Option;

public class PinpadBackDynamicButton extends PinpadBaseImageButton {

    public PinpadBackDynamicButton(Context context) {
        super(context);
    }

    public PinpadBackDynamicButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinpadBackDynamicButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void parse(XmlResourceParser parser, Option options) {
        super.parse(parser, options);
        // Set after super.parse, so this is the click listener in place once parse returns.
        setOnClickListener(v -> {
            if (pinpadButtonClickListener != null) {
                pinpadButtonClickListener.onBackPressed();
            }
        });
    }

}
