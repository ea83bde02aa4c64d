/*
 * Binds colleague rows from an encrypted database cursor into a selectable list and tracks which
 * user IDs are chosen. A map keyed by user ID, seeded from the pre-selected IDs, drives the check
 * mark drawn in place of the avatar. Callers toggle it through addSelectedUserIds and read chosen
 * IDs back through getSelectedUserIds. An integer mode picks the behaviour: modes 1 and 2 show
 * selection, and mode 3 shows a per-row remove control instead. Row drawing and isEnabled apply
 * the same per-mode rules, so a row drawn grayed out is also refused clicks.
 */
package com.melsanex.stm.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.data.model.STColleague;
import com.melsanex.stm.data.model.STDataConstants;
import com.melsanex.stm.data.securedb.SecureCursorAdapter;
import com.melsanex.stm.io.net.colleagues.ProfilePicLoader;
import com.melsanex.stm.ui.custom.STAvatarIcon;
import com.melsanex.stm.ui.custom.STColleagueListEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.Cursor;

public class CollSelectorAdapter extends SecureCursorAdapter {

	/**
	 * Keyed by user ID. Any present key marks the row as checked on screen, but getSelectedUserIds
	 * returns only keys mapped to true.
	 */
	private HashMap<Integer, Boolean> selected;
	private OnSelectedListener listener = null;
	/**
	 * Mode 1 disables blocked colleagues, mode 2 also disables pre-selected ones, and mode 3
	 * enables every row and shows the remove control. Any other value leaves enablement to
	 * isCheckEnabled alone.
	 */
	private int mMode = 1;
	private ProfilePicLoader mProfilePicLoader;
	private ArrayList<Integer> preSelectedIds;
	/**
	 * Global switch set through setEnabled; when false, every row is disabled whatever the mode.
	 */
	private boolean isCheckEnabled = true;
	private Context context;
	
	public static class ViewHolder {

		TextView specialty;
		TextView enterprise;
		TextView statusText;
		TextView name;
		STAvatarIcon avatar;
		View remove;
		ImageView selectorImg;
	}

	public interface OnSelectedListener {
		void onSelected(int userId, boolean selection);
	}
	
	/**
	 * Pre-selected IDs are kept twice: as true entries in the selection map, so they start checked
	 * and are reported as selected, and as a list that mode 2 uses to lock those rows.
	 */
	public CollSelectorAdapter(Context context, Cursor c, ArrayList<Integer> preSelectedFilter, int mode) {
		super(context, c);
		mMode = mode;
		this.context = context;
		this.preSelectedIds = preSelectedFilter;
		mProfilePicLoader = ProfilePicLoader.getInstance(context);
		this.selected = new HashMap<Integer, Boolean>();
		if (preSelectedFilter != null) {
			for (Integer pre : preSelectedFilter) {
				selected.put(pre, true);
			}
		}
		updateList(c);
	}

	public void setOnSelectedListener(OnSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.adap_coll_selector_item, parent, false);

		final ViewHolder holder = new ViewHolder();
		holder.name = (TextView) view.findViewById(R.id.coll_name);
		holder.specialty = (TextView) view.findViewById(R.id.coll_specialty);
		holder.statusText = (TextView) view.findViewById(R.id.coll_status);
		holder.remove = (LinearLayout) view.findViewById(R.id.remove_group_members);
		holder.avatar = (STAvatarIcon) view.findViewById(R.id.coll_avatar_coll_selector);
		holder.selectorImg = (ImageView) view.findViewById(R.id.selector_img);


