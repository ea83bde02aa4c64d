/*
 * Shows named items as single-text rows and narrows them with a case-insensitive substring match
 * on display names. Two lists are kept: the full set and the currently shown subset. getCount,
 * getItem and getView read only the subset, which publishResults replaces. Both fields start as
 * the same list until a filter result swaps in another.
 */
package com.melsanex.directory.data.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.melsanex.directory.R;
import com.melsanex.directory.data.Named;

import java.util.ArrayList;
import java.util.List;

public class FilterableAdapter<T extends Parcelable & Named> extends
		CommonBaseAdapter implements Filterable {

	private List<T> mFilteredItems;
	private List<T> mAllItems;

	public FilterableAdapter(Context context) {
		super(context);
		mFilteredItems = new ArrayList<T>();
		mAllItems = new ArrayList<T>();
	}

	public FilterableAdapter(Context context, List<T> items) {
		super(context);
		// Stores the caller's list itself, not a copy, as both the full and the shown set.
		mAllItems = items;
		mFilteredItems = items;
	}

	/**
	 * Clears the previous lists in place before adopting the new one, which also empties them for
	 * anyone else holding them; passing the list already held skips that clear.
	 */
	public void setItems(List<T> items) {
		if (mFilteredItems != items) {
			mFilteredItems.clear();
		}
		if (mAllItems != items) {
			mAllItems.clear();
		}
		mAllItems = items;
		mFilteredItems = items;
		notifyDataSetChanged();
	}

	/**
	 * Returns copies, so callers can change them without touching the adapter's lists.
	 */
	protected List<T> getAllItemsView() {
		return new ArrayList<T>(mAllItems);
	}

	protected List<T> getAllFilteredItemsView() {
		return new ArrayList<T>(mFilteredItems);
	}

	@Override
	public int getCount() {
		return mFilteredItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mFilteredItems.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.directory_simple_list_item,
					parent, false);

		}

		TextView cell = (TextView) convertView;
		T item = mFilteredItems.get(position);
		cell.setText(item.getDisplayName());

		return convertView;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Runs on the UI thread after performFiltering; the notification makes the list
				// redraw from the new subset.
				mFilteredItems = (List<T>) results.values;
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filteredResults = new FilterResults();
				ArrayList<T> filteredItems = new ArrayList<T>();

				// A null or empty constraint shows the full list again, by reference rather than
				// as a copy.
				if (constraint == null || constraint.length() == 0) {
					filteredResults.count = mAllItems.size();
					filteredResults.values = mAllItems;
				} else {
					// Both sides are lowercased: the constraint "Sm" matches "Smith" and
					// "Goldsmith" but not "Jones".
					constraint = constraint.toString().toLowerCase();

					for (int i = 0; i < mAllItems.size(); i++) {
						T s = mAllItems.get(i);
						if (s.getDisplayName().toLowerCase()
								.contains(constraint.toString())) {
							filteredItems.add(mAllItems.get(i));
						}
					}

					filteredResults.count = filteredItems.size();
					filteredResults.values = filteredItems;
				}

				return filteredResults;
			}
		};
	}

	public void clear() {
		mAllItems.clear();
		mFilteredItems.clear();
	}
}
