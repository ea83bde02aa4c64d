/*
 * Binds directory search results to a ListView. Any entry whose class is exactly String is drawn
 * as a section header that cannot be selected, and every other entry is drawn as a person row
 * showing name, specialty and an optional distance. getItemViewType makes that split, and
 * getViewTypeCount, isEnabled and getView all follow it, so headers can sit between result rows.
 * addAll refreshes the list, but clear and setSortByFirstName only show up once the list is next
 * redrawn.
 */
package com.melsanex.directory.data.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsanex.directory.R;
import com.melsanex.directory.data.DirectorySearchResult;
import com.melsanex.logger.EPOCLogger;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsAdapter<T extends DirectorySearchResult> extends
		CommonBaseAdapter {

	public static final int TYPE_SECTION_HEADER = 0;
	public static final int TYPE_SECTION_ROW = 1;
			
	/**
	 * With the two-argument constructor this is the caller's own list, so a change made through
	 * either reference shows up in both.
	 */
	public List<T> mList = null;
	private boolean mSortByFirstName = false;
	
	public SearchResultsAdapter(Context context) {
		super(context);
		this.mList = new ArrayList<T>();
	}

	public SearchResultsAdapter(Context context, List<T> results) {
		super(context);
		this.mList = results;
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int pos) {
		return mList.get(pos);
	}

    @Override
    public int getItemViewType(int position) {
        // String entries are section headers, everything else is a normal row
        if (getItem(position).getClass().equals(String.class))
            return TYPE_SECTION_HEADER;

        return TYPE_SECTION_ROW;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the distinct values getItemViewType returns, here 0 and 1, because ListView
        // expects each type to lie between 0 and the count minus one.
        return 2;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header positions return false, so taps on them are ignored.
        return getItemViewType(position) != TYPE_SECTION_HEADER;
    }

	/**
	 * The position doubles as the id, so ids shift whenever items are inserted or removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// ListView only hands back a convertView of the same view type, so a recycled header is
		// always a TextView and a recycled row always has the row's child views.
		if (getItemViewType(position) == TYPE_SECTION_HEADER) {
			// section header
			if (convertView == null) {
				vi = inflater.inflate(R.layout.directory_search_results_header_item, parent, false /* attachToRoot */);
			} 
			
			((TextView)vi).setText(""+getItem(position));
		}
		else {
			DirectorySearchResult item = (DirectorySearchResult) getItem(position);
	
			if (convertView == null) {
				vi = inflater.inflate(R.layout.directory_search_physician_favorites_list_item, parent, false);
			} 
	
			// get some views
			TextView name = (TextView) vi.findViewById(R.id.name_text);
			TextView occ = (TextView) vi.findViewById(R.id.occupation_text);

		    // First-name order gives "Ann Lee", otherwise the row shows "Lee, Ann".
		    if(mSortByFirstName)
		    	name.setText(item.getFirstName() + " "+item.getLastName());
		    else
		    	name.setText(item.getLastName() + ", "+item.getFirstName());
		    
		    occ.setText(item.getPrimarySpecialty());
		    // A recycled row may still show an earlier item's distance, so both branches set the
		    // visibility. A distance of 3.14159 shows as "3.14mi", and zero or less hides the
		    // view.
		    if (item.getDistance() > 0) {
		    	TextView distance = (TextView)vi.findViewById(R.id.distance_view);
		    	distance.setVisibility(View.VISIBLE);
		    	distance.setText(String.format("%.2f", item.getDistance()) + "mi");
		    } else {
		    	vi.findViewById(R.id.distance_view).setVisibility(View.GONE);
		    }
		    
		    EPOCLogger.e("Item's position= "+position);
		    EPOCLogger.e("Item's firstame= "+item.getFirstName());
		    EPOCLogger.e("Item's specilaity= "+item.getPrimarySpecialty());
		}

		return vi;
	}

	public void clear() {
		mList.clear();
	}

	/**
	 * Appends rather than replaces, so call clear first to show a fresh result set.
	 */
	public void addAll(List<T> s) {
		mList.addAll(s);
		notifyDataSetChanged();
	}

	/**
	 * Return all items in this adapter's list, including any
	 * which have filtered out.
	 */
	public List<T> getAllItems() {
		return mList;
	}
	
	/*
	 * set the name sorting order for current list
	 */
	public void setSortByFirstName(boolean sortByFirstName) {
		mSortByFirstName = sortByFirstName;
	}
	

}
