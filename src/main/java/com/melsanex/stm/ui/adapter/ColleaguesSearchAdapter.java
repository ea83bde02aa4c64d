/*
 * Shows colleague search results from a list that can grow through addAll. getView builds or
 * reuses a row with a ViewHolder and binds it from the result's colleague. Each row gets a name,
 * initials, a profile picture, a specialty and a busy or blocked status. It also gets an
 * enterprise label when the colleague is in the current user's enterprise. After each row is
 * built, the optional OnUpdateEnableList receives it, and the optional OnIsEnabledListener decides
 * which rows are enabled.
 */
package com.melsanex.stm.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STColleagueSearchResult;
import com.melsanex.stm.data.model.STDataConstants;
import com.melsanex.stm.io.net.colleagues.ProfilePicLoader;
import com.melsanex.stm.ui.custom.STAvatarIcon;
import com.melsanex.stm.ui.custom.STColleagueListEntry;
import com.melsanex.stm.user.STUser;

import java.util.List;

/**
 * List adapter for colleague search results.
 */
public class ColleaguesSearchAdapter<T extends STColleagueSearchResult> extends BaseAdapter {

    // List of values for ACTION view types
    public final static int ACTION_TYPE_VIEW_PENDING = 1;
    /**
     * These use the same values as in ColleagueRootAdapter, and getActionType returns one of them
     * or -1.
     */
    public final static int ACTION_TYPE_VIEW_BLOCKED = 2;

	public final static int VIEW_TYPE_COLLEAGUE = 0;

    private boolean hasPending = false;
    private boolean hasBlocked = false;
    
    private OnIsEnabledListener mIsEnabledListener = null;
	private OnUpdateEnableList mOnUpdateEnableList = null;

	private LayoutInflater mInflator;
    
    private Context mContext;
    
    /**
     * The list is stored by reference, so addAll also grows the list the caller passed in.
     */
    private List<STColleagueSearchResult> mList;
    
    private ProfilePicLoader profilePicLoader;
    
    public ColleaguesSearchAdapter(Context context, List<STColleagueSearchResult> list) {
        mContext = context;
        mList = list;
        mInflator = LayoutInflater.from(mContext);
        // The profile picture loader is fetched once per adapter through getInstance.
        profilePicLoader = ProfilePicLoader.getInstance(context);
    }

    
    /**
     * Interface to let the user decide if certain values should be grayed out or not
     *         
     */
    public interface OnIsEnabledListener {
        public boolean isEnabled(STColleagueSearchResult entry);
    }
    
    /**
     * Notifies container that the list needs to be updated
     *
     */
    public interface OnUpdateEnableList {
    	/**
    	 * Called with each row view right after getView has built and bound it.
    	 */
    	public void updateList(View v,  int position);
    }


    public void setIsEnabledListener(OnIsEnabledListener l) {
        mIsEnabledListener = l;
    }
    
    public void setUpdateEnableListListener(OnUpdateEnableList l){
    	mOnUpdateEnableList = l;
    }
    

    @Override
    public int getCount() {
       return mList.size();
    }


    @Override
    public Object getItem(int position) {

        return mList.get(position);
    }
    
    @Override
    public long getItemId(int position) {
    	// Every row reports id 0, so ids cannot tell rows apart.
    	return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View ret;
        // getItemViewType is not overridden, so BaseAdapter's default of 0 sends every row through
        // the colleague branch.
        switch (getItemViewType(position)) {
            case VIEW_TYPE_COLLEAGUE:
                ret = convertView;

                if (ret == null) {
                    ret = newView(mContext, parent);
                }

                bindView(ret, mContext, position);

                break;
                
            default:
            	ret = getActionView(mContext, convertView, parent, position);

            break;

        }

    	// This runs after binding, so the listener sees the finished row.
    	if (mOnUpdateEnableList != null){
    		mOnUpdateEnableList.updateList(ret, position);
    	}
        return ret;
    }
    
    private View getActionView(Context context, View convertView,ViewGroup parent, int data) {
			
	    View view;
	
	    if (convertView == null) {
	
	        view = LayoutInflater.from(context).inflate(R.layout.adap_coll_picker_action, parent, false);
	
	    } else {
	        view = convertView;
	    }
	
	    TextView action = (TextView) view.findViewById(R.id.action);
	
	    // Any row that is not the blocked action shows the pending title.
	    if (ACTION_TYPE_VIEW_BLOCKED == getActionType(data)) {
	        action.setText(R.string.blocked_title);
	    } else {
	        action.setText(R.string.pending_title);
	    }
	
	    return view;
	}

    
    private int getActionCount() {
        return 0 + (hasPending ? 1 : 0) + (hasBlocked ? 1 : 0);
    }

