/*
 * Lists states from a cursor, showing the text in column index 1 of each row in the state_name
 * view of the adap_states_item layout.
 */
package com.melsanex.stm.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.melsanex.stm.R;

public class StateLookupAdapter extends CursorAdapter {

    /**
     * Fixed index, so the cursor's second column must hold the state name.
     */
    private static final int NAME_COLUMN_INDEX = 1;

    public StateLookupAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView tv = (TextView) view.findViewById(R.id.state_name);
        tv.setText(cursor.getString(NAME_COLUMN_INDEX));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.adap_states_item, parent, false);
        TextView tv = (TextView) view.findViewById(R.id.state_name);
        // CursorAdapter also calls bindView after newView, so this text is set again there.
        tv.setText(cursor.getString(NAME_COLUMN_INDEX));

        return view;
    }
}
