/*
 * Numeric pinpad key. Once parse has configured it from XML, it reports its own displayed text as
 * the pressed digit to the pinpad listener.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;

import com.sdk.common.entities.Option;

public class PinpadNumericDynamicButton extends PinpadBaseButton
{
    public PinpadNumericDynamicButton(Context context)
    {
        super(context);
    }

    public PinpadNumericDynamicButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PinpadNumericDynamicButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void parse(XmlResourceParser xmlResourceParser, Option option)
    {
        super.parse(xmlResourceParser, option);

        // The listener field is read when the click happens, not captured here, so a listener
        // assigned after parse still gets presses. With no listener set, the click is ignored.
        this.setOnClickListener(view -> {
            if (PinpadNumericDynamicButton.this.pinpadButtonClickListener != null)
                PinpadNumericDynamicButton.this.pinpadButtonClickListener.onNumPressed(PinpadNumericDynamicButton.this.getText().toString());
        });
    }
}
