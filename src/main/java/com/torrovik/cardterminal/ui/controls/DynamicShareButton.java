/*
 * A plain AppCompatButton that adds nothing but the three standard view constructors, so it can be
 * named in layouts like any stock button.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class DynamicShareButton extends AppCompatButton{

    public DynamicShareButton(Context context) {
        super(context);
    }

    public DynamicShareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicShareButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
