/*
 * A pinpad cancel key: after the base image button parses its XML, a click calls onCancelPressed
 * on the current callback. The callback is looked up at click time and null-checked, so a click
 * before setCallback does nothing.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;

import com.sdk.common.entities.Option;

public class PinpadCancelDynamicButton extends PinpadBaseImageButton {

  public PinpadCancelDynamicButton(Context context) {
    super(context);
  }

  public PinpadCancelDynamicButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public PinpadCancelDynamicButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public void parse(XmlResourceParser parser, Option options) {
    super.parse(parser, options);
    // Installed after super.parse, so this is the click listener in place once parse returns.
    setOnClickListener(v -> {
      if (pinpadButtonClickListener != null) {
        pinpadButtonClickListener.onCancelPressed();
      }
    });
  }
}
