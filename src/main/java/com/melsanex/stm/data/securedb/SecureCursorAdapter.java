package com.melsanex.stm.data.securedb;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import net.sqlcipher.Cursor;

/**
 * A CursorAdapter for the encrypted database's net.sqlcipher.Cursor. The cursor must have an "_id"
 * column. Rows are shown through newView and bindView, as with android.widget.CursorAdapter.
 */
public abstract class SecureCursorAdapter extends BaseAdapter {

    protected boolean mDataValid;
    protected Cursor mCursor;
    protected Context mContext;
    protected int mRowIDColumn;

    public SecureCursorAdapter(Context context, Cursor c) {
	init(context, c);
    }

    /**
     * autoRequery and flags are kept for the CursorAdapter forms. The secure cursors carry no
     * content notifications, so the adapter refreshes only through changeCursor and swapCursor.
     */
    public SecureCursorAdapter(Context context, Cursor c, boolean autoRequery) {
	init(context, c);
    }

    public SecureCursorAdapter(Context context, Cursor c, int flags) {
	init(context, c);
    }

    private void init(Context context, Cursor c) {
	mContext = context;
	mCursor = c;
	mDataValid = c != null;
	mRowIDColumn = mDataValid ? c.getColumnIndexOrThrow("_id") : -1;
    }

    public Cursor getCursor() {
	return mCursor;
    }

    @Override
    public int getCount() {
	return (mDataValid && mCursor != null) ? mCursor.getCount() : 0;
    }

    /**
     * Returns the cursor moved to the position, or null when there is no valid cursor.
     */
    @Override
    public Object getItem(int position) {
	if (mDataValid && mCursor != null) {
	    mCursor.moveToPosition(position);
	    return mCursor;
	}
	return null;
    }

    @Override
    public long getItemId(int position) {
	if (mDataValid && mCursor != null && mCursor.moveToPosition(position)) {
	    return mCursor.getLong(mRowIDColumn);
	}
	return 0;
    }

    @Override
    public boolean hasStableIds() {
	return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	if (!mDataValid) {
	    throw new IllegalStateException("this should only be called when the cursor is valid");
	}
	if (!mCursor.moveToPosition(position)) {
	    throw new IllegalStateException("couldn't move cursor to position " + position);
	}
	View v = convertView == null ? newView(mContext, mCursor, parent) : convertView;
	bindView(v, mContext, mCursor);
	return v;
    }

    public abstract View newView(Context context, Cursor cursor, ViewGroup parent);

    public abstract void bindView(View view, Context context, Cursor cursor);

    /**
     * Replaces the cursor and closes the old one.
     */
    public void changeCursor(Cursor cursor) {
	Cursor old = swapCursor(cursor);
	if (old != null) {
	    old.close();
	}
    }

    /**
     * Replaces the cursor without closing the old one, which is returned (null when the same
     * cursor is passed again).
     */
    public Cursor swapCursor(Cursor newCursor) {
	if (newCursor == mCursor) {
	    return null;
	}
	Cursor oldCursor = mCursor;
	mCursor = newCursor;
	if (newCursor != null) {
	    mRowIDColumn = newCursor.getColumnIndexOrThrow("_id");
	    mDataValid = true;
	    notifyDataSetChanged();
	} else {
	    mRowIDColumn = -1;
	    mDataValid = false;
	    notifyDataSetInvalidated();
	}
	return oldCursor;
    }
}
