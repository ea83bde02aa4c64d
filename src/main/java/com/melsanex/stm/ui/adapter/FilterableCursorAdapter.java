package com.melsanex.stm.ui.adapter;

import android.content.Context;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.data.securedb.SecureCursorAdapter;

import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.CursorWrapper;

/**
 * This subclass of CursorAdapter allows the user to hide and unhide 
 * any position in the Cursor.
 */
public abstract class FilterableCursorAdapter extends SecureCursorAdapter {
	
	FilterableCursorWrapper mCursor;
	
	public FilterableCursorAdapter(Context context, Cursor c) {
		// The cursor is always wrapped so that hide and unhide work. A null cursor stays null, and
		// hide() then only logs.
		super(context, c != null ? new FilterableCursorWrapper(c) : null);
		mCursor = (FilterableCursorWrapper) getCursor();
	}

	/**
	 * Hide a position in the Cursor, according to the current list of 
	 * filtered positions.
	 * 
	 * @param position
	 */
	public void hide(int position)
	{
		if (mCursor == null) {
			EPOCLogger.e("Cursor null!!");
		} else {
			mCursor.hide(position);
		}
	}

	/**
	 * Unhides a position in the unfiltered Cursor 
	 * (ie. takes raw position as parameter)
	 * 
	 * @param position
	 */
	public void unhide(int position)
	{
		mCursor.unhide(position);
	}
	
	@Override
	public Cursor swapCursor(Cursor cursor) {
		if(cursor != null) {
			// A swapped cursor gets a fresh wrapper, so positions hidden in the previous cursor no
			// longer apply.
			mCursor = new FilterableCursorWrapper(cursor);
			return super.swapCursor(mCursor);
		}
		
		return super.swapCursor(null);
	}

	public static class FilterableCursorWrapper extends CursorWrapper {

		/**
		 * Holds raw positions in the underlying cursor, not visible ones.
		 */
		private ArrayList<Integer> mFilteredPositions = new ArrayList<Integer>();

		private int pos = 0;

		public FilterableCursorWrapper(Cursor cursor) {
			super(cursor);
		}

		/**
		 * Adds a position to a list of filtered positions.
		 * The position should be according to the filtered list of positions.
		 * 
		 * @param position
		 */
		public void hide(int position) {
			// Converts the visible position to a raw one before storing it.
			mFilteredPositions.add(getFilteredPosition(position));
		}

		/**
		 * Hides the current position
		 */
		public void hideCurrent() {
			hide(pos);
		}

		/**
		 * Unhides a position in the unfiltered Cursor 
		 * (ie. takes raw position as parameter)
		 * 
		 * @param position
		 */
		public void unhide(int position) {
			// Boxing forces remove(Object), so a raw position is removed by value rather than
			// treated as a list index.
			mFilteredPositions.remove(new Integer(position));
		}

		/**
		 * Gets a position index within this cursor, but with the raw position within the unfiltered Cursor
		 */
		public int getFilteredPosition(int position) {
			int curr = position;
			for (int i = 0; i < super.getCount(); i++) {
				if (!mFilteredPositions.contains(i)) {
					if (--curr < 0)
						return i;
				}
			}
			return -1;
		}

		@Override
		public int getCount()
		{
			// Assumes the hidden entries are distinct and within the underlying cursor's range.
			return super.getCount() - mFilteredPositions.size();
		}

		@Override
		public boolean move(int offset)
		{
			// pos is the visible position. It is updated before the bounds check in
			// moveToPosition(), so a failed move still changes it.
			pos += offset;
			return moveToPosition(pos);
		}

		@Override
		public boolean moveToNext()
		{
			return moveToPosition(pos + 1);
		}

		@Override
		public boolean moveToPrevious()
		{
			return moveToPosition(pos - 1);
		}

		@Override
		public boolean moveToFirst()
		{
			return moveToPosition(0);
		}

		@Override
		public boolean moveToLast()
		{
			return moveToPosition(getCount()-1);
		}

		@Override
		public boolean moveToPosition(int position)
		{
			// An out-of-range position leaves pos unchanged and the underlying cursor unmoved.
			if (position >= getCount() || position < 0)
				return false;

			pos = position;

			return super.moveToPosition(getFilteredPosition(position));
		}

		@Override
		public int getPosition()
		{
			return pos;
		}
	}
}
