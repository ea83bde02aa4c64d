/*
 * Lists colleagues from a SQLCipher cursor, followed by up to two action rows that lead to the
 * pending and blocked lists. Positions fall into three ranges: invite rows first, then cursor
 * rows, then the action rows switched on by setHasPending and setHasBlocked. There are as many
 * invite rows as mInviteCursor holds, and none while it is null. getItemViewType decides the
 * range, and getView, getItem, getItemId and isEnabled all switch on it. Colleague rows bind from
 * the cursor, while other rows use the action layout and return no item.
 */
package com.melsanex.stm.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.data.model.STColleague;
import com.melsanex.stm.data.model.STDataConstants;
import com.melsanex.stm.data.securedb.SecureCursorAdapter;
import com.melsanex.stm.ui.custom.STAvatarIcon;
import com.melsanex.stm.ui.custom.STColleagueListEntry;

import net.sqlcipher.Cursor;

/**
 * Cursor adapter listing colleagues, followed by optional
 * "View Pending" and "View Blocked" action rows.
 */
public class ColleagueRootAdapter extends SecureCursorAdapter {

    // List of item view types

    public final static int VIEW_TYPE_INVITE = 2;
    /**
     * View type ids must stay within 0 to getViewTypeCount() minus 1, as ListView's view recycler
     * requires.
     */
    public final static int VIEW_TYPE_ACTION = 1;
    public final static int VIEW_TYPE_COLLEAGUE = 0;

    // List of values for ACTION view types
    public final static int ACTION_TYPE_VIEW_PENDING = 1;
    /**
     * These are action ids, and getItemId also returns them for action rows.
     */
    public final static int ACTION_TYPE_VIEW_BLOCKED = 2;

    private Context context;
    
    public ColleagueRootAdapter(Context context, Cursor c) {
        super(context, c);
        this.context = context;
    }

    /**
     * Interface to let the user decide if certain values should be grayed out or not
     *         
     */
    public interface OnIsEnabledListener {
        public boolean isEnabled(STColleagueListEntry entry);
    }

    /**
     * While no listener is set, every colleague row stays enabled.
     */
    private OnIsEnabledListener mIsEnabledListener = null;
    
    public void setIsEnabledListener(OnIsEnabledListener l) {
        this.mIsEnabledListener = l;
    }
    

    @Override
    public int getCount() {
        // For example, 5 cursor rows, no invite cursor and both flags set give a count of 7.
        return super.getCount() + getActionCount() + getInviteCount();
    }

    private Cursor mInviteCursor = null;

    /**
     * 
     * @return number of invites
     */
    private int getInviteCount() {

        if (mInviteCursor == null) {
            return 0;
        } else {
            return mInviteCursor.getCount();
        }

    }

    private boolean hasPending = false;
    private boolean hasBlocked = false;

    // two type - "View Pending" "View Blocked"
    private int getActionCount() {
        // Each flag adds one row, and the pending row, when present, comes before the blocked row.
        return 0 + (hasPending ? 1 : 0) + (hasBlocked ? 1 : 0);
    }

    private int getColleaguesPositionStart() {
        return getInviteCount();
    }

    private int getActionPositionStart() {
        // Actions take the last getActionCount positions; with a count of 7 and 2 actions they
        // start at position 5.
        return getCount() - getActionCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Invite positions are checked first, then the action tail, and whatever lies between is a
        // colleague row.
        if (position < getColleaguesPositionStart()) {
            return VIEW_TYPE_INVITE;
        } else if (position >= getActionPositionStart()) {
            return VIEW_TYPE_ACTION;
        } else {
            return VIEW_TYPE_COLLEAGUE;
        }
    }

    @Override
    public int getViewTypeCount() {
        // The three types are colleague, action and invite.
        return 3;
    }

