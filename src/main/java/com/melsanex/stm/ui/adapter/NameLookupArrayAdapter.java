/*
 * Backs a searchable list or drop-down of colleagues and messageable groups. reload keeps a full
 * copy of the entries in oldList and a displayed copy in the adapter, and the Filter from
 * getFilter rebuilds the displayed copy from oldList on each search. getView and getDropDownView
 * both go through getItemView, which reuses row views through ViewHolder tags and picks
 * bindColleague or bindGroup by whether the entry's group id is -1. setFilteredCollIdList supplies
 * ids that the filter drops from its results, and an optional OnEmptyListener hears whether a
 * non-empty search matched nothing.
 */
package com.melsanex.stm.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.data.model.STColleague;
import com.melsanex.stm.data.model.STDataConstants;
import com.melsanex.stm.data.model.STGroup;
import com.melsanex.stm.io.net.colleagues.ProfilePicLoader;
import com.melsanex.stm.ui.custom.STAvatarIcon;
import com.melsanex.stm.ui.custom.STColleagueListEntry;
import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Iterator;

public class NameLookupArrayAdapter extends ArrayAdapter<STColleagueListEntry> implements Filterable{
	/**
	 * Width passed to each entry's toCharSequence when the filter converts a picked entry into
	 * text.
	 */
	private int mWidth;
	private int mItemLayout;
	/**
	 * Told after every published filter result; while null, no one is told.
	 */
	OnEmptyListener mEmptyListener;
	/**
	 * User or group ids left out of filter results; filled by setFilteredCollIdList.
	 */
	private int[] mFilteredCollIdList;
	private ProfilePicLoader profilePicLoader;

	/**
	 * Unfiltered source that performFiltering searches; the adapter's own list holds only the
	 * current matches.
	 */
	protected ArrayList<STColleagueListEntry> oldList;

	public NameLookupArrayAdapter(Context context) {
	    super(context, -1);
	}

	/**
	 * Colleague-only variant: groups are passed as null, so none are listed.
	 */
	public NameLookupArrayAdapter(Context context, int layoutResourceId, ArrayList<STColleague> colleagues, int width) {
	    super(context, layoutResourceId);
	    mWidth = width;
	    mItemLayout = layoutResourceId;
	    profilePicLoader = ProfilePicLoader.getInstance(context);
	    oldList = new ArrayList<>();
	    reload(colleagues, null);
	}

	public NameLookupArrayAdapter(Context context, int layoutResourceId, ArrayList<STColleague> colleagues, ArrayList<STGroup> groups, int width) {
	    super(context, layoutResourceId);
	    mWidth = width;
	    mItemLayout = layoutResourceId;
	    profilePicLoader = ProfilePicLoader.getInstance(context);
	    oldList = new ArrayList<>();
	    reload(colleagues, groups);
	}

	/**
	 * Returning false makes the list ask isEnabled for each row, so the availability check there
	 * takes effect.
	 */
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Rebuilds both lists from scratch, with colleagues first and then only the groups that report
	 * isMessageable. Each item gets two separate entry objects, one for oldList and one for the
	 * display, so filtering can clear the display without touching the full list. Either argument
	 * may be null.
	 */
	public void reload(ArrayList<STColleague> colleagues, ArrayList<STGroup> groups) {
		oldList.clear();
		clear();
		if (colleagues != null) {
			for (STColleague c : colleagues) {
				// initialize the list of all items; this one stays unchanged while
				// Filter modifies the displayed list of items
				oldList.add(new STColleagueListEntry(c, getContext()));
				add(new STColleagueListEntry(c, getContext()));
			}
		}
		if (groups != null) {
			for (STGroup g : groups) {
				if (g.isMessageable()) {
					oldList.add(new STColleagueListEntry(g, getContext()));
					add(new STColleagueListEntry(g, getContext()));
				}
			}
		}
		this.notifyDataSetChanged();
	}

