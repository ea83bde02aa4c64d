/*
 * Shows items as rows with a name, a specialty and a checkbox, keeping each item's selection flag
 * in a SelectableItem wrapper. Items are wrapped unselected on construction and in setItems.
 * Callers change flags through getItem(position).setSelected and read the result back with
 * getAllSelectedItems or getAllSelectedItemsCount.
 */
package com.melsanex.directory.data.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsanex.directory.R;
import com.melsanex.directory.data.DirectoryFavoriteItem;

import java.util.ArrayList;
import java.util.List;

public class EditDirectoryFavoritesListAdapter<T> extends CommonBaseAdapter {
	/**
	 * One wrapper per source item, in source order, so a list position is also an index here.
	 */
	protected ArrayList<SelectableItem<T>> mAllItems;

	public EditDirectoryFavoritesListAdapter(Context context,
			List<T> directoryFavoriteItems) {
		super(context);
		mAllItems = new ArrayList<SelectableItem<T>>();

		for (T item : directoryFavoriteItems) {
			SelectableItem<T> selectableItem = new SelectableItem<T>(item);
			mAllItems.add(selectableItem);
		}
	}

	/**
	 * Rewraps every item, so all earlier selections are dropped.
	 */
	public void setItems(List<T> directoryFavoriteItems) {
		mAllItems.clear();
		for (T item : directoryFavoriteItems) {
			SelectableItem<T> selectableItem = new SelectableItem<T>(item);
			mAllItems.add(selectableItem);
		}
		notifyDataSetChanged();
	}

	/**
	 * Unlike setItems, this does not notify observers.
	 */
	public void clear() {
		mAllItems.clear();
	}

	@Override
	public int getCount() {
		return mAllItems.size();
	}

	@Override
	public SelectableItem<T> getItem(int position) {
		return mAllItems.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.directory_delete_list_item,
					parent, false);

		}

		SelectableItem<T> itemContainer = mAllItems.get(position);
		// Wrapped items are cast to DirectoryFavoriteItem, so T must be that type at runtime or
		// this throws ClassCastException.
		DirectoryFavoriteItem info = (DirectoryFavoriteItem) itemContainer
				.getWrappedItem();

		TextView nameText = (TextView) convertView
				.findViewById(R.id.name_text);
		TextView specialtyText = (TextView) convertView
				.findViewById(R.id.occupation_text);

		// Example: last name Lee and first name Ann show as "Lee, Ann".
		nameText.setText(info.getLastName() + ", " + info.getFirstName());
		specialtyText.setText(info.getPrimarySpecialty());
		// Both branches set the drawable, so a recycled row never keeps the checkbox state of the
		// row it last showed.
		if (itemContainer.isSelected) {
			RelativeLayout stateLayout = (RelativeLayout) convertView;
			View stateImage = stateLayout
					.findViewById(R.id.selected_state);
			stateImage.setBackgroundResource(R.drawable.ic_checkbox);
		} else {
			RelativeLayout stateLayout = (RelativeLayout) convertView;
			View stateImage = stateLayout
					.findViewById(R.id.selected_state);
			stateImage.setBackgroundResource(R.drawable.ic_checkbox_empty);
		}
		return convertView;
	}

	/**
	 * Internal class used to wrap items and store selection status
	 */
	public static class SelectableItem<T> {
		private T item;
		private boolean isSelected;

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
	}

	/**
	 * Returns the selected items in list order, or an empty list when none is selected.
	 */
	public ArrayList<T> getAllSelectedItems() {
		ArrayList<T> items = new ArrayList<T>();
		for (SelectableItem<T> item : mAllItems) {
			if (item.isSelected) {
				items.add(item.getWrappedItem());
			}
		}
		return items;
	}

	public int getAllSelectedItemsCount() {
		int count = 0;
		for (SelectableItem<T> item : mAllItems) {
			if (item.isSelected) {
				count++;
			}
		}
		return count;
	}
}
