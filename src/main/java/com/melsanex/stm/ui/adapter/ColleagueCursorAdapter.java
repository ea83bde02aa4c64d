/*
 * Shows the colleague list with optional section headers and trailing action rows, mapping each
 * list position onto a row of an encrypted database cursor. Only the leading run of colleagues
 * flagged new counts as new. updateSections counts that run to decide whether a "new colleagues"
 * header sits at position 0 and where the "colleagues" header goes. getCount, getItemViewType,
 * getItem and getView all use that offset arithmetic to skip headers and reach the cursor row. Up
 * to two action rows, pending invitations and then blocked colleagues, follow the last colleague,
 * and an optional listener decides whether each colleague row is clickable.
 */
package com.melsanex.stm.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STColleague;
import com.melsanex.stm.data.model.STDataConstants;
import com.melsanex.stm.data.securedb.CachedCursorAdapter;
import com.melsanex.stm.io.net.colleagues.ProfilePicLoader;
import com.melsanex.stm.ui.custom.STAvatarIcon;
import com.melsanex.stm.ui.custom.STColleagueListEntry;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STMUtil;

import net.sqlcipher.Cursor;

public class ColleagueCursorAdapter extends CachedCursorAdapter<STColleagueListEntry> {

	/**
	 * Action type values also serve as the item IDs of action rows.
	 */
	public static final int ACTION_TYPE_VIEW_PENDING = 1;
	
	public static final int ACTION_TYPE_VIEW_BLOCKED = 2;

	public static final int VIEW_TYPE_COLLEAGUE = 0;

	public static final int VIEW_TYPE_ACTION = 1;

	public static final int VIEW_TYPE_SEPARATOR = 2;

	// Bit flags for the section headers that are shown
	private static final int SECTION_COLLEAGUES = 1;

	private static final int SECTION_NEW_COLLEAGUES = 2;
	
	public interface OnIsEnabledListener {
		boolean isEnabled(STColleagueListEntry entry);
	}

	public interface OnUpdateEnableList {
		void updateList(View view, final int position);
	}

	private static final int COLLEAGUE_CACHE_SIZE = 200;

	private OnIsEnabledListener mIsEnabledListener = null;
	private OnUpdateEnableList mEnableListListener = null;
	/**
	 * When true, headers are drawn. updateSections forces this flag true whenever new colleagues
	 * exist, and it stays true until setShowSection(false) is called.
	 */
	private boolean isSectionShown = false;
	/**
	 * List position of the "colleagues" header. After updateSections it equals the number of
	 * leading new colleagues, plus one when the "new colleagues" header occupies position 0.
	 */
	private int mCollSectionPosition = 0;
	private boolean hasPending = false;
	private boolean hasBlocked = false;
	/**
	 * Combination of SECTION_ flags for the headers actually present; it is cleared when headers
	 * are off.
	 */
	private int sectionsShown = 0;
	private ProfilePicLoader profilePicLoader;

	private Context context;

	public ColleagueCursorAdapter(Context context, Cursor c) {
		super(context, c, COLLEAGUE_CACHE_SIZE);
		this.context = context;
		profilePicLoader = ProfilePicLoader.getInstance(context);
	}

	public void setIsEnabledListener(OnIsEnabledListener listener) {
		mIsEnabledListener = listener;
	}
	
	public void setUpdateEnableListListener(OnUpdateEnableList listener) {
		mEnableListListener = listener;
	}

	@Override
	public int getCount() {
		// Adds cursor rows, action rows and one row per shown header. For example, 5 colleagues
		// with 2 new and both action rows give 5 + 2 + 2 = 9.
		int count = super.getCount();
		count = count + getActionCount();
		
		final boolean shown = isSectionShown;
		if (shown && count > 0) {
			final int sections = ((sectionsShown & SECTION_COLLEAGUES) != 0 ? 1 : 0)
					+ ((sectionsShown & SECTION_NEW_COLLEAGUES) == 0 ? 0 : 1);
			count += sections;
		}
		return count;
	}

	
	private int getActionCount() {
		int result = 0;
		if(hasPending)
			result++;
		
		if(hasBlocked)
			result++;
		
		return result;
	}

	@Override
	public int getItemViewType(int position) {
		final boolean shown = isSectionShown;

		if (shown) {
			if (position == 0 && (sectionsShown & SECTION_NEW_COLLEAGUES) != 0)
				return VIEW_TYPE_SEPARATOR;
			else if (position == mCollSectionPosition && (sectionsShown & SECTION_COLLEAGUES) != 0)
				return VIEW_TYPE_SEPARATOR;
		}
		// Action rows are the last getActionCount() positions, and every other position not caught
		// above is a colleague.
		return position < getCount() - getActionCount() ? VIEW_TYPE_COLLEAGUE : VIEW_TYPE_ACTION;
	}
	
