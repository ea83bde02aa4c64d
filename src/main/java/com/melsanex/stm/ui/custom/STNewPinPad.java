/*
 * Keypad of ten digit keys plus delete and clear that builds a PIN string of up to four digits.
 * The constructor sizes the key container from two dimension attributes and registers this view as
 * click listener on every key. onClick edits the pin and notifies the registered listener, whose
 * code can then read it through getPin.
 */
package com.melsanex.stm.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.melsanex.stm.R;

public class STNewPinPad extends LinearLayout implements View.OnClickListener {

  private boolean mEnabled = true;
  private int mMaxDigits = 4;
  private String mPin;

  private float mButtonHeight;
  private float mRowSpacing;

  private OnPinChangeListener mListener;

  public static interface OnPinChangeListener {
    public void onPinChange();
  }

  public STNewPinPad(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Button height and row spacing in pixels; each is 0 when its attribute is absent.
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PinPad, 0, 0);
    mButtonHeight = a.getDimensionPixelSize(R.styleable.PinPad_padButtonHeight, 0);
    mRowSpacing = a.getDimensionPixelSize(R.styleable.PinPad_padRowSpacing, 0);
    a.recycle();

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View main = inflater.inflate(R.layout.comp_new_pin_pad_layout, this, true);

    float scale = getResources().getDisplayMetrics().density;

    LinearLayout view = (LinearLayout) main.findViewById(R.id.pin_pad);
    // Fixes the key container's height to four button rows and five row gaps: 60 px buttons with
    // 10 px spacing give 4*60 + 5*10 = 290 px.
    view.getLayoutParams().height = (int) getNumPadHeight();
    view.requestLayout();

    mPin = "";
    setupButtons();
  }

  private float getNumPadHeight() {
    return mButtonHeight * 4 + mRowSpacing * 5;
  }

  private void setupButtons() {
    for (int b : buttons) {
      View v = findViewById(b);
      v.setOnClickListener(this);
    }
  }

  /**
   * Does nothing while disabled. A key's position in buttons is what it types, so index 7 turns
   * pin "12" into "127". A fifth digit, or delete on an empty pin, leaves the pin as it was and
   * the listener is not called.
   */
  @Override
  public void onClick(View v) {
    if (this.mEnabled) {
      int i = 0;
      boolean pinChanged = false;
      // calculate index
      for (int b : buttons) {
        if (b == v.getId()) {
          break;
        }
        i++;
      }

      // i == 11 is the clear button, i == 10 is the del button
      if (i < buttons.length + 1) {
        if (i == 11) { // clear button
          mPin = "";
          pinChanged = true;
        } else if (i == 10) { // del button
          if (!mPin.equals("")) {
            mPin = mPin.substring(0, mPin.length() - 1);
            pinChanged = true;
          }
        } else if (mPin.length() < mMaxDigits) { // digit
          mPin = mPin + String.valueOf(i);
          pinChanged = true;
        }

        if (mListener != null && pinChanged) {
          mListener.onPinChange();
        }
      }
    }
  }

  public String getPin() {
    return mPin;
  }

  /**
   * Calls the listener without a null check, so setOnPinChangeListener must have run first; setPin
   * has the same requirement and stores its argument unchecked.
   */
  public void resetPin() {
    mPin = "";
    mListener.onPinChange();
  }

  public void setPin(String pin) {
    mPin = pin;
    mListener.onPinChange();
  }

  public void setOnPinChangeListener(OnPinChangeListener listener) {
    mListener = listener;
  }

  /**
   * These override View's enabled accessors without calling super, so the flag only gates onClick.
   */
  public boolean isEnabled() {
    return mEnabled;
  }

  public void setEnabled(boolean enabled) {
    mEnabled = enabled;
  }

  // The order of the constant must correspond
  // with the order in the numerical keypad before
  // clear and delete buttons
  private final int buttons[] = new int[]{R.id.numpad_0, R.id.numpad_1, R.id.numpad_2,
      R.id.numpad_3, R.id.numpad_4, R.id.numpad_5, R.id.numpad_6, R.id.numpad_7, R.id.numpad_8,
      R.id.numpad_9, R.id.numpad_del, R.id.numpad_clear};
}
