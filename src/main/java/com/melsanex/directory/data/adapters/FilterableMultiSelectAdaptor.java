/*
 * Lists named items as selectable rows, some of which can be locked, and delegates filtering to a
 * BaseFilter. Each item gets a SelectableItem wrapper, kept in list order and in a map keyed by
 * display name. The filter holds the raw items and decides which rows are shown; getItem maps a
 * shown item back to its wrapper through that name. Selection and locking change by item or by
 * name, then observers are notified so rows redraw. Because lookup goes by display name, two items
 * with the same name share one map entry: the later one wins.
 */
package com.melsanex.directory.data.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.melsanex.directory.R;
import com.melsanex.directory.data.Named;
import com.melsanex.directory.data.filters.BaseFilter;
import com.melsanex.directory.data.filters.ContainsSearchFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterableMultiSelectAdaptor<T extends Parcelable & Named> extends
		CommonBaseAdapter implements Filterable {

	/**
	 * Source of the shown rows; getCount, getItem and getFilter all go through it.
	 */
	private BaseFilter<T> mFilter;
	private ArrayList<SelectableItem<T>> mAllSelectableItems;
	/**
	 * Wrappers locked by the latest lock call, kept so the next lock call can unlock them.
	 */
	private ArrayList<SelectableItem<T>> mLockedItems;
	/**
	 * Display name to wrapper, added to by the constructor and by setItems.
	 */
	private Map<String, SelectableItem<T>> mItemMap;

	public FilterableMultiSelectAdaptor(Context context, List<T> allItemsView,
			BaseFilter<T> filter) {
		super(context);
		mAllSelectableItems = new ArrayList<SelectableItem<T>>();
		mLockedItems = new ArrayList<SelectableItem<T>>();
		mItemMap = new HashMap<String, SelectableItem<T>>();

		for (T items : allItemsView) {
			SelectableItem<T> item = new SelectableItem<T>(items);
			mAllSelectableItems.add(item);
			mItemMap.put(items.getDisplayName(), item);
		}

		// Without a filter argument a ContainsSearchFilter is built over the items; a given filter
		// is instead initialised with the items and this adapter.
		if (filter == null) {
			mFilter = new ContainsSearchFilter<T>(allItemsView, this);
		} else {
			filter.initialize(allItemsView, this);
			mFilter = filter;
		}
	}

	public FilterableMultiSelectAdaptor(Context context, List<T> allItemsView) {
		this(context, allItemsView, null);
	}

	/**
	 * A null filter is ignored. Otherwise the new filter is initialised with every wrapped item in
	 * its current order, selected or not.
	 */
	public void setFilter(BaseFilter<T> filter) {
		if (filter != null) {
			List<T> allUnselectedItems = new ArrayList<T>(
					mAllSelectableItems.size());
			for (SelectableItem<T> i : mAllSelectableItems) {
				allUnselectedItems.add(i.getWrappedItem());
			}
			filter.initialize(allUnselectedItems, this);
			mFilter = filter;
		}
	}

	/**
	 * New wrappers start with selection and lock off, and the map entries for these names are
	 * replaced. The filter is reinitialised before the notification, so getCount reads the new
	 * filtered set.
	 */
	public void setItems(List<T> allItemsView) {
		mAllSelectableItems.clear();
		for (T items : allItemsView) {
			SelectableItem<T> item = new SelectableItem<T>(items);
			mAllSelectableItems.add(item);
			mItemMap.put(items.getDisplayName(), item);
		}

		mFilter.initialize(allItemsView, this);

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mFilter.getFilteredItemCount();
	}

	/**
	 * The position indexes the filter's shown list, not mAllSelectableItems; the shown item is
	 * turned back into its wrapper by display name.
	 */
	@Override
	public SelectableItem<T> getItem(int position) {
		T item = mFilter.getFilteredItems().get(position);
		return mItemMap.get(item.getDisplayName());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			int fileId = R.layout.single_select_item;
			convertView = inflater.inflate(fileId, parent, false);
		}

		SelectableItem<T> item = getItem(position);
		TextView text = (TextView) convertView.findViewById(R.id.item_name);

		// Locked rows lose the selector background and get gray text; unlocked rows get both back,
		// which matters when a row view is recycled.
		if (item.isLocked()) {
			convertView.setBackgroundResource(0);
			text.setTextColor(convertView.getResources().getColor(
					R.color.directory_gray));
		} else {
			convertView.setBackgroundResource(R.drawable.directory_list_selector);
			text.setTextColor(Color.BLACK);
		}

		text.setText(item.getWrappedItem().getDisplayName());

		// Called after the text and color are set, so the filter's styling works on the final row.
		mFilter.applyFilteredStyling(text, position);

		return convertView;
	}

	public void clear() {
		mLockedItems.clear();
		mAllSelectableItems.clear();
	}

	/**
	 * Names missing from the map are skipped; an empty list returns without notifying.
	 */
	public void selectAllItems(List<T> items) {
		if (items.isEmpty()) {
			return;
		}
		for (T item : items) {
			SelectableItem<T> item2 = mItemMap.get(item.getDisplayName());
			if (item2 != null) {
				item2.setSelected(true);
			}
		}
		notifyDataSetChanged();
	}

	public void selectAllItemsByName(List<String> items) {
		for (String item : items) {
			SelectableItem<T> item2 = mItemMap.get(item);
			if (item2 != null) {
				item2.setSelected(true);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Unlocks whatever the previous lock call locked, then locks and selects each named item.
	 * Example: locking A and B, then only B, leaves only B locked, while A stays selected.
	 */
	public void lockAllItemsByName(List<String> items) {
		for (SelectableItem<T> locked : mLockedItems) {
			locked.setLocked(false);
		}
		mLockedItems.clear();

		for (String item : items) {
			SelectableItem<T> item2 = mItemMap.get(item);
			if (item2 != null) {
				item2.setSelected(true);
				item2.setLocked(true);
				mLockedItems.add(item2);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Like lockAllItemsByName, except that the items are locked without being selected.
	 */
	public void lockAllItems(List<T> items) {
		for (SelectableItem<T> locked : mLockedItems) {
			locked.setLocked(false);
		}
		mLockedItems.clear();

		for (T item : items) {
			String itemName = item.getDisplayName();
			SelectableItem<T> item2 = mItemMap.get(itemName);
			if (item2 != null) {
				item2.setLocked(true);
				mLockedItems.add(item2);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Locked items are deselected too; their lock flag is left as it is.
	 */
	public void deselectAllItems(List<T> items) {
		for (T item : items) {
			SelectableItem<T> item2 = mItemMap.get(item.getDisplayName());
			if (item2 != null) {
				item2.setSelected(false);
			}
		}

		notifyDataSetChanged();
	}

	public void deselectAllItemsByName(List<String> items) {
		for (String item : items) {
			SelectableItem<T> item2 = mItemMap.get(item);
			if (item2 != null) {
				item2.setSelected(false);
			}
		}

		notifyDataSetChanged();
	}

	/**
	 * Internal class used to wrap items and store selection status
	 */
	public static class SelectableItem<T extends Parcelable & Named> {
		private T item;
		private boolean isSelected;

		private boolean isLocked = false;

		public SelectableItem(T item, boolean isSelected) {
			this.item = item;
			this.isSelected = isSelected;
		}

		public SelectableItem(T item) {
			this(item, false);
		}

		public T getWrappedItem() {
			return item;
		}

		public boolean isSelected() {
			return isSelected;
		}

		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}

		public boolean isLocked() {
			return isLocked;
		}

		public void setLocked(boolean isLocked) {
			this.isLocked = isLocked;
		}
	}

	public ArrayList<T> getAllSelectedItems() {
		ArrayList<T> items = new ArrayList<T>();
		for (SelectableItem<T> item : mAllSelectableItems) {
			if (item.isSelected) {
				items.add(item.getWrappedItem());
			}
		}
		return items;
	}

	/**
	 * The order follows the list given to the latest lock call.
	 */
	public ArrayList<T> getAllLockedItems() {
		ArrayList<T> items = new ArrayList<T>();
		for (SelectableItem<T> item : mLockedItems) {
			items.add(item.getWrappedItem());
		}
		return items;
	}

	public int getAllSelectedItemsCount() {
		int count = 0;
		for (SelectableItem<T> item : mAllSelectableItems) {
			if (item.isSelected) {
				count++;
			}
		}
		return count;
	}

	protected List<T> getAllFilteredItemsView() {
		return new ArrayList<T>(mFilter.getFilteredItems());
	}

	/*
	 * Returns the number of Items which were added by the user
	 */
	public int getAddedItemsCount() {
		// Counts selected items that are not locked. Example: 5 selected, 2 of them locked, gives
		// 3.
		int count = 0;
		for (SelectableItem<T> item : mAllSelectableItems) {
			if (item.isSelected && !item.isLocked()) {
				count++;
			}
		}
		return count;
	}

	@Override
	public Filter getFilter() {
		return mFilter;
	}

	public void clearFilter() {
		mFilter.clearFilter();
	}
}
