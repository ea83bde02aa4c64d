/*
 * Wraps either a colleague or a group behind one set of getters, so lists and the To field can
 * treat both alike. Each getter reads the colleague when one is set and otherwise falls back to
 * the group or to a fixed value. Status, its text and its colour come from the colleague's
 * availability state and busy flag. toCharSequence wraps the display name in an STColleagueSpan
 * that carries the user and group ids. The enterprise name is held apart from both and set by the
 * caller.
 */
package com.melsanex.stm.ui.custom;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;

import com.melsanex.stm.R;
import com.melsanex.stm.data.model.STColleague;
import com.melsanex.stm.data.model.STDataConstants;
import com.melsanex.stm.data.model.STGroup;
import com.melsanex.stm.enums.BusyInterval;

import java.util.Date;

/**
 * One row of a colleague list or of the To field suggestions: a colleague, or a group (group id
 * not -1). Status codes: 0 available, 1 busy, 2 pending, 3 blocked by the user, 4 blocked by the
 * colleague. A group reads as available.
 */
public class STColleagueListEntry {

	private final Context mContext;
	private STColleague mColleague;
	private STGroup mGroup;
	private String mEnterpriseName;

	/**
	 * Exactly one of mColleague and mGroup is set; the getters test mColleague first and otherwise
	 * use mGroup.
	 */
	public STColleagueListEntry(STColleague colleague, Context context) {
		mColleague = colleague;
		mContext = context;
	}

	public STColleagueListEntry(STGroup group, Context context) {
		mGroup = group;
		mContext = context;
	}

	/**
	 * For a group this is the group id, so colleague and group ids share one result; getUserId and
	 * getGroupId tell them apart.
	 */
	public int getId() {
		return mColleague != null ? mColleague.getId() : mGroup.getId();
	}

	/**
	 * -1 means "not a colleague", matching getGroupId's -1 for "not a group";
	 * STColleagueSpan.isGroup relies on that -1.
	 */
	public int getUserId() {
		return mColleague != null ? mColleague.getUserId() : -1;
	}

	public int getGroupId() {
		return mGroup != null ? mGroup.getId() : -1;
	}

	/**
	 * A group's name is its first name.
	 */
	public String getFirstName() {
		return mColleague != null ? mColleague.getFirstName() : mGroup.getName();
	}

	public String getLastName() {
		return mColleague != null ? mColleague.getLastName() : null;
	}

	public String getText() {
		return mColleague != null ? mColleague.getFullName() : mGroup.getName();
	}

	public String getInitials() {
		// A group yields an empty string rather than null.
		return mColleague != null ? mColleague.getInitials() : "";
	}

	public String getSpecialty() {
		return mColleague != null ? mColleague.getPrimarySpecialty() : null;
	}

	public String getProfilePicUrl() {
		return mColleague != null ? mColleague.getProfilePicUrl() : null;
	}

	public String getMessage() {
		return mColleague != null ? mColleague.getMessage() : null;
	}

	public Date getEstablishedDate() {
		return mColleague != null ? mColleague.getEstablishedDateAsObject() : null;
	}

	public String getInvitationCriteria() {
		return mColleague != null ? mColleague.getFirstInvitationCriteria() : null;
	}

	public String getEnterpriseName() {
		return mEnterpriseName;
	}

	public void setEnterpriseName(String enterpriseName) {
		mEnterpriseName = enterpriseName;
	}

	public int getStatus() {
		if (mColleague == null) {
			return STDataConstants.AVAILABILITY_STATE_AVAILABLE;
		}
		int state = mColleague.getAvailableState();
		// An available colleague who is also busy reports busy; for example, state 0 with isBusy()
		// true gives 1. Other states such as pending come back unchanged even when busy.
		return (state == STDataConstants.AVAILABILITY_STATE_AVAILABLE && mColleague.isBusy()) ? STDataConstants.AVAILABILITY_STATE_BUSY : state;
	}

	public String getStatusText(boolean shortForm) {
		switch (getStatus()) {
			case STDataConstants.AVAILABILITY_STATE_BUSY:
				// Only a colleague can reach busy, so mColleague is set here. busyMillis is the
				// time left, e.g. 90000 for a busy end 1.5 minutes away.
				long busyMillis = mColleague.getBusyUntilDateAsObject().getTime() - System.currentTimeMillis();
				return BusyInterval.getBusyInterval(busyMillis).getStatusString(busyMillis, shortForm);
			case STDataConstants.AVAILABILITY_STATE_PENDING:
				return mContext.getResources().getString(R.string.status_pending);
			case STDataConstants.AVAILABILITY_STATE_BLOCKED:
			case STDataConstants.AVAILABILITY_STATE_BLOCKEDBYCOLLEAGUE:
				return mContext.getResources().getString(R.string.status_notavailable);
			default:
				return mContext.getResources().getString(R.string.status_available);
		}
	}

	public int getTextColor() {
		// Relies on the codes' numeric order: pending (2), blocked (3) and blocked by colleague
		// (4) are greyed, while available (0) and busy (1) use the default colour.
		return mContext.getResources().getColor(getStatus() >= STDataConstants.AVAILABILITY_STATE_PENDING ? R.color.grayed_out_text : R.color.default_text_color);
	}

	/**
	 * The name as a recipient bubble for the To field, at most maxWidth pixels wide.
	 */
	public CharSequence toCharSequence(int maxWidth) {
		String name = getText();
		// A null or blank name becomes "Unnamed", so the span always has text to cover and draw.
		if (name == null || name.trim().length() == 0) {
			name = "Unnamed";
		}
		SpannableString text = new SpannableString(name);
		// The span covers the whole name. The incoming-bubble colour is passed as the normal
		// background and the highlighted colour as the selected one, in the order STColleagueSpan
		// takes them.
		text.setSpan(new STColleagueSpan(getUserId(), getGroupId(), maxWidth,
				mContext.getResources().getColor(R.color.chat_bubble_incoming),
				mContext.getResources().getColor(R.color.highlighted)),
				0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return text;
	}
}
