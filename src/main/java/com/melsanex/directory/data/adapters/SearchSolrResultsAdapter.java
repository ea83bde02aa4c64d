/*
 * Binds directory search results to a ListView with a single row type. Each row shows the person's
 * name in first-last order, the specialty, an optional distance and an indicator driven by the
 * item's text-user flag. Subclasses can change the row layout through getListItemLayout and turn
 * off distance handling through showLocation, and getView reads both on every bind. The list is
 * held by reference and filled through clear and addAll, and only addAll triggers a refresh.
 */
package com.melsanex.directory.data.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsanex.directory.R;
import com.melsanex.directory.data.DirectorySolrSearchResult;

import java.util.ArrayList;
import java.util.List;

public class SearchSolrResultsAdapter<T extends DirectorySolrSearchResult> extends
		CommonBaseAdapter {

	public static final int TYPE_SECTION_ROW = 0;

	/**
	 * With the two-argument constructor this is the caller's list itself, so clear and addAll
	 * change that list too.
	 */
	public List<T> mList = null;
	
	public SearchSolrResultsAdapter(Context context) {
		super(context);
		this.mList = new ArrayList<T>();
	}

	public SearchSolrResultsAdapter(Context context, List<T> results) {
		super(context);
		this.mList = results;
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int pos) {
		return mList.get(pos);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return TYPE_SECTION_ROW;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		DirectorySolrSearchResult item = (DirectorySolrSearchResult) getItem(position);

		// All rows are one type, so any recycled view already has the layout from
		// getListItemLayout.
		if (convertView == null)
			vi = inflater.inflate(getListItemLayout(), parent, false /* attachToRoot */);

		// get some views
		TextView name = (TextView) vi.findViewById(R.id.name_text);
		TextView occ = (TextView) vi.findViewById(R.id.occupation_text);

	    name.setText(item.getFirstName() + " "+item.getLastName());
	    occ.setText(item.getPrimarySpecialty());
	    // When showLocation returns false, the distance view is never touched and keeps whatever
	    // the layout defines. Otherwise a distance of 2.5 shows as "2.50mi".
	    if (showLocation() && item.getDistance() > 0) {
	    	TextView distance = (TextView)vi.findViewById(R.id.distance_view);
	    	distance.setVisibility(View.VISIBLE);
	    	distance.setText(String.format("%.2f", item.getDistance()) + "mi");
	    } else if (showLocation()) {
	    	vi.findViewById(R.id.distance_view).setVisibility(View.GONE);
	    }
	    
	    // Set in both branches because a recycled row may still carry the previous item's state.
	    if (item.getIsAthenaTextUser()) {
	    	vi.findViewById(R.id.at_user).setVisibility(View.VISIBLE);
	    } else {
	    	vi.findViewById(R.id.at_user).setVisibility(View.GONE);
	    }

		return vi;
	}
	
	/**
	 * Subclasses override this to return false for layouts where distance should not be handled.
	 */
	protected boolean showLocation() { return true; }

	/**
	 * Get the search result list item layout
	 * @return the layout resource id used for each row
	 */
	protected int getListItemLayout() {
		return R.layout.directory_search_physician_favorites_list_item;
	}

	public void clear() {
		mList.clear();
	}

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
}
