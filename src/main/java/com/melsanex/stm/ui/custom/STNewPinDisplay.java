/*
 * Row of four PIN dots inflated from a layout, showing how many digits have been typed, with an
 * optional maximum width from the pinMaxWidth attribute.
 */
package com.melsanex.stm.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melsanex.stm.R;

public class STNewPinDisplay extends LinearLayout {

  private int mMaximumWidth;

  private static final int MAX_DOTS_NUMBER = 4;

  private final int boxes[] = new int[]{R.id.pin_display_pin1, R.id.pin_display_pin2,
      R.id.pin_display_pin3, R.id.pin_display_pin4};

  public STNewPinDisplay(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PinDisplay, 0, 0);
    mMaximumWidth = a.getDimensionPixelSize(R.styleable.PinDisplay_pinMaxWidth, 0);
    a.recycle();

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.comp_new_pin_display, this, true);
  }

  /**
   * Dots before numberOfDots get the entered image and the rest the normal one: 2 marks the first
   * two, 4 or more marks all four.
   */
  public void setVisibleDots(int numberOfDots) {
    for (int i = 0; i < MAX_DOTS_NUMBER; i++) {
      ImageView iv = (ImageView) findViewById(boxes[i]);
      if (i == numberOfDots) {
        iv.setImageResource(R.drawable.pin_dot_normal);
      } else if (i < numberOfDots) {
        iv.setImageResource(R.drawable.pin_dot_entered);
      } else {
        iv.setImageResource(R.drawable.pin_dot_normal);
      }
    }
  }

  /**
   * The argument goes to setImageResource, so it acts as a drawable resource id for all four dots.
   */
  public void setDotsColor(int color) {
    for (int i = 0; i < MAX_DOTS_NUMBER; i++) {
      ImageView iv = (ImageView) findViewById(boxes[i]);
      iv.setImageResource(color);
    }
  }

  /**
   * With pinMaxWidth set to 300 px and a 480 px spec, the layout params width becomes 300; the
   * spec given to super is unchanged, and layout params must already exist.
   */
  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    int width = MeasureSpec.getSize(widthMeasureSpec);
    if(mMaximumWidth != 0 && mMaximumWidth < width)
      width = mMaximumWidth;

    getLayoutParams().width = width;
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
