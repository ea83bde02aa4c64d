/*
 * Shows saved searches as rows with up to three lines: a quoted name, a specialty and a location.
 * Each line's parent container is hidden when its field is null. The list is held by reference:
 * setItems swaps it without notifying, while clear empties it, replaces it and notifies.
 */
package com.melsanex.directory.data.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsanex.directory.R;
import com.melsanex.directory.sqllite.data.DBRecentSearch;

import java.util.ArrayList;

public class RecentSearchListAdapter extends CommonBaseAdapter {
	private ArrayList<DBRecentSearch> mItems;

	public RecentSearchListAdapter(Context context) {
		super(context);
		mItems = new ArrayList<DBRecentSearch>();
	}
	
	public RecentSearchListAdapter(Context context, ArrayList<DBRecentSearch> recentSearchItems) {
		super(context);
		// Keeps the caller's list, not a copy.
		mItems =  recentSearchItems;
	}

	/**
	 * Does not notify observers; callers refresh the list themselves.
	 */
	public void setItems(ArrayList<DBRecentSearch> recentSearchItems) {
		mItems =  recentSearchItems;
	}
	
	public void clear() {
		// Empties the old list in place, which also affects any caller holding it, then starts a
		// fresh one.
		mItems.clear();
		mItems = new ArrayList<DBRecentSearch>();
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DBRecentSearch info = (DBRecentSearch) getItem(position);
		if (convertView == null) {// === inflate new View ===
			convertView = inflater.inflate(
					R.layout.directory_recent_search_list_item, parent, false);
		}

		TextView displayNameTV = (TextView) convertView
				.findViewById(R.id.name_text);
		TextView displaySpecialtyTV = (TextView) convertView
				.findViewById(R.id.specialty_text);
		
		// Visibility is set in both branches because rows are recycled: a container hidden for a
		// null field in one row must be shown again for the next. The parent is toggled rather
		// than the text view, so the whole container hides.
		if(info.getDisplayName() != null){
			((ViewGroup)displayNameTV.getParent()).setVisibility(View.VISIBLE);
			// Example: the display name cardio is shown as "cardio", in double quotes.
			displayNameTV.setText("\"" + info.getDisplayName()+ "\"");
		}else{
			((ViewGroup)displayNameTV.getParent()).setVisibility(View.GONE);
		}
		if(info.getSpecialtyName() != null){
			((ViewGroup)displaySpecialtyTV.getParent()).setVisibility(View.VISIBLE);
			displaySpecialtyTV.setText(info.getSpecialtyName());
		}else{
			((ViewGroup)displaySpecialtyTV.getParent()).setVisibility(View.GONE);
		}
		TextView displayLocationTV = (TextView) convertView
				.findViewById(R.id.location_text);
		if(info.getLocationName() != null){
			((ViewGroup)displayLocationTV.getParent()).setVisibility(View.VISIBLE);
			displayLocationTV.setText(info.getLocationName());
		}else{
			((ViewGroup)displayLocationTV.getParent()).setVisibility(View.GONE);
		}
		return convertView;
	}

}
