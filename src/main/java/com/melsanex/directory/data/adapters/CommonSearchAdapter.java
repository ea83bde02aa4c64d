package com.melsanex.directory.data.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsanex.directory.R;
import com.melsanex.directory.data.Named;

import java.util.ArrayList;
import java.util.List;

/**
 * Result list of a search screen: one line per item showing its display name. The list is
 * replaced as a whole by setListItems whenever a new query result arrives.
 */
public class CommonSearchAdapter<T extends Named> extends CommonBaseAdapter {

	private List<T> mItems = new ArrayList<T>();

	public CommonSearchAdapter(Context context) {
		super(context);
	}

	public void setListItems(List<T> items) {
		mItems = items != null ? items : new ArrayList<T>();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public T getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.directory_simple_list_item, parent, false);
		}
		((TextView) convertView).setText(mItems.get(position).getDisplayName());
		return convertView;
	}

	@Override
	public void clear() {
		mItems = new ArrayList<T>();
		notifyDataSetChanged();
	}
}
