/*
 * Base for a two-line row with a check box, where a subclass supplies the layout and reacts to
 * check changes. Each constructor inflates that layout into this view, caches the line1, line2 and
 * checkbox views, then applies texts and a checked state, so setChecked and the subclass's
 * onChecked already run during construction.
 */
package com.melsanex.stm.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsanex.stm.R;

public abstract class STMultiselectCell extends LinearLayout {

  /**
   * Inflates getLayoutId() with this view as root; an id missing from that layout leaves its field
   * null, which most methods tolerate.
   */
  private void inflate(Context context) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(getLayoutId(), this, true);

    mText = (TextView) findViewById(R.id.line1);
    mSubText = (TextView) findViewById(R.id.line2);
    mCheckbox = (CheckBox) findViewById(R.id.checkbox);
  }

  public STMultiselectCell(Context context) {
    super(context);
    inflate(context);
  }

  public STMultiselectCell(Context context, AttributeSet attrs) {
    super(context, attrs);
    inflate(context);

    // This constructor calls setText on line1 and line2 without null checks, so a layout used from
    // XML must contain both ids.
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiselectCell, 0, 0);
    mText.setText(a.getString(R.styleable.MultiselectCell_cellText));
    mSubText.setText(a.getString(R.styleable.MultiselectCell_cellSubText));
    setChecked(a.getBoolean(R.styleable.MultiselectCell_cellChecked, false));
    a.recycle();
  }

  public STMultiselectCell(Context context, CharSequence text1, CharSequence text2, boolean checked) {
    super(context);
    inflate(context);

    if (mText != null)
      mText.setText(text1);
    if (mSubText != null)
      mSubText.setText(text2);
    setChecked(checked);
  }

  /**
   * Stores the flag, syncs the check box if present, then calls onChecked even when the value did
   * not change.
   */
  public void setChecked(boolean check) {
    isChecked = check;
    if (mCheckbox != null)
      mCheckbox.setChecked(check);
    onChecked(check);
  }

  public void setText(CharSequence text1) {
    if (mText != null)
      mText.setText(text1);
  }

  /**
   * Hides line2 for null or empty text and shows it otherwise; the constructors set line2 directly
   * and leave its visibility as inflated.
   */
  public void setSubText(CharSequence text2) {
    if (mSubText != null) {
      mSubText.setText(text2);
      if (text2 == null || text2.length() == 0)
        mSubText.setVisibility(View.GONE);
      else
        mSubText.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Returns the flag last set through setChecked, not the check box's own state.
   */
  public boolean getChecked() {
    return isChecked;
  }

  public CharSequence getText() {
    if (mText == null)
      return null;
    return mText.getText();
  }

  public CharSequence getSubText() {
    if (mSubText == null)
      return null;
    return mSubText.getText();
  }

  abstract public int getLayoutId();

  abstract public void onChecked(boolean check);

  boolean isChecked;

  TextView mText;
  TextView mSubText;
  CheckBox mCheckbox;
}