	/**
	 * Unlike the other reload, oldList and the displayed list share the same entry objects here.
	 */
	public void reload(ArrayList<STColleagueListEntry> items) {
		oldList.clear();
		oldList.addAll(items);
		clear();
		addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    return getItemView(position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
	    return getItemView(position, convertView, parent);
	}


    /**
     * Fills a colleague row: specialty, display name, a status line only for busy or blocked
     * states, initials on the avatar, then a profile picture request for the avatar view.
     */
    private void bindColleague(STColleagueListEntry entry,  ViewHolder holder) {

    	holder.specialtyText.setVisibility(View.VISIBLE);

    	holder.specialtyText.setText(entry.getSpecialty());

		if (holder.name != null) {
			// Name parts that are null or the literal text "null" are skipped. For example, first
			// "Ann" with last "null" gives "Ann ", and both missing gives "Unnamed".
			String fullName="";
			if (entry.getFirstName()!=null && !entry.getFirstName().equals("null")) fullName = entry.getFirstName() + " ";
			if(entry.getLastName()!=null && !entry.getLastName().equals("null")) fullName+=entry.getLastName();
			if(fullName.length()==0) fullName="Unnamed";
			holder.name.setText(fullName);
			holder.name.setTextColor(entry.getTextColor());
		}

		if (holder.statusText!= null) {
			// status 1 shows the busy icon, status 3 the unavailable icon
			if (entry.getStatus() == STDataConstants.AVAILABILITY_STATE_BUSY || entry.getStatus() == STDataConstants.AVAILABILITY_STATE_BLOCKED) {
				holder.statusText.setVisibility(View.VISIBLE);
				holder.statusText.setText(entry.getStatusText(true));

				int statusDrawable = (entry.getStatus() == STDataConstants.AVAILABILITY_STATE_BUSY)?R.drawable.colleague_busy_normal:R.drawable.ic_colleague_unavail_normal;
				holder.statusText.setCompoundDrawablesWithIntrinsicBounds(statusDrawable, 0, 0, 0);
			}
			else
			{
			    // Rows are recycled, so the status line must be hidden explicitly when an earlier
			    // binding showed it.
			    holder.statusText.setVisibility(View.GONE);
			}
		}
		// set avatar visible, write initials
        holder.avatar.setVisibility(View.VISIBLE);
        holder.avatar.setText(entry.getInitials());

		profilePicLoader.loadProfilePic(holder.avatar, entry.getProfilePicUrl());
    }

    /**
     * Group rows show only the name, taken from getFirstName, and hide the specialty, status and
     * avatar views that a recycled colleague row may have shown.
     */
    private void bindGroup(STColleagueListEntry entry, ViewHolder holder) {
		holder.specialtyText.setVisibility(View.GONE);
		if (holder.name != null) {
			holder.name.setText(entry.getFirstName());
			holder.name.setTextColor(entry.getTextColor());
		}
		if (holder.statusText!= null) {
        	holder.statusText.setVisibility(View.GONE);
        }
        holder.avatar.setVisibility(View.GONE);
    }

	/**
	 * Inflates the row layout only when no recycled view is given, and stores the looked-up
	 * children as the view's tag so later binds skip findViewById. The bind methods null-check
	 * name and statusText, so a layout may omit those two, while specialtyText and avatar are used
	 * directly.
	 */
	private View getItemView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View view;
	    ViewHolder holder;

	    if (convertView == null) {
	        view = inflater.inflate(mItemLayout, parent, false);

	        holder = new ViewHolder();
	        holder.name = (TextView)view.findViewById(R.id.coll_name);
	        holder.specialtyText  = (TextView) view.findViewById(R.id.coll_specialty);
	        holder.statusText = (TextView) view.findViewById(R.id.coll_status);
	        holder.avatar =  (STAvatarIcon) view.findViewById(R.id.coll_avatar);

	        view.setTag(holder);

	    } else {
	        view = convertView;
	        holder = (ViewHolder) view.getTag();
	    }


	    STColleagueListEntry entry = getItem(position);
		// A group id of -1 marks a colleague entry; any other value is a group.
		if (entry.getGroupId() == -1) {
			bindColleague(entry, holder);
		} else {
			bindGroup(entry, holder);
		}

	    return view;
	}

