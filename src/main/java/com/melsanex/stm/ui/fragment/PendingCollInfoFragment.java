/*
 * Shows the details of one pending colleague, passed as a serialized STColleague in the arguments.
 * The displayed name is built from first and last name, and the literal text "null" counts as
 * missing. With no name, it falls back to the first invitation criteria, formatted when it is a
 * phone number. The sent date always fills its row. The mobile number row is filled only when the
 * name is not itself a phone or email, and the message row only when a real message exists.
 */
package com.melsanex.stm.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.data.model.STColleague;
import com.melsanex.stm.util.STMUtil;

public class PendingCollInfoFragment extends STBaseFragment {

	private static final String COLLEAGUES = "COLLEAGUES";

	private View mView;
	
	public static PendingCollInfoFragment newInstance(STColleague colleague) {
		PendingCollInfoFragment ipf = new PendingCollInfoFragment();
		Bundle args = new Bundle();
		args.putSerializable(COLLEAGUES, colleague);
		ipf.setArguments(args);
		return ipf;
	}
	
	private STColleague mColleague;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		mView = inflater.inflate(R.layout.frag_pending_coll_details, container, false);
		
        Bundle args = getArguments();

        // Assumes arguments exist, which newInstance always ensures.
        mColleague = (STColleague) args.getSerializable(COLLEAGUES);
		
		if (mColleague != null)
			setColleagueData();
		else
			EPOCLogger.e("PendingCollInfoFragment: Colleague data is null.");
		
		return mView;
	}
	
	private void setColleagueData(){

		// The first name gets a trailing space. First "Ana" with last "null" gives "Ana ", which
		// is non-empty, so there is no fallback.
		String name = (mColleague.getFirstName() != null && !(mColleague.getFirstName().equalsIgnoreCase("null"))) ?
				mColleague.getFirstName() + " ": "";
		name = name.concat((mColleague.getLastName() != null && !(mColleague.getLastName().equalsIgnoreCase("null"))) ?
				mColleague.getLastName() : "");

		// Without a name, fall back to the first invitation criteria
		if(name.length() == 0 ){
			name = mColleague.getFirstInvitationCriteria();
		}
		// A phone-shaped name, typically the fallback criteria, is shown formatted.
		if (STMUtil.isValidPhone(name)) {
			setViewText(R.id.coll_name, STMUtil.formatPhoneNumber(name));	
		} else {
			setViewText(R.id.coll_name, name);
		}

		// When the name is already a phone or email, the mobile row is skipped so the same contact
		// value is not shown twice.
		if (!isPhoneOrEmail(name)) {
			String mobile_number = STMUtil.formatPhoneNumber(mColleague.getInvitationCriteriasString());
			setViewText(R.id.mobile_number, mobile_number);
		}
		String mDate = STMUtil.formatShortDate(mColleague.getEstablishedDateAsObject());
		setViewText(R.id.invitation_sent_date, mDate);

		String invitationMessage = mColleague.getMessage();

		// The message title and text are shown only for a non-null, non-empty message that is not
		// the text "null".
		if (invitationMessage != null && !invitationMessage.equals("") && !invitationMessage.equalsIgnoreCase("null") ) {
			mView.findViewById(R.id.invitation_msg_title).setVisibility(View.VISIBLE);
			setViewText(R.id.invitation_msg, invitationMessage);
		}
	}
	
	/**
	 * Does nothing for null data or a missing view, so such rows keep the visibility set in the
	 * layout.
	 */
	private void setViewText(int viewId, String data) {

		TextView tv = (TextView) mView.findViewById(viewId);
		if (data != null && tv != null) {
			tv.setVisibility(View.VISIBLE);
			tv.setText(data);
		}
	}
	
	boolean isPhoneOrEmail(String input) {

		return STMUtil.isValidEmail(input) || STMUtil.isValidPhone(input);
	}
}
