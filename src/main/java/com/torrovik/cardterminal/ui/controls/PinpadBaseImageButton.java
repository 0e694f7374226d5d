/*
 * Base for image pinpad keys, built on DynamicImageButton, that holds a click listener for digit,
 * clear, back, OK and cancel events. Subclasses such as the back and cancel keys read the
 * protected field on click and call the matching method.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.util.AttributeSet;

public abstract class PinpadBaseImageButton extends DynamicImageButton {

  /**
   * Nested in this class, so text-button listeners must implement this interface too to be set
   * here.
   */
  public interface OnPinpadButtonClickListener {
    void onNumPressed(String num);

    void onClearPressed();

    void onBackPressed();

    void onOkPressed();

    void onCancelPressed();
  }

  /**
   * May be null until setCallback is called; subclasses check for null before calling it.
   */
  protected OnPinpadButtonClickListener pinpadButtonClickListener;


  public PinpadBaseImageButton(Context context) {
    super(context);
  }

  public PinpadBaseImageButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public PinpadBaseImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public void setCallback(OnPinpadButtonClickListener pinpadButtonClickListener) {
    this.pinpadButtonClickListener = pinpadButtonClickListener;
  }
}
