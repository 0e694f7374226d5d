/*
 * Base for text pinpad keys, built on DynamicButton, that holds a click listener for digit, clear,
 * back, OK and cancel events. Subclasses read the protected field on click and call the matching
 * method, and setCallback may replace the listener at any time.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.util.AttributeSet;

public abstract class PinpadBaseButton extends DynamicButton {
  protected OnPinpadButtonClickListener pinpadButtonClickListener;

  /**
   * A separate type from PinpadBaseImageButton's interface of the same name, so one listener
   * serves both key kinds only if it implements both.
   */
  public interface OnPinpadButtonClickListener {
    void onNumPressed(String num);

    void onClearPressed();

    void onBackPressed();

    void onOkPressed();

    void onCancelPressed();
  }

  public PinpadBaseButton(Context context) {
    super(context);
  }

  public PinpadBaseButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public PinpadBaseButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * Passing null detaches the listener.
   */
  public void setCallback(OnPinpadButtonClickListener pinpadButtonClickListener) {
    this.pinpadButtonClickListener = pinpadButtonClickListener;
  }
}
