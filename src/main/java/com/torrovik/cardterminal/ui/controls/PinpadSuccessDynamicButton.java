/*
 * Confirm key of the pinpad. After parse applies the XML configuration, each tap is forwarded as
 * an OK press to the listener inherited from the base image button.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;

import com.sdk.common.entities.Option;

public class PinpadSuccessDynamicButton extends PinpadBaseImageButton
{
    public PinpadSuccessDynamicButton(Context context)
    {
        super(context);
    }

    public PinpadSuccessDynamicButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PinpadSuccessDynamicButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void parse(XmlResourceParser xmlResourceParser, Option option)
    {
        super.parse(xmlResourceParser, option);

        // Taps do nothing until parse installs this handler. The listener is looked up on every
        // tap, and a missing one makes the tap a no-op.
        this.setOnClickListener(view -> {
            if (PinpadSuccessDynamicButton.this.pinpadButtonClickListener != null)
                PinpadSuccessDynamicButton.this.pinpadButtonClickListener.onOkPressed();
        });
    }
}
