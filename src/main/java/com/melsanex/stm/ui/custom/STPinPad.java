/*
 * Keypad of ten digit keys plus delete and clear that builds a PIN string, four digits long at
 * most unless setMaxDigits changes the limit. The constructor reads size attributes, inflates the
 * keys and gives each one this view as click listener and half the spacing as margin. onMeasure
 * fits the pad to the screen and the parent's spec, then sizes every child to one cell of a
 * three-by-four grid. onClick edits the pin and notifies the listener.
 */
package com.melsanex.stm.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.melsanex.stm.R;

public class STPinPad extends RelativeLayout implements View.OnClickListener {

  private static final float MAX_WIDTH_RATIO = 2;
  private static final float MAX_HEIGHT_RATIO = 1;

  private boolean mEnabled = true;

  private int mMinimumWidth;
  private int mMinimumHeight;
  private int mMaximumHeight;

  private int mSpacing;
  private int mMaxDigits = 4;

  private int mReduceHeightBy;

  private String mPin;

  private OnPinChangeListener mListener;

  public static interface OnPinChangeListener {
    public void onPinChange();
  }

  public STPinPad(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PinPad, 0, 0);
    mMinimumWidth = a.getDimensionPixelSize(R.styleable.PinPad_padMinWidth, 0);
    mMinimumHeight = a.getDimensionPixelSize(R.styleable.PinPad_padMinHeight, 0);
    mMaximumHeight = a.getDimensionPixelSize(R.styleable.PinPad_padMaxHeight, 0);
    mSpacing = a.getDimensionPixelSize(R.styleable.PinPad_padSpacing, 0);
    mReduceHeightBy = a.getDimensionPixelSize(R.styleable.PinPad_padReduceHeightBy, 0);
    a.recycle();

    TypedValue tv = new TypedValue();
    // When the theme defines an action bar size, its pixel height is added to padReduceHeightBy,
    // so onMeasure leaves room for both below the display height.
    if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
      int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
      mReduceHeightBy += actionBarHeight;
    }

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.comp_pin_pad, this, true);

    mPin = "";
    setupButtons();
  }

  private void setupButtons() {
    for (int b : buttons) {
      View v = findViewById(b);
      v.setOnClickListener(this);
      // Each key's layout params must support margins. Half the spacing on every side puts one
      // full spacing between neighbours; integer division drops odd pixels, so 15 gives 7.
      ViewGroup.MarginLayoutParams lyt = (ViewGroup.MarginLayoutParams) (v.getLayoutParams());
      lyt.setMargins(mSpacing / 2, mSpacing / 2, mSpacing / 2, mSpacing / 2);
    }
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Starts from the display size minus the height reduction and clamps each axis to its spec
    // size unless the mode is UNSPECIFIED. The shape is then limited: height at most the width, or
    // else width at most twice the height. Minimum width and height apply next, and maximum height
    // last, so it wins over the minimum.
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    boolean widthSpecified = (widthMode != MeasureSpec.UNSPECIFIED);
    boolean heightSpecified = (heightMode != MeasureSpec.UNSPECIFIED);
    int newWidth = -1;
    int newHeight = -1;

    final WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    final Display display = windowManager.getDefaultDisplay();

    newWidth = display.getWidth();
    newHeight = display.getHeight() - mReduceHeightBy;

    if (widthSpecified)
      newWidth = Math.min(MeasureSpec.getSize(widthMeasureSpec), newWidth);

    if (heightSpecified)
      newHeight = Math.min(MeasureSpec.getSize(heightMeasureSpec), newHeight);

    // Example: a 1080 by 1920 display, a 200 px reduction and a 1080 by 1500 spec give height
    // min(1500, 1720) = 1500, which then drops to 1080 because it exceeds the width.
    if (MAX_HEIGHT_RATIO * newWidth < newHeight)
      newHeight = (int) (MAX_HEIGHT_RATIO * newWidth);
    else if (MAX_WIDTH_RATIO * newHeight < newWidth)
      newWidth = (int) (MAX_WIDTH_RATIO * newHeight);

    if (mMinimumWidth != 0)
      newWidth = Math.max(newWidth, mMinimumWidth);

    if (mMinimumHeight != 0)
      newHeight = Math.max(newHeight, mMinimumHeight);

    if (mMaximumHeight != 0)
      newHeight = Math.min(newHeight, mMaximumHeight);

    getLayoutParams().height = newHeight;
    getLayoutParams().width = newWidth;

    // Each cell is a third of the width and a quarter of the height after padding and one spacing
    // per cell for the key margins: 1080 by 1080, no padding and 20 px spacing give (1080-60)/3 =
    // 340 by (1080-80)/4 = 250.
    int childWidth = (newWidth - this.getPaddingLeft() - this.getPaddingRight() - mSpacing * 3) / 3;
    int childHeight = (newHeight - this.getPaddingTop() - this.getPaddingBottom() - mSpacing * 4) / 4;
    int childWidthSpec = MeasureSpec
        .makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
    int childHeightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);

    // Every direct child is measured exactly and gets the cell size in its layout params, so the
    // closing super.onMeasure lays out the RelativeLayout with those sizes.
    for (int i = 0; i < getChildCount(); ++i) {
      View child = getChildAt(i);
      child.measure(childWidthSpec, childHeightSpec);
      child.getLayoutParams().height = childHeight;
      child.getLayoutParams().width = childWidth;
    }

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  public void onClick(View v) {
    // Does nothing while disabled. Indexes 0 to 9 append that digit while the pin is shorter than
    // mMaxDigits; delete on an empty pin changes nothing. The listener is told only when the pin
    // actually changed.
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

        if (mListener != null && pinChanged == true) {
          mListener.onPinChange();
        }
      }
    }
  }

  public String getPin() {
    return mPin;
  }

  /**
   * Affects only later digit presses; a pin that is already longer stays as it is.
   */
  public void setMaxDigits(int max) {
    mMaxDigits = max;
  }

  /**
   * Calls the listener without a null check, so one must be registered first; setPin works the
   * same way and stores its string as given.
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
   * These override View's enabled accessors without calling super; the flag only gates onClick.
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
