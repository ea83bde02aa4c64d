/*
 * Shows a ringtone cursor as a single-choice list with an extra "None" row at the top. getCount
 * adds one row, and getView maps adapter position p to cursor row p - 1. The radio button is
 * checked on the row equal to mSelectedPosition, which counts the None row as 0.
 */
package com.melsanex.stm.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.melsanex.stm.R;

public class RingtoneCursorAdapter extends CursorAdapter
{
    private int mSelectedPosition;


    public RingtoneCursorAdapter(Context context, Cursor c, int selected)
    {
        super(context, c);
        mSelectedPosition = selected;
    }

    /**
     * Does not refresh any views itself; rows show the new selection when they are next bound.
     */
    public void setSelectedPosition(int selectedPosition)
    {
        mSelectedPosition = selectedPosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        View v;
        if (convertView == null) {
            v = newView(mContext, mCursor, parent);
        } else {
            v = convertView;
        }
        RadioButton radioButton = (RadioButton) v.findViewById(R.id.radio_button);
        if (position == mSelectedPosition)
        {
            radioButton.setChecked(true);
        }else {
            radioButton.setChecked(false);
        }
        // position 0 is the "None" entry; cursor rows follow it
        if (position > 0)
        {
            // For example, adapter position 3 binds cursor row 2; failing to reach that row is
            // treated as an error.
            if (!mCursor.moveToPosition(position - 1)) {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }
            bindView(v, mContext, mCursor);
        }
        else
        {
            TextView textView = (TextView) v.findViewById(R.id.text);
            textView.setText("None");
        }
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        TextView textView = (TextView) view.findViewById(R.id.text);
        // Column index 1 of the cursor supplies the title shown.
        textView.setText(cursor.getString(1));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        LayoutInflater li = LayoutInflater.from(context);
        // Inflated without a parent, so the root's layout params from the XML are not applied.
        return li.inflate(R.layout.adap_ringtone_item, null);
    }

    @Override
    public int getCount()
    {
        // With no cursor or invalid data the list has zero rows, not even the None row.
        return mDataValid && mCursor != null ? mCursor.getCount() + 1 : 0;
    }

    @Override
    public Object getItem(int position)
    {
        // Shifts by one as getView does, so position 1 returns cursor row 0.
        return super.getItem(position - 1);
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Every row, the None row included, can be selected.
        return true;
    }
}