	/**
	 * Returns -1 for non-action rows. The first action row is pending when hasPending is set, and
	 * every other action row is blocked; for example, with only hasBlocked set, the single action
	 * row is blocked.
	 */
	public int getActionType(int position) {
		int actionCount = getActionCount();
		int startPosition = getCount() - actionCount;
		
		int actionType = -1;
		
		if(actionCount > 0 && position >= startPosition) {
			actionType = ACTION_TYPE_VIEW_BLOCKED;
			if(position - startPosition == 0 && hasPending)
				actionType = ACTION_TYPE_VIEW_PENDING;
		}
		
		return actionType;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Separators and action rows stay enabled. A colleague row is also enabled when no
		// listener is set or the entry can't be read, so only the listener can disable one.
		boolean enabled = true;
		final int itemType = getItemViewType(position);
		
		if (itemType == VIEW_TYPE_COLLEAGUE) {
			STColleagueListEntry entry = null;
			try {
				STColleague colleague = STColleague.objectFromCursor((Cursor) getItem(position));
				entry = new STColleagueListEntry(colleague, context);
				if (mIsEnabledListener != null)
					enabled = mIsEnabledListener.isEnabled(entry);
				else
					EPOCLogger.e("Couldn't instantiate colleague list entry");
			} catch (EPOCException e) {
				EPOCLogger.e("ColleagueCursorAdapter", "Can't get object from colleague cursor", e);
			}
		}
		
		return enabled;

	}

