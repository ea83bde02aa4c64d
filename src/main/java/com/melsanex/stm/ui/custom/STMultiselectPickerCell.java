/*
 * Multiselect cell that inflates the picker cell layout and shows its check state by recoloring
 * the second line rather than the first.
 */
package com.melsanex.stm.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.melsanex.stm.R;

public class STMultiselectPickerCell extends STMultiselectCell {

  public STMultiselectPickerCell(Context context) {
    super(context);
  }

  public STMultiselectPickerCell(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public STMultiselectPickerCell(Context context, CharSequence text1, CharSequence text2,
      boolean checked) {
    super(context, text1, text2, checked);
  }

  /**
   * Sets line2 to the progress color when checked and the conversation color otherwise; nothing
   * changes if the layout has no line2.
   */
  @Override
  public void onChecked(boolean check) {
    TextView tv = (TextView) findViewById(R.id.line2);
    if (tv != null) {
      int color = getContext().getResources().getColor(R.color.conversation);
      color = (check) ? getContext().getResources().getColor(R.color.progress) : color;
      tv.setTextColor(color);
    }
  }

  @Override
  public int getLayoutId() {
    return R.layout.comp_multisel_picker_cell;
  }
}
