/*
 * Presents several BaseAdapters as one list, laid end to end in list order. Every position lookup
 * walks the children, keeping a running total of earlier child counts, and hands the matching
 * child the position minus that total. View types are shifted the same way, by the view type
 * counts of earlier children. Each child gets an observer in the constructor, so a change in any
 * child makes this adapter notify its own observers.
 */
package com.melsanex.stm.ui.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class CompositeAdapter extends BaseAdapter {

	/**
	 * Shared with the caller's list; its order fixes the order of rows and of view type ranges.
	 */
	private List<BaseAdapter> mAdapters;

	public boolean isSourceSet() {
		return mAdapters != null && !mAdapters.isEmpty();
	}

	/**
	 * The list must not be null, since it is iterated here; children added to it later get no
	 * observer.
	 */
	public CompositeAdapter(Context context, List<BaseAdapter> adapters) {
		super();

		mAdapters = adapters;

		for (BaseAdapter adapter : adapters) {
			adapter.registerDataSetObserver(new DataSetObserver() {

				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public int getCount() {
		int count = 0;
		if (isSourceSet()) {
			for (BaseAdapter adapter : mAdapters) {
				count += adapter.getCount();
			}
		}

		return count;
	}

	@Override
	public Object getItem(int position) {

		return itemFromPosition(position);
	}

	@Override
	public long getItemId(int position) {

		if (isSourceSet()) {

			int i = 0;
			for (BaseAdapter adapter : mAdapters) {

				// With child counts 3 and 5, position 4 fails the first child (3 > 4 is false), i
				// becomes 3, then it matches the second child at local position 1; a position past
				// the total falls through to 0.
				if (i <= position && adapter.getCount() + i > position) {

					return adapter.getItemId(position - i);
				}
				i += adapter.getCount();
			}
		}

		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Throws when no children are set; a position beyond the total returns null instead.
		if (!isSourceSet()) {
			throw new IllegalStateException("this should only be called when the cursor is valid");
		}

		View currentView = null;

		int i = 0;
		for (BaseAdapter adapter : mAdapters) {
			if (i <= position && adapter.getCount() + i > position) {

				currentView = adapter.getView(position - i, convertView, parent);
				break;
			}
			i += adapter.getCount();
		}

		return currentView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {

		if (!isSourceSet()) {
			throw new IllegalStateException("this should only be called when the cursor is valid");
		}

		View currentView = null;

		int i = 0;
		for (BaseAdapter adapter : mAdapters) {
			if (i <= position && adapter.getCount() + i > position) {

				currentView = adapter.getDropDownView(position - i, convertView, parent);
				break;
			}
			i += adapter.getCount();
		}
		return currentView;
	}

	/**
	 * Maps a child's own view type into this adapter's range by adding the view type counts of the
	 * children before it; with counts 2 and 3, type 1 of the second child becomes 3. Returns -1
	 * when the adapter is null or not among the children.
	 */
	public int convertViewType(int viewType, BaseAdapter adapter) {

		if (isSourceSet()) {

			int i = 0;
			for (BaseAdapter adapter2 : mAdapters) {

				if (adapter != null && adapter.equals(adapter2)) {
					return i + viewType;
				}
				i += adapter2.getViewTypeCount();
			}
		}

		return -1;
	}

	@Override
	public int getViewTypeCount() {
		int count = 0;
		if (isSourceSet()) {
			for (BaseAdapter adapter : mAdapters) {
				count += adapter.getViewTypeCount();
			}
		}

		return count;
	}

	@Override
	public int getItemViewType(int position) {

		if (isSourceSet()) {

			int i = 0;
			int viewTypeCount = 0;
			for (BaseAdapter adapter : mAdapters) {

				if (i <= position && adapter.getCount() + i > position) {

					// The offset keeps two children's types from sharing a number, given each
					// child keeps its types below its own count.
					return viewTypeCount + adapter.getItemViewType(position - i);
				}
				i += adapter.getCount();
				viewTypeCount += adapter.getViewTypeCount();
			}
		}

		return 0;
	}

	@Override
	public boolean hasStableIds() {

		return false;
	}

	public BaseAdapter adapterFromPosition(int position) {

		if (isSourceSet()) {

			int i = 0;
			for (BaseAdapter adapter : mAdapters) {

				if (i <= position && adapter.getCount() + i > position) {

					return adapter;
				}
				i += adapter.getCount();
			}
		}

		return null;
	}

	public int getLocalPosition(int position) {

		if (isSourceSet()) {

			int i = 0;
			for (BaseAdapter adapter : mAdapters) {

				if (i <= position && adapter.getCount() + i > position) {
					return position - i;
				}
				i += adapter.getCount();
			}
		}
		return 0;
	}

	public Object itemFromPosition(int position) {

		if (isSourceSet()) {

			int i = 0;
			for (BaseAdapter adapter : mAdapters) {

				if (i <= position && adapter.getCount() + i > position) {
					return adapter.getItem(position - i);
				}
				i += adapter.getCount();
			}
		}

		return null;
	}

	@Override
	public boolean isEnabled(int position) {

		BaseAdapter adapter = adapterFromPosition(position);

		if (adapter != null) {
			// Out-of-range positions have no child and are reported disabled.
			return adapter.isEnabled(getLocalPosition(position));
		} else {
			return false;
		}
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
}