	@Override
	public void bindView(View view, Context context, STColleagueListEntry currentEntry) {
		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder != null && currentEntry != null) {
			if (holder.name != null) {
				String nameStr = "";

				// Name parts equal to "null" in any letter case are skipped. An empty result falls
				// back to the invitation criteria, and a valid phone number is shown formatted.
				if (currentEntry.getFirstName() != null && !currentEntry.getFirstName().equalsIgnoreCase("null"))
					nameStr += currentEntry.getFirstName() + " ";
				if (currentEntry.getLastName() != null && !currentEntry.getLastName().equalsIgnoreCase("null"))
					nameStr += currentEntry.getLastName();

				// Allow the name to be replaced by the invitation criteria
				if (nameStr.length() == 0)
					nameStr = currentEntry.getInvitationCriteria();

				// Check if its a valid phone number, format it if it is. 

				if (STMUtil.isValidPhone(nameStr))
					holder.name.setText(STMUtil.formatPhoneNumber(nameStr));
				else
	
					holder.name.setText(nameStr);
			}
			holder.avatar.setText(currentEntry.getInitials());
			profilePicLoader.loadProfilePic(holder.avatar, currentEntry.getProfilePicUrl());
			// A pending invitation replaces the avatar with the invitation date and uses the
			// specialty line for the message, capped at two lines with an ellipsis.
			if(currentEntry.getStatus() == STDataConstants.AVAILABILITY_STATE_PENDING){
				holder.avatar.setVisibility(View.GONE);
				holder.invitationDate.setVisibility(View.VISIBLE);
				holder.invitationDate.setText(STMUtil.formatShortDate(currentEntry.getEstablishedDate()));
				holder.specialty.setMaxLines(2);
				holder.specialty.setEllipsize(TextUtils.TruncateAt.END);
				holder.specialty.setText(currentEntry.getMessage());
			}
			else
			{
				// Every other status restores the avatar and specialty that a recycled pending row
				// may have hidden.
				holder.avatar.setVisibility(View.VISIBLE);
				holder.invitationDate.setVisibility(View.GONE);
				holder.specialty.setVisibility(View.VISIBLE);
				holder.specialty.setText(currentEntry.getSpecialty());
				holder.specialty.setTextColor(currentEntry.getTextColor());
				// onGetObjectFromCursor sets an enterprise name only for colleagues in the current
				// user's enterprise, so other rows hide this line.
				if(currentEntry.getEnterpriseName() != null){
					holder.enterprise.setText(currentEntry.getEnterpriseName());
					holder.enterprise.setVisibility(View.VISIBLE);
				}
				else
					holder.enterprise.setVisibility(View.GONE);
			}
			// Set status
			if (holder.statusText != null) {
				if (currentEntry.getStatus() == STDataConstants.AVAILABILITY_STATE_BUSY
						|| currentEntry.getStatus() == STDataConstants.AVAILABILITY_STATE_BLOCKED) {
					holder.statusText.setVisibility(View.VISIBLE);
					holder.statusText.setText(currentEntry.getStatusText(true));		
                    int resID = currentEntry.getStatus() == STDataConstants.AVAILABILITY_STATE_BUSY ? R.drawable.colleague_busy_normal
                    		: R.drawable.ic_colleague_unavail_normal;
                    holder.statusText.setCompoundDrawablesWithIntrinsicBounds(resID, 0, 0, 0);
				} else {
					holder.statusText.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public View newView(Context context, STColleagueListEntry item, ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.adap_coll_picker_item, parent, false);

		final ViewHolder holder = new ViewHolder();
		holder.name = (TextView) view.findViewById(R.id.coll_name);
		holder.specialty = (TextView) view.findViewById(R.id.coll_specialty);
		holder.statusText = (TextView) view.findViewById(R.id.coll_status);
		holder.avatar = (STAvatarIcon) view.findViewById(R.id.coll_avatar);
		holder.invitationDate = (TextView) view.findViewById(R.id.coll_invitation_date);
		holder.enterprise = (TextView) view.findViewById(R.id.coll_enterprise);
		view.setTag(holder);
		return view;
	}

	private View getSeparator(int position, View convertView, ViewGroup parent) {
		// A new header view is inflated on each call. The label depends only on whether position 0
		// holds the new-colleagues header.
		LinearLayout view = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.adap_coll_section, parent,
				false);
		final TextView tv = (TextView) view.findViewById(R.id.text);
		if (position == 0 && (sectionsShown & SECTION_NEW_COLLEAGUES) != 0)
			tv.setText(R.string.new_colleagues_section);
		else
			tv.setText(R.string.colleagues_section);
		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		final int itemType = getItemViewType(position);

		if (itemType == VIEW_TYPE_SEPARATOR) {
			view = getSeparator(position, convertView, parent);
		} else if (itemType == VIEW_TYPE_COLLEAGUE) {
			// Header rows before this position are subtracted to reach the cursor row. In the
			// 5-colleague example, with headers at 0 and 3, position 4 maps to cursor row 2 and
			// position 1 maps to row 0.
			int cursorPosition = position;
			final boolean shown = isSectionShown;
			if (shown) {
				if ((sectionsShown & SECTION_NEW_COLLEAGUES) != 0) {
					cursorPosition--;
				}
				if ((sectionsShown & SECTION_COLLEAGUES) != 0 && position > mCollSectionPosition) {
					cursorPosition--;
				}
			}
			// Set up cursor based on position
			if (!mCursor.moveToPosition(cursorPosition)) {
				// Failing to reach the mapped row throws, instead of binding whatever row the
				// cursor last held.
				throw new IllegalStateException("couldn't move cursor to position " + cursorPosition);
			}

			// Inflate XML if needed
			if (convertView == null) {
				view = newView(mContext, mCursor, parent);
			} else {
				view = convertView;
			}
			// Colleague views are created and bound through the base class's cursor-taking
			// methods.
			bindView(view, mContext, mCursor);
		} else {
			// Action view
			view = getActionView(mContext, convertView, parent, position);
		}
		
		// Runs for every row type once the view is ready, so the listener can adjust each view by
		// position.
		if(mEnableListListener != null) {
			mEnableListListener.updateList(view, position);
		}
		
		return view;
	}
	
	@Override
	public long getItemId(int position) {
		// Position 0 always gets ID 0 and colleague rows get the base class ID for the position.
		// Action rows get their action type, and separators past position 0 get -1.
		return position == 0 ? 0 : getItemViewType(position) == VIEW_TYPE_COLLEAGUE ? super.getItemId(position) 
				: getActionType(position);
	}

	@Override
	public int getViewTypeCount() {
		// One type per VIEW_TYPE_ constant, 0 to 2, so a recycled view is only passed back for
		// rows of the same type.
		return 3;
	}

	@Override
	public Object getItem(int position) {
		// return the cursor item if this is a colleague, skipping section headers
		if (getItemViewType(position) == VIEW_TYPE_COLLEAGUE) {
			// Uses the same header offset as getView, so getItem and the drawn row refer to the
			// same colleague. Headers and action rows return null.
			int colleaguePosition = position;
			if (isSectionShown) {
				if ((sectionsShown & SECTION_NEW_COLLEAGUES) != 0) {
					colleaguePosition--;
				}
				if ((sectionsShown & SECTION_COLLEAGUES) != 0 && position > mCollSectionPosition) {
					colleaguePosition--;
				}
			}
			return super.getItem(colleaguePosition);
		}
		return null;
	}

	/**
	 * Get a view for an action item at the given position: the blocked colleagues entry or the sent invitations
	 * entry.
	 */
	private View getActionView(Context context, View convertView, ViewGroup parent, int position) {
		View actionView;

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);

			actionView = inflater.inflate(R.layout.adap_coll_picker_action, parent, false);
		} else {
			actionView = convertView;
		}
		