		view.findViewById(R.id.coll_avatar);

		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		STColleagueListEntry colleague = null;
		try {
			colleague = new STColleagueListEntry(STColleague.objectFromCursor(cursor), context);
		} catch (EPOCException e) {
			EPOCLogger.e("CollSelectorAdapter", "Couldn't read a colleague entry in bindView()", e);
		}

		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder != null && colleague != null) {
			// Literal "null" strings are skipped as well as null values. For example, first "Ann"
			// with last "null" gives "Ann " with a trailing space, and both missing gives
			// "Unnamed".
			String nameStr = "";

			if (colleague.getFirstName() != null && !colleague.getFirstName().equals("null"))
				nameStr += colleague.getFirstName() + " ";
			if (colleague.getLastName() != null && !colleague.getLastName().equals("null"))
				nameStr += colleague.getLastName();

			if (nameStr.length() == 0)
				nameStr = "Unnamed";

			holder.name.setText(nameStr);
			// calculateEnabled, called at the end of this method, replaces this color with the
			// enabled or grayed-out color.
			holder.name.setTextColor(colleague.getTextColor());

			// Visibility is reset first because a recycled row may have hidden the specialty for a
			// previous colleague.
			holder.specialty.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(colleague.getSpecialty())) {
				holder.specialty.setText(colleague.getSpecialty());
			} else {
				holder.specialty.setVisibility(View.GONE);
			}

			final int userId = colleague.getUserId();

			// Outside mode 3, the check image and the avatar share one slot: a present map key
			// shows the check, otherwise the avatar. Mode 3 sets both further down.
			if(mMode != 3) {
				if (selected.get(userId) != null) {
					holder.selectorImg.setVisibility(View.VISIBLE);
					holder.avatar.setVisibility(View.INVISIBLE);
				} else {
					holder.selectorImg.setVisibility(View.INVISIBLE);
					holder.avatar.setVisibility(View.VISIBLE);
				}
			}
			
			// Set status
			if (holder.statusText != null) {
				if (colleague.getStatus() == STDataConstants.AVAILABILITY_STATE_BUSY
						|| colleague.getStatus() == STDataConstants.AVAILABILITY_STATE_BLOCKED) {
					holder.statusText.setVisibility(View.VISIBLE);
					holder.statusText.setText(colleague.getStatusText(true));
					int resID = colleague.getStatus() == STDataConstants.AVAILABILITY_STATE_BUSY ? R.drawable.colleague_busy_normal
							: R.drawable.ic_colleague_unavail_normal;
					holder.statusText.setCompoundDrawablesWithIntrinsicBounds(resID, 0, 0, 0);
				} else {
					holder.statusText.setVisibility(View.GONE);
				}
			}

			holder.avatar.setText(colleague.getInitials());
			mProfilePicLoader.loadProfilePic(holder.avatar, colleague.getProfilePicUrl());
			if(mMode == 3) {
				holder.remove.setVisibility(View.VISIBLE);
				setAvtarIconVisible(holder,true);
				// In mode 3 a tap marks the user true in the selection map and reports it, so
				// getSelectedUserIds then lists the users to remove.
				holder.remove.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Remove colleague from list
						selected.put(userId, true);
						if (listener != null)
							listener.onSelected(userId, true);
					}
				});
			} else {
				holder.remove.setVisibility(View.GONE);
			}
			// Enablement is applied last so that its name color wins over the colleague's own text
			// color.
			calculateEnabled(holder, colleague);
		}
	}

	private void setAvtarIconVisible(ViewHolder holder, boolean isVisibleIcon) {
		holder.avatar.setVisibility(View.VISIBLE);
		holder.selectorImg.setVisibility(View.INVISIBLE);
	}

	/**
	 * Applies the same rules as isEnabled(int) to the row's views. Enabled rows get the
	 * conversation color and the active check image, and disabled rows get the grayed-out color
	 * and the inactive check image.
	 */
	private boolean calculateEnabled(ViewHolder viewHolder, STColleagueListEntry colleague) {
		boolean isEnabled = this.isCheckEnabled;

		if (isEnabled) {
			switch(mMode) {
				case 1:
					if(colleague.getStatus() == STDataConstants.AVAILABILITY_STATE_BLOCKED)
						isEnabled = false;
					else
						isEnabled = true;
					break;
				case 2:
					boolean isPreSelected = false;
					isPreSelected = preSelectedIds != null ? preSelectedIds.contains(colleague.getUserId()) : false;
					if (isPreSelected ||
							colleague.getStatus() == STDataConstants.AVAILABILITY_STATE_BLOCKED){
						isEnabled = false;
					} else {
						isEnabled = true;
					}
					break;
				case 3:
					isEnabled = true;
					break;
			}
		}
		viewHolder.remove.setEnabled(isEnabled);
		viewHolder.avatar.setEnabled(isEnabled);

		int enableColor = 0;
		if (isEnabled) {
			enableColor = context.getResources().getColor(R.color.conversation);
			viewHolder.selectorImg.setImageResource(R.drawable.colleague_check_selected);
		} else {
			enableColor = context.getResources().getColor(R.color.grayed_out_text);
			viewHolder.selectorImg.setImageResource(R.drawable.colleague_check_inactive);
		}
		(viewHolder.name).setTextColor(enableColor);
		return isEnabled;
	}

	@Override
	public boolean isEnabled(final int position) {
		STColleagueListEntry colleague = null;
		try {
			colleague = new STColleagueListEntry(STColleague.objectFromCursor((Cursor) getItem(position)), context);
		} catch (EPOCException e) {
			EPOCLogger.e("CollSelectorAdapter", "Couldn't read a colleague entry in isEnabled()", e);
		}
		boolean isEnabled = this.isCheckEnabled;
		if(isEnabled && colleague != null) {
			switch(mMode) {
				case 1:
					isEnabled = colleague.getStatus() != STDataConstants.AVAILABILITY_STATE_BLOCKED;
					break;
				case 2:
					isEnabled = (preSelectedIds != null ? !preSelectedIds.contains(colleague.getUserId()) : true)
							&& colleague.getStatus() != STDataConstants.AVAILABILITY_STATE_BLOCKED;
					break;
				case 3:
					isEnabled = true;
					break;
			}
		}
		return isEnabled;
	}

	/**
	 * Returns only IDs mapped to true, in hash-map order. This method and addSelectedUserIds both
	 * lock on the adapter instance.
	 */
	public synchronized ArrayList<Integer> getSelectedUserIds() {
		ArrayList<Integer> selectedIds = new ArrayList<Integer>();
		for (Map.Entry<Integer, Boolean> entry : selected.entrySet()) {
			if (entry.getValue()) {
				selectedIds.add(entry.getKey());
			}
		}
		return selectedIds;
	}

	/**
	 * Acts as a toggle: an ID already in the map is removed whatever the flag, and an absent ID is
	 * added with the flag. Calling it twice with the same ID leaves that ID unselected.
	 */
	public void addSelectedUserIds(int userid, boolean selection) {
		synchronized (this) {
			if (selected != null) {
				if(selected.containsKey(userid)) {
					selected.remove(userid);
				} else {
					selected.put(userid, selection);
				}
			}
		}
	}

	public void updateList(Cursor cursor) {
		if(cursor != null) {
			// A non-null cursor is moved to its first row before it is handed to the base adapter;
			// a null cursor is passed through unchanged.
			cursor.moveToFirst();
			changeCursor(cursor);
		} else {
			changeCursor(cursor);
		}
	}

	public void setEnabled(boolean isEnabled) {
		this.isCheckEnabled = isEnabled;
	}
}
