/*
 * Base for list filters over named items. It keeps the full data and the current filtered subset.
 * After each filter pass it swaps in the new subset and tells the adapter to redraw. Subclasses
 * supply performFiltering and must put a List of T into the results for the default publishResults
 * to work.
 */
package com.melsanex.directory.data.filters;

import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.melsanex.directory.data.Named;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseFilter<T extends Named> extends Filter {
    protected List<T> mFilteredItems;
    protected List<T> mAllItems;
    protected BaseAdapter mAdapter;

    protected BaseFilter(List<T> initialData, BaseAdapter adapter) {
        initialize(initialData, adapter);
    }

    /**
     * Leaves the adapter null, so initialize must be called with a real adapter before any results
     * are published or clearFilter is used.
     */
    protected BaseFilter() {
    	initialize(Collections.<T>emptyList(), null);
	}

    public void initialize(List<T> initialData, BaseAdapter adapter) {
        // The full list is kept by reference, while the filtered list starts as a separate copy of
        // it.
        mAllItems = initialData;
        mFilteredItems = new ArrayList<T>(initialData);
        mAdapter = adapter;
    }
    

    /**
     * @return the list of data items which match the filter criteria
     */
    public List<T> getFilteredItems() {
        return mFilteredItems;
    }

    public int getFilteredItemCount() {
        return mFilteredItems.size();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint, FilterResults results) {
        mFilteredItems = (List<T>) results.values;
        mAdapter.notifyDataSetChanged();
    }

    public void clearFilter() {
    	// Leaves no items matched, rather than restoring the full list.
    	mFilteredItems = new ArrayList<T>();
    	mAdapter.notifyDataSetChanged();
    }

    public void applyFilteredStyling(TextView textView, final int position) {
        // Do nothing by default
    }
}