	/**
	 * Positions at or past getCount are reported as enabled instead of being read, which avoids
	 * indexing beyond the displayed list.
	 */
	@Override
	public boolean isEnabled(int position) {
	    /*
	     * Disables entries whose status is 2, 3 or 4.
	     */
		return position >= getCount()
				|| (getItem(position).getStatus() != STDataConstants.AVAILABILITY_STATE_PENDING
				&& getItem(position).getStatus() != STDataConstants.AVAILABILITY_STATE_BLOCKED
				&& getItem(position).getStatus() != STDataConstants.AVAILABILITY_STATE_BLOCKEDBYCOLLEAGUE);
	}
	
	/**
	 * Parses the string ids into mFilteredCollIdList; null or empty input leaves an empty array,
	 * and an id that fails to parse is logged and leaves 0 in its slot. The displayed rows change
	 * only on the next filter run, because notifyDataSetChanged does not refilter.
	 */
	public void setFilteredCollIdList(String[] mCollIdList) {
		mFilteredCollIdList = new int[] {};
		if (mCollIdList != null && mCollIdList.length > 0) {
			mFilteredCollIdList = new int[mCollIdList.length];
			for (int i = 0; i < mCollIdList.length; i++) {
				try {
					mFilteredCollIdList[i] = Integer.valueOf(mCollIdList[i]);
				} catch (NumberFormatException  e) {
					EPOCLogger.d("Wrong id format: " + mCollIdList[i]);
				}
			}
		}
		this.notifyDataSetChanged();
	}

	/**
	 * Linear scan; -1 never counts as excluded, even when it is in the list.
	 */
	private boolean isFilteredColleague(int collId) {
		for (int id : mFilteredCollIdList) {
			if (collId == id && collId != -1) {
				return true;
			}
		}
		return false;
	}