    public int getActionType(int position) {

        int actionCount = getActionCount();

        // Force this method to return an error code
        // rather than asking if a position is valid
        int actionPosStart = getCount() - actionCount;

        int type = -1;

        // getCount here counts only results, so the action range covers the last results
        // themselves. For example, 4 results with both flags set make position 2 pending and
        // position 3 blocked.
        if (actionCount > 0 && position >= actionPosStart) {

            type = ACTION_TYPE_VIEW_BLOCKED;

            // Normalize PEND POS
            // Find the actual position of PEND
            int pend = position - actionPosStart;

            if (pend == 0 && hasPending) {
                type = ACTION_TYPE_VIEW_PENDING;
            }

        }

        return type;
    }


    /**
     * Inflates the colleague layout and caches its views, including the enterprise label, in a
     * ViewHolder.
     */
    public View newView(Context context, ViewGroup group) {


        View view = null;
        
        view = mInflator.inflate(R.layout.adap_coll_picker_item, group, false);

        // bind references
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.name = (TextView) view.findViewById(R.id.coll_name);
        viewHolder.specialty = (TextView) view.findViewById(R.id.coll_specialty);
        viewHolder.statusText = (TextView) view.findViewById(R.id.coll_status);
		viewHolder.avatar = (STAvatarIcon) view.findViewById(R.id.coll_avatar);
		viewHolder.enterprise = (TextView) view.findViewById(R.id.coll_enterprise);
        view.setTag(viewHolder);

        return view;
    }

    public void bindView(View view, Context context, int position) {
        // A new list entry is built on every bind from the result's colleague.
        STColleagueListEntry curData = new STColleagueListEntry(mList.get(position).getColleague(), context);

        // Get the data

        ViewHolder viewHolder = (ViewHolder) view.getTag();

        if (viewHolder == null || curData == null) {
            return;
        }
        
        if (viewHolder.name != null) {
        	// set values
        	String name = "";
        	if (curData.getFirstName() != null && !curData.getFirstName().equals("null")) {
        		name = curData.getFirstName() + " ";
        	}
        	if (curData.getLastName() != null && !curData.getLastName().equals("null")) {
        		name = name.concat(curData.getLastName());
        	}
        	if (name.length() == 0) {
        		name = "Unnamed";
        	}
            viewHolder.name.setText(name);
        }

        // set text/icon colors and set specialty
        viewHolder.avatar.setText(curData.getInitials());
       
        viewHolder.avatar.setVisibility(View.VISIBLE);
        viewHolder.specialty.setVisibility(View.VISIBLE);
        
        // The avatar view and the colleague's picture URL go to the loader after the initials have
        // been set.
        profilePicLoader.loadProfilePic(viewHolder.avatar, curData.getProfilePicUrl());

        viewHolder.specialty.setText(curData.getSpecialty());
        viewHolder.specialty.setTextColor(curData.getTextColor());
        
        // set if in enterprise
        
        STUser user = STUser.getCurrentUser(); 
        // isInMyEnterprise is queried only for community-enterprise users, because &&
        // short-circuits. The label shows the current user's enterprise name, not a field of the
        // result.
        boolean inEnterprise = user.isCommunityEnterprise() && STAppControl.getInstance().getDatabase().isInMyEnterprise(curData.getUserId());
        if (inEnterprise){
        	viewHolder.enterprise.setVisibility(View.VISIBLE);
        	viewHolder.enterprise.setText(user.getEnterpriseName());
        } else {
        	viewHolder.enterprise.setVisibility(View.GONE);
        }
        
        // set status text and dot color (1: busy, 3: unavailable)
        if (viewHolder.statusText != null) {
            
            // The status label and icon appear only for busy or blocked colleagues, and the label
            // is hidden for every other state.
            if (curData.getStatus() == STDataConstants.AVAILABILITY_STATE_BUSY ||
                    curData.getStatus() == STDataConstants.AVAILABILITY_STATE_BLOCKED){
            	viewHolder.statusText.setVisibility(View.VISIBLE);
                viewHolder.statusText.setText(curData.getStatusText(true));
                int statusImageRes;
                if (curData.getStatus() == STDataConstants.AVAILABILITY_STATE_BUSY){
                	statusImageRes = R.drawable.colleague_busy_normal;
                } else {
                	statusImageRes = R.drawable.ic_colleague_unavail_normal;
                }
                viewHolder.statusText.setCompoundDrawablesWithIntrinsicBounds(statusImageRes, 0, 0, 0);
            } else {
                viewHolder.statusText.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Appends to the shared list and tells attached views to refresh.
     */
    public void addAll(List<T> results) {
		mList.addAll(results);
		notifyDataSetChanged();
	}

	public static class ViewHolder {
        TextView name;
        TextView specialty;
        TextView statusText;
        STAvatarIcon avatar;
        TextView enterprise;
    }

	@Override
    public boolean isEnabled(int position) {

    	// A row is enabled unless the listener says otherwise.
    	STColleagueSearchResult curData = (STColleagueSearchResult) getItem(position); 
        boolean enabled = true;

        if( mIsEnabledListener != null ) {
            enabled = mIsEnabledListener.isEnabled(curData);
        }
                
        return enabled;
    }

	@Override
	public boolean areAllItemsEnabled() {
		// With a listener set, some rows may be disabled, so ListView has to ask isEnabled for
		// each row.
		return mIsEnabledListener == null;
	}


}
