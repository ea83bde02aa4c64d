/*
 * Flattens an ordered list of ListGroup objects into one scrolling list: each group takes
 * getSize() consecutive positions, a title header first and then either its single fixed view or
 * every row of its nested adapter. getView, isEnabled, getItemViewType and getItem each walk the
 * groups in order, adding group sizes to a running start index until the position falls inside one
 * group. Each row also gets the header, footer or item background resource set through the
 * setters, and those setters must be called before rows are drawn.
 */
package com.melsanex.stm.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;

import java.util.ArrayList;

/**
 * Adapter that shows a list of ListGroups, each one as a header row followed
 * by its own rows.
 */
public class GroupedListAdapter extends BaseAdapter {
	/**
	 * Returned by getItemViewType when a position inside a group is neither its header, a simple
	 * group's content row nor a nested adapter row.
	 */
	public static final int INVALID_TYPE = -1;

	ArrayList<ListGroup> mGroups;
	View mHeader = null;
	Context mContext = null;
	/**
	 * Background drawables applied in getView: mHeaderRes on headers, mFooterRes on the last row
	 * of each group, mItemRes on the other nested rows; each stays 0 until its setter is called.
	 */
	private int mHeaderRes;
	private int mFooterRes;
	private int mItemRes;

	public GroupedListAdapter(Context context) {
		mContext = context;
		mGroups = new ArrayList<ListGroup>();
	}

	public void setHeaderResource(int resource) {
		mHeaderRes = resource;
	}

	public void setFooterResource(int resource) {
		mFooterRes = resource;
	}

	public void setItemResource(int resource) {
		mItemRes = resource;
	}

	public void addGroup(ListGroup newGroup) {
		mGroups.add(newGroup);
	}

	@Override
	public int getCount() {
		// Same total as summing group.getSize(): a simple group counts 2 (header plus view), and
		// an adapter group with 3 rows counts 4.
		int result = 0;

		for (ListGroup group : mGroups) {
			if (group.isSimple())
				result += 2;
			else
				result += group.getAdaper().getCount() + 1; // for an added
															// title
		}

		return result;
	}

	protected void setResource(View view, int res, boolean ignorePadding) {
		// listview messes with backgrounds (yes, even on the phones) this
		// mitigates this by storing and setting padding
		int padLeft = 0;
		int padRight = 0;
		int padTop = 0;
		int padBottom = 0;
		if (!ignorePadding) {
			padLeft = view.getPaddingLeft();
			padRight = view.getPaddingRight();
			padTop = view.getPaddingTop();
			padBottom = view.getPaddingBottom();
		}

		// A new background can bring its own padding and replace the view's, so the padding read
		// above is put back afterwards.
		view.setBackgroundResource(res);

		if (!ignorePadding)
			view.setPadding(padLeft, padTop, padRight, padBottom);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Example: a simple group (size 2) then an adapter group of 3 rows (size 4); position 3
		// fails 2 > 3, so startIndex becomes 2, then 4 + 2 > 3 gives groupIndex 1, which is nested
		// row 0.
		int startIndex = 0;
		for (int i = 0; i < mGroups.size(); i++) {
			ListGroup group = mGroups.get(i);

			if (group.getSize() + startIndex > position) {
				int groupIndex = position - startIndex;

				// logic fairly lightweight if
				// only dealing with two level
				if (groupIndex == 0) {
					View returnView = null;

					// All headers share view type 0, so a recycled view here came from a header
					// row and still holds R.id.header_text.
					if (convertView != null) {
						TextView text = (TextView) convertView
								.findViewById(R.id.header_text);
						text.setText(group.getTitle());
					} else {
						convertView = getHeader(group.getTitle());
					}
					returnView = convertView;

					setResource(returnView, mHeaderRes, false);
					return returnView;
				} else if (groupIndex == 1 && group.isSimple()) {
					convertView = group.getView();
					setResource(convertView, mFooterRes, false);
					return convertView;
				} else if (!group.isSimple()) {
					// just a nested adapter
					convertView = group.getView(groupIndex - 1, convertView,
							parent);

					// In the example above, groupIndex 3 equals size 4 minus 1, so the third
					// nested row gets the footer background.
					if (groupIndex == group.getSize() - 1)
						setResource(convertView, mFooterRes, false);
					else
						setResource(convertView, mItemRes, false);
					return convertView;
				} else {
					// hit an INVALID_TYPE. no sense to do the rest
					EPOCLogger.e("TAG", "What a Terrible Failure");
					break;
				}
			}
			startIndex += group.getSize();
		}

		return null;
	}

	@Override
	public int getViewTypeCount() {
		// One shared type for headers plus one per group; the count changes if groups are added
		// after the adapter is attached.
		return mGroups.size() + 1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		int startIndex = 0;
		for (int i = 0; i < mGroups.size(); i++) {
			ListGroup group = mGroups.get(i);

			if (group.getSize() + startIndex > position) {
				int groupIndex = position - startIndex;

				// Headers and a simple group's fixed view cannot be selected; only nested adapter
				// rows past the header can.
				if (!group.isSimple() && groupIndex > 0)
					return true;

				return false;
			}
			startIndex += group.getSize();
		}

		return false;
	}

	@Override
	public int getItemViewType(int position) {
		int startIndex = 0;
		for (int i = 0; i < mGroups.size(); i++) {
			ListGroup group = mGroups.get(i);

			if (group.getSize() + startIndex > position) {
				int groupIndex = position - startIndex;

				// headers share type 0, each group's rows get their own type
				if (groupIndex == 0)
					return 0;
				else if ((groupIndex == 1 && group.isSimple())
						|| !group.isSimple())
					return 1 + i;
				else
					EPOCLogger.e("TAG", "What a Terrible Failure");

				return INVALID_TYPE;
			}

			startIndex += group.getSize();
		}

		return 0;
	}

	@Override
	public Object getItem(int position) {
		int startIndex = 0;
		for (int i = 0; i < mGroups.size(); i++) {
			ListGroup group = mGroups.get(i);

			if (group.getSize() + startIndex > position) {
				int groupIndex = position - startIndex;

				// Subtracts 1 to skip the header, so groupIndex 1 reads item 0 of the nested
				// adapter.
				if (!group.isSimple() && groupIndex > 0)
					return group.getAdaper().getItem(groupIndex - 1);

				return null;
			}
			startIndex += group.getSize();
		}

		return null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are flat positions, so a row's id changes when rows are added to an earlier group.
		return position;
	}

	protected View getHeader(String txt) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so layout params from the header layout's root are not
		// applied.
		View layout = inflater.inflate(R.layout.list_group_head, null);
		TextView text = (TextView) layout.findViewById(R.id.header_text);
		text.setText(txt);
		return layout;
	}
}
