/*
 * Filters named items by a case-insensitive substring match on the display name and keeps the
 * items in their original order.
 */
package com.melsanex.directory.data.filters;

import android.os.Parcelable;
import android.widget.BaseAdapter;

import com.melsanex.directory.data.Named;

import java.util.ArrayList;
import java.util.List;

public class ContainsSearchFilter<T extends Parcelable & Named> extends BaseFilter<T> {

	public ContainsSearchFilter(List<T> initialData, BaseAdapter adapter) {
        super(initialData, adapter);
    }

	public ContainsSearchFilter() {
		super();
	}

	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();
        // Always filter from the complete list
        List<T> filteredNames = new ArrayList<T>();

        // With no constraint the complete list object itself is returned, so after publishing, the
        // filtered list and the full list are the same instance.
        if (constraint == null || constraint.length() == 0) {
            results.count = mAllItems.size();
            results.values = mAllItems;
        } else {
            // Lowercased in the default locale, as are the names below. For example, "ARD" matches
            // both "Cardiology" and "Standard Care".
            constraint = constraint.toString().toLowerCase();
            // To improve performance, should maintain (and add to) list.
            for (int index = 0; index < mAllItems.size(); index++) {
                if (mAllItems.get(index).getDisplayName().toLowerCase().contains(constraint.toString())) {
                	filteredNames.add(mAllItems.get(index));
                }
            }
            // Count and values always describe the same list, which BaseFilter.publishResults
            // casts back to a List.
            results.count = filteredNames.size();
            results.values = filteredNames;
        }
        return results;
	}
}
