/*
 * Supplies string rows for an inset list, choosing top, middle or bottom backgrounds by position
 * and showing a tick on the selected row. mSelectedPos is read when rows are built.
 * setSelectedPosition also toggles ticks directly on children of the STListLayout, so rows already
 * on screen update without being rebuilt.
 */
package com.melsanex.stm.ui.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsanex.stm.R;

import java.util.List;

public class InsetAdapter extends BaseAdapter {

    LayoutInflater inflater;
    private int mSelectedPos = -1;
    private List<String> list = null;
    STListLayout mSTListLayout = null;

    public InsetAdapter(Context context, List<String> listInput,
            STListLayout  stListLayout) {
        list = listInput;
        mSTListLayout = stListLayout;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_selectable,
                    parent, false);
        }
        // Position 0 is tested first, so a one-row list gets the top background.
        if (position == 0) {
            convertView.setBackgroundResource(R.drawable.bg_selectable_inset_top);
        } else if (position == this.getCount() - 1) {
            convertView.setBackgroundResource(R.drawable.bg_selectable_inset_bottom);
        } else {
            convertView.setBackgroundResource(R.drawable.bg_selectable_inset_middle);
        }

        TextView tv = (TextView) convertView.findViewById(R.id.item_name);
        ImageView iv = (ImageView) convertView.findViewById(R.id.tick);
        // Visibility is set both ways because convertView may be a recycled row that still shows
        // an old tick.
        if (position == mSelectedPos) {
            iv.setVisibility(View.VISIBLE);
        } else {
            iv.setVisibility(View.GONE);
        }
        tv.setText(list.get(position));
        return convertView;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    /**
     * Child index whose tick was last shown; it starts at 0, so the first call clears child 0.
     */
    private int mSelected = 0;

    public void setSelectedPosition(int pos) {
        View viewSelector = null;
        // Children are looked up by adapter position, so layout child order has to match list
        // order; an out-of-range index yields null and is skipped.
        viewSelector = mSTListLayout.getChildAt(mSelected);
        if (viewSelector != null)
            viewSelector.findViewById(R.id.tick).setVisibility(View.GONE);

        mSelected = pos;
        mSelectedPos = pos;
        viewSelector = mSTListLayout.getChildAt(mSelected);
        if (viewSelector != null)
            viewSelector.findViewById(R.id.tick).setVisibility(View.VISIBLE);
    }
}