    /**
     * Get the type of action View -- only valid for getItemType == ACTION
     * @param position
     * @return -1 if invalid index else a ACTION_TYPE_* value
     */
    public int getActionType(int position) {

        int actionCount = getActionCount();

        // Force this method to return an error code
        // rather than asking if a position is valid
        int actionPosStart = getCount() - actionCount;

        int type = -1;

        // For example, with a count of 7 and both flags set, position 5 gives pend 0 and returns
        // PENDING, position 6 returns BLOCKED, and position 4 returns -1.
        if (actionCount > 0 && position >= actionPosStart) {

            type = ACTION_TYPE_VIEW_BLOCKED;

            // Normalize PEND POS
            // Find the actual position of PEND
            int pend = position - actionPosStart;

            // Only the first action row can be pending, and only when hasPending is set. With only
            // hasBlocked set, that first row is blocked.
            if (pend == 0 && hasPending) {
                type = ACTION_TYPE_VIEW_PENDING;
            }

        }

        return type;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes ListView ask isEnabled for each position.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {

        boolean enabled = true;

        // Extract colleague object and filter them.
        switch (getItemViewType(position)) {

            case VIEW_TYPE_COLLEAGUE: {

                STColleague coll;
                try {
                    // getItem returns the cursor for this row, which is converted here. If the
                    // conversion fails, coll is null and the list entry is still built from it.
                    coll = STColleague.objectFromCursor((Cursor) getItem(position));
                } catch (EPOCException e) {

                    coll = null;
                    EPOCLogger.e("ColleagueRootAdapter",
                            "Can't get object from colleague cursor", e);
                }
                STColleagueListEntry ce = new STColleagueListEntry(coll,
                        context);

                // When a listener is set it decides; otherwise the row stays enabled and an error
                // is logged.
                if( mIsEnabledListener != null ) {
                    enabled = mIsEnabledListener.isEnabled(ce);
                } else {
                    EPOCLogger.e("Couldn't instantiate colleague list entry");
                }
                
            }
                break;

        }

        // Action and invite rows skip the switch body and stay enabled.
        return enabled;
    }

    /**
     * Bind list elements displayed in the view for invites, colleagues and blocked list
     */

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        STColleague coll;
        STColleagueListEntry curData;
        try {
            coll = STColleague.objectFromCursor(cursor);
            curData = new STColleagueListEntry(coll, context);

        } catch (EPOCException e1) {
            coll = null;
            curData = null;
            EPOCLogger.e("ColleagueRootAdapter",
                    "Error while creating STColleagueListEntry object in bindView()", e1);
        }

        // Get the data

        ViewHolder viewHolder = (ViewHolder) view.getTag();

        // Rows with no ViewHolder, or whose colleague could not be read, keep whatever they showed
        // before.
        if (viewHolder == null || curData == null) {
            return;
        }
        
        if (viewHolder.name != null) {
        	// set values
        	String name = "";
        	// The literal string "null" is treated like a missing name. For example, first name
        	// "Ana" with last name "null" gives "Ana ", and two missing names give "Unnamed".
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
        // status 2: pending
        if (curData.getStatus() == STDataConstants.AVAILABILITY_STATE_PENDING){
        	// Pending colleagues hide the avatar and the specialty. The else branch makes them
        	// visible again because a recycled row may have hidden them.
        	viewHolder.avatar.setVisibility(View.GONE);
        	viewHolder.specialty.setVisibility(View.GONE);
        } else {
        	viewHolder.avatar.setVisibility(View.VISIBLE);
        	viewHolder.specialty.setVisibility(View.VISIBLE);
            viewHolder.specialty.setText(curData.getSpecialty());
            viewHolder.specialty.setTextColor(curData.getTextColor());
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


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup group) {


        RelativeLayout rootView = null;


        LayoutInflater inflater = LayoutInflater.from(context);
        // Only colleague rows use this layout. The ViewHolder set as the tag is what bindView
        // reads.
        rootView = (RelativeLayout) inflater.inflate(
                R.layout.adap_coll_picker_item, group, false);

        // bind references
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.name = (TextView) rootView.findViewById(R.id.coll_name);
        viewHolder.specialty = (TextView) rootView
                .findViewById(R.id.coll_specialty);
        viewHolder.statusText = (TextView) rootView
                .findViewById(R.id.coll_status);
        viewHolder.avatar = (STAvatarIcon) rootView
                .findViewById(R.id.coll_avatar);

        rootView.setTag(viewHolder);

        return rootView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View ret;

        switch (getItemViewType(position)) {
            case VIEW_TYPE_COLLEAGUE:

                // The list position is used as the cursor row. A failed move throws rather than
                // binding whatever row the cursor is on.
                if (!mCursor.moveToPosition(position)) {
                    throw new IllegalStateException(
                            "couldn't move cursor to position " + position);
                }

                ret = convertView;

                // convertView is reused when one is given; getViewTypeCount keeps recycled views
                // matched to their type.
                if (ret == null) {
                    ret = newView(mContext, mCursor, parent);
                }

                bindView(ret, mContext, mCursor);

                break;

            case VIEW_TYPE_ACTION:
            case VIEW_TYPE_INVITE:
            default:
                // Invite rows take this path too and are drawn with the action layout.
                ret = getActionView(mContext, convertView, parent, position);
                break;

        }

        return ret;

    }

    @Override
    public long getItemId(int position) {

        long ret;

        switch (getItemViewType(position)) {
            case VIEW_TYPE_COLLEAGUE:
                ret = super.getItemId(position);
                break;

            case VIEW_TYPE_ACTION:
            default:
                // Action rows report their ACTION_TYPE_* value as id. Invite rows get -1 because
                // they sit before the action range.
                ret = getActionType(position);
                break;

        }

        return ret;
    }

    /**
     * Get the item if it is not an "action"
     */
    @Override
    public Object getItem(int position) {

        Object ret;
        switch (getItemViewType(position)) {
            case VIEW_TYPE_COLLEAGUE:
                // Only colleague rows return data; every other row returns null.
                ret = super.getItem(position);
                break;

            default:
                ret = null;
                break;
        }
        return ret;
    }

    public static class ViewHolder {
        TextView name;
        TextView specialty;
        TextView statusText;
        STAvatarIcon avatar;
    }

    /**
     * 
     * @param context
     * @param convertView
     * @param parent
     * @param data
     * @return inflated and cached view for displaying the action row
     */
    private View getActionView(Context context, View convertView,
            ViewGroup parent, int data) {
        View view;

        if (convertView == null) {

            view = LayoutInflater.from(context).inflate(
                    R.layout.adap_coll_picker_action, parent, false);

        } else {
            view = convertView;
        }

        TextView action = (TextView) view.findViewById(R.id.action);

        // Any row that is not the blocked action shows the pending title, including the pending
        // action.
        if (ACTION_TYPE_VIEW_BLOCKED == getActionType(data)) {
            action.setText(R.string.blocked_title);
        } else {
            action.setText(R.string.pending_title);
        }

        return view;
    }

    /**
     * Changing either flag changes getCount and the position where the action rows start.
     */
    public void setHasPending(boolean hasPending) {
        this.hasPending = hasPending;
    }

    public void setHasBlocked(boolean hasBlocked) {
        this.hasBlocked = hasBlocked;
    }

    public void updateList(Cursor cursor) {
        // Swaps the backing cursor, while the action flags and the enabled listener are kept.
        this.changeCursor(cursor);
    }

}