	/**
     * Creates a filter that matches colleagues by first or last name and groups by their text.
     *
     * @return a filter used to constrain data
     */
	@Override
    public Filter getFilter() {
        // performFiltering runs on the Filter's worker thread and only reads oldList;
        // publishResults then runs on the UI thread and replaces the displayed list.
        Filter nameFilter = new Filter() {
            
            /** 
             * Filters the contact list based on the constraint which is the search text and 
             * returns the filtered list.
             * 
             * @param  constraint: The string that contains the text to be searched
             * 
             * @return FilterResults object: The object that stores the values(filtered list) 
             *                               and count(size) after the processing is performed.          
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String filterSeq;
                ArrayList<STColleagueListEntry> filteredColleagues = new ArrayList<STColleagueListEntry>();
                
                
                // A null constraint gives an empty result, which clears the display.
                if (constraint != null) {
                	// Lowercased and trimmed once; the names below are lowercased too, so matching
                	// ignores case.
                	filterSeq = constraint.toString().toLowerCase().trim();

                	for (int i = 0; i < oldList.size(); i++) {
                        if (oldList.get(i).getGroupId() == -1) {
                        	if (!isFilteredColleague(oldList.get(i).getUserId())) {
                        		
                        		String firstName = oldList.get(i).getFirstName();
                        		if (firstName == null) {
                        			firstName = "";
                        		} else {
                        			firstName = firstName.toLowerCase();
                        		}
                        		String lastName = oldList.get(i).getLastName();
                        		if (lastName == null) {
                        			lastName = "";
                        		} else {
                        			lastName = lastName.toLowerCase();
                        		}

								// every keyword must be a prefix of the first or the last name
								boolean bAdd = true;
                        		// For example, "jo sm" splits into "jo" and "sm", which matches
                        		// first "John" with last "Smith" but not first "Joan" with last
                        		// "Brown". An empty search splits into one empty keyword, and
                        		// every name starts with that, so every colleague not excluded
                        		// matches.
                        		Iterable<String> keywords = Splitter.on(CharMatcher.WHITESPACE).split(filterSeq);
								Iterator<String> iter;
								// The loop stops at the first keyword that is a prefix of neither
								// name.
								for (iter = keywords.iterator(); iter.hasNext() && bAdd;) {
									String keyword = iter.next();
									if (!firstName.startsWith(keyword) && !lastName.startsWith(keyword)) {
										bAdd = false;
									}
								}

								if (bAdd)
                        			filteredColleagues.add(oldList.get(i));
                        	}
                        } else {
                        	// Groups are checked by group id against the same excluded list. A
                        	// group matches when its text starts with the whole search string,
                        	// spaces included, not keyword by keyword.
                        	if (!isFilteredColleague(oldList.get(i).getGroupId())) {
                        		String firstName = oldList.get(i).getText();
                        		if (firstName == null) {
                        			firstName = "";
                        		} else {
                        			firstName = firstName.toLowerCase();
                        		}
                        		if (firstName.startsWith(filterSeq)) {
                        			filteredColleagues.add(oldList.get(i));
                        		}
                        	}
                        }
                    }
                }
                
                FilterResults results = new FilterResults();
                results.values = filteredColleagues;
                results.count = filteredColleagues.size();
            
                return results;
            }

            /**
             * Notifies the attached observers that the underlying data has been changed
             * and any View reflecting the data set should refresh itself.
             * 
             * @param  constraint: The text that was searched for in the list
             *         results: The filtered list
             * 
             * @return void     
             */
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
            	if (results != null)
            	{
		            // Only the displayed list is rebuilt from the result; oldList is left as it
		            // is.
		            clear();
		            
		            if (results.count > 0) {
                    
                        for (STColleagueListEntry entry : (ArrayList<STColleagueListEntry>) results.values) {
			                add(entry);
		                }

		                notifyDataSetChanged();
                    }
                    else
                    {

                    	// With no matches the list is invalidated instead of marked as changed.
                    	notifyDataSetInvalidated();
                    }


                    if (mEmptyListener!=null) {

                        // Empty is reported only for a non-empty search with no matches, so a
                        // cleared search always reports false.
                        boolean isEmpty = (results.values == null || ((ArrayList<STColleagueListEntry>) results.values).isEmpty())
                                && constraint != null && constraint.length() > 0;

                        mEmptyListener.onEmpty(isEmpty);
                    }
            	}
            }
            
            /** 
             * Returns a result specified by the list item. For example, if the list item is an 
             * object, this can return a specific attribute to use as the result.
             * 
             * @param  object: The object specified by the list item
             * 
             * @return CharSequence object: The string to represent the selected object
             *                                  
             */
            @Override
            public CharSequence convertResultToString(Object object) {
            	// Supplies the text placed in the input when an entry is picked; other objects
            	// fall back to the default conversion.
            	return object instanceof STColleagueListEntry ?
            			((STColleagueListEntry)object).toCharSequence(mWidth)
            		: super.convertResultToString(object);
            }
        };
        return nameFilter;
    }

	/**
	 * Receives, after each filter result, whether a non-empty search matched nothing.
	 */
	public interface OnEmptyListener {
		void onEmpty(boolean isEmpty);
	}

	public void setOnEmptyListener(OnEmptyListener listener) {
		mEmptyListener = listener;
	}

  /**
   * Child views looked up once per inflated row and kept as that row's tag.
   */
  public static class ViewHolder {
      TextView name;
      TextView specialtyText;
      TextView statusText;
      STAvatarIcon avatar;
      int status;
  }

}