		TextView actionText = (TextView) actionView.findViewById(R.id.action);
		
		if(getActionType(position) == ACTION_TYPE_VIEW_BLOCKED) {
			actionText.setText(R.string.blocked_title);
		} else {
			actionText.setText(R.string.sent_invitation_title);
		}
		
		return actionView;
	}

	/**
	 * Recomputes sections at once; if new colleagues exist, updateSections turns headers back on
	 * whatever flag was passed.
	 */
	public void setShowSection(boolean isSectionShown) {
		this.isSectionShown = isSectionShown;
		updateSections();
	}

	/**
	 * Neither setter recomputes sections or notifies observers. getCount and the action row
	 * positions pick up the change on their next call.
	 */
	public void setHasPending(boolean hasPending) {
		this.hasPending = hasPending;
	}

	public boolean hasPending() {
		return hasPending;
	}
	
	public void setHasBlocked(boolean hasBlocked) {
		this.hasBlocked = hasBlocked;
	}

	/**
	 * Sections are recomputed after every cursor swap because header positions depend on the new
	 * cursor's leading new colleagues.
	 */
	public void updateList(Cursor collCursor) {
		changeCursor(collCursor);
		updateSections();
	}

	private void updateSections() {
		Cursor c = getCursor();
		sectionsShown = 0;
		if (c != null && c.getCount() > 0) {
			// The scan starts before the first row and counts new colleagues until it meets one
			// that is not new, reaches the end or fails to read a row. For example, the flags new,
			// new, old, new give 2.
			c.moveToPosition(-1);
			mCollSectionPosition = 0;
			while (true) {
				try {
					if (c.moveToNext()) {
						//get object from cursor
						STColleague obj = STColleague.objectFromCursor(c);

						if (obj.isNew()) {
							mCollSectionPosition++;
						} else {
							break;
						}
					} else {
						break;
					}
				} catch (final EPOCException ex) {
					EPOCLogger.e(getClass().getName() + " Failed to read a colleague", ex);
					break;
				}
			}
			// The colleagues header appears only if at least one row is outside the counted run.
			// The new-colleagues header appears only if the run is not empty.
			sectionsShown = (mCollSectionPosition < c.getCount()) ? SECTION_COLLEAGUES : 0;
			sectionsShown |= (mCollSectionPosition > 0) ? SECTION_NEW_COLLEAGUES : 0;
		}

		if ((sectionsShown & SECTION_NEW_COLLEAGUES) != 0) {
			// there is a title new colleagues.
			// the colleagues section will be shown AFTER the new colleagues
			isSectionShown = true;
			// Moves the colleagues header past the new-colleagues header at position 0; for
			// example, 2 new colleagues put it at position 3.
			mCollSectionPosition++;
		}

		// With headers off, the flags are cleared so the position arithmetic elsewhere adds no
		// offsets.
		if (!isSectionShown)
			sectionsShown = 0;

	}

	@Override
	public STColleagueListEntry onGetObjectFromCursor(Cursor c) {

		STColleagueListEntry result = null;
		try {
			//get object from cursor
			final STColleague obj = STColleague.objectFromCursor(c);
			if (obj != null) {
				result = new STColleagueListEntry(obj, mContext);
				if(STUser.getCurrentUser().isCommunityEnterprise()){
					if(STAppControl.getInstance().getDatabase().isInMyEnterprise(obj.getUserId()))
						result.setEnterpriseName(STUser.getCurrentUser().getEnterpriseName());
				}
			}
		} catch (EPOCException ex) {
			EPOCLogger.e("ColleagueCursorAdapter", "Failed to hydrate colleague from cursor", ex);
		}
		
		return result;
	}

	public static class ViewHolder {
		TextView specialty;
		TextView statusText;
		TextView name;
		TextView invitationDate;
		STAvatarIcon avatar;
		TextView enterprise;
	}
}
