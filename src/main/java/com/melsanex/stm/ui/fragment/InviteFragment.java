/*
 * Shows a form for inviting one person by email, either typed into the To field or picked from
 * contacts through InvitePickerActivity, plus an editable message prefilled with a default. A text
 * watcher enables the Invite button only for a valid email and discards a picked contact once its
 * displayed name is shortened. A picker result stores the chosen contact's names and address in
 * fields that sendInvite then prefers over the typed text. sendInvite rejects the user's own
 * address, builds a phonebook contact, shows a progress dialog and sends a connect-contacts
 * request, finishing the host activity one second after a non-empty result.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.util.Strings;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STPhonebookContact;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.colleagues.NetReqConnectContacts;
import com.melsanex.stm.io.net.colleagues.NetReqSyncColleagues;
import com.melsanex.stm.ui.InvitePickerActivity;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.custom.STFormEditField;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STMToast;
import com.melsanex.stm.util.STMUtil;
import com.melsanex.stm.util.TextWatcherAdapter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

public class InviteFragment extends STBaseFragment {
	
	private String emailAddress;
	private String mDisplayName;
	private String mFirstName;
	private String mLastName;
	/**
	 * True until the arguments say otherwise; it is forwarded to the picker.
	 */
	private boolean isSingleSelect = true;
	private String mDefaultInvitationText;
	private static final String ALERT_ERROR_OWN_EMAIL = "alertInviteOwnEmail";
	private ProgressDialog pd;
	/**
	 * Host activity, set in onAttach and finished after a successful invite.
	 */
	STBaseFragmentActivity mActivity; 
	/**
	 * Request code that onActivityResult matches to recognise picker results.
	 */
	private  int ACT_FOR_RESULT_INVITE_PICKER = 64222;
	
	/**
	 * True while the To field shows a picked contact; sendInvite then uses emailAddress and the
	 * picked names instead of the typed text.
	 */
	private boolean isInviteViaContactList;
	
	private int mInviteType = InviteType.EMAIL;
	
	View mView;
	View mInviteButton;

	public static InviteFragment newInstance(final boolean isSingleSelect) {
        InviteFragment inviteFragment = new InviteFragment();
        Bundle args = new Bundle();
        args.putBoolean("isSingleSelect", isSingleSelect);
        inviteFragment.setArguments(args);
        return inviteFragment;
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be an STBaseFragmentActivity, or this cast throws ClassCastException.
		mActivity = (STBaseFragmentActivity) activity;

		STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMManualColleagueAddView);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		mView = inflater.inflate(R.layout.frag_invite_form, container, false);

		TextWatcherAdapter watcher = new TextWatcherAdapter() {

			@Override
			public void afterTextChanged(Editable s) {
				// The button is enabled exactly when validateFields passes.
				if (validateFields()) {
					mInviteButton.setEnabled(true);
				} else {
					mInviteButton.setEnabled(false);
				}

			}
		};

		mInviteButton = mView.findViewById(R.id.invite_btn);
		mInviteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				sendInvite();
			}
		});

		STFormEditField toField = (STFormEditField) mView.findViewById(R.id.to_field);
		toField.addTextChangedListener(watcher);
		// The same default is used again at send time when the message is left blank.
		mDefaultInvitationText = getResources().getString(R.string.invite_via_pd_text_prompt);
		STFormEditField personalizedInvite = (STFormEditField) mView.findViewById(R.id.personalized_invite_text);
		personalizedInvite.setText(mDefaultInvitationText);
		// Drops any inserted chunk containing a surrogate or "other symbol" character, keeping
		// emoji out of the message; returning null accepts the input unchanged.
		InputFilter emojiFilter = new InputFilter() {  
		    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {  
		        for (int index = start; index < end; index++) {  
		            int type = Character.getType(source.charAt(index));  
		            if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {  
		                return "";  
		            }  
		        }  
		        return null;  
		    }
		};        
		personalizedInvite.getTextField().setFilters(new InputFilter[] { emojiFilter });

		// Arguments come from newInstance; without them single selection stays on.
		Bundle isSingleSelectBundle = getArguments();
		if (isSingleSelectBundle != null) {
			isSingleSelect = isSingleSelectBundle.getBoolean("isSingleSelect");
		}
		
		mView.findViewById(R.id.add_from_contacts_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(STAppControl.getInstance().getContext(), InvitePickerActivity.class);
				intent.putExtra("isSingleSelect", isSingleSelect);
				startActivityForResult(intent, ACT_FOR_RESULT_INVITE_PICKER);
			}
			
		});

		return mView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only picker results with RESULT_OK update the form; a cancelled pick leaves the current
		// entry untouched.
		if (requestCode == ACT_FOR_RESULT_INVITE_PICKER) {
			if (resultCode == Activity.RESULT_OK) {
				updateField(data);
			}
		}
	}

	private void updateField(Intent data) {
		if (data == null) return;
		STFormEditField toField = (STFormEditField) mView.findViewById(R.id.to_field);
		// Clearing the old pick first stops the watcher from wiping the new text: with "Alexandra
		// Smith" still stored, setting the shorter "Bo Li" would otherwise count as a deletion and
		// reset the field.
		resetField();
		toField.getTextField().setText(data.getStringExtra("displayName"));
		emailAddress = data.getStringExtra("method");
		mDisplayName = data.getStringExtra("displayName");
		mFirstName = data.getStringExtra("firstName");
		mLastName = data.getStringExtra("lastName");
		// Colors the field and sets the button from the picked address, after any watcher run that
		// judged the displayed name.
		validateContactDetails();
		isInviteViaContactList = true;
	}

	private void resetField() {
		isInviteViaContactList = false;
		emailAddress = null;
		mDisplayName = null;
		mFirstName = null;
		mLastName = null;
	}

	boolean validateFields() {

		STFormEditField toField = (STFormEditField) mView.findViewById(R.id.to_field);

		String toData = toField.getTextField().getText().toString();
		String currentData = toField.getTextField().getText().toString();

		boolean mRet = true;

		// A picked name that gets shorter means the user is deleting it: "Ann Lee" (7 chars)
		// becoming "Ann Le" (6) discards the pick and empties the field, and the watcher run
		// caused by that setText skips this branch because the flag is now false.
		if (isInviteViaContactList && mDisplayName != null && currentData.length() < mDisplayName.length()) {
			resetField();
			toField.getTextField().setText("");
			toField.getTextField().setTextColor(getResources().getColor(R.color.black));
		}

		// EMAIL is the only type assigned; a non-email target simply fails validation.
		if (STMUtil.isValidEmail(toData)) {
			mInviteType = InviteType.EMAIL;
		} else {
			mRet = false;
		}

		return mRet;
	}
	
	private void sendInvite() {
		
		STPhonebookContact contact = new STPhonebookContact();
		
		STFormEditField toField = (STFormEditField) mView.findViewById(R.id.to_field);
		TextView toTextView = toField.getTextField();
		
		// With no signed-in user the comparison is against "", so only an empty target triggers
		// the self-invite error.
		String currentEmailAddress = STUser.getCurrentUser() != null ? STUser.getCurrentUser().getemail().trim() : "";

		String toCheck = isInviteViaContactList && emailAddress != null ? emailAddress : toTextView.getText().toString();
		if (toCheck.trim().equalsIgnoreCase(currentEmailAddress)) {
			showErrorDialog();
		} else {
			String toData;
			if (isInviteViaContactList) {
				toData = emailAddress;
				contact.setDisplayName(mDisplayName);
				contact.setFirstName(mFirstName);
				contact.setLastName(mLastName);
				if (STMUtil.isValidEmail(toData)) { 
					mInviteType = InviteType.EMAIL;
				}
			} else {
				toData = toTextView.getText().toString();
				// Typed entries have no separate name, so the address itself becomes the first and
				// display name.
				contact.setFirstName(toData);
				contact.setDisplayName(toData);
			}

			// mInviteType is only ever assigned EMAIL in this class, so the address is always
			// attached and the click tracked.
			if (mInviteType == InviteType.EMAIL) {
				contact.addEmail("Other", toData);
				
				STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMManualColleagueAddView, CLConstants.CLControl.InviteButton, 
						toData, "email");
			} 
			contact.setRefId(null);

			STFormEditField inviteField = (STFormEditField) mView.findViewById(R.id.personalized_invite_text);
			String inviteText = inviteField.getText();
			// A blank message falls back to the default prompt.
			if (Strings.isNullOrBlank(inviteText)) {
				inviteText = mDefaultInvitationText;
			}
			contact.setCustomMessage(inviteText);
			
			pd = new ProgressDialog(getActivity());
			pd.setIndeterminate(true);
			pd.setMessage(getActivity().getResources().getString(R.string.inviting_progress));
			

			// On API 11 and later an indeterminate horizontal bar with its percent and count text
			// removed is used; older versions use a spinner.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				pd.setProgressPercentFormat(null);
				pd.setProgressNumberFormat(null);
				pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			} else {
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
			
			pd.show();

			new NetReqConnectContacts(contact).setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

				@Override
				public void onSuccess(NetworkRequest request, Object result) {
					// Only a non-empty result list counts as sent. Otherwise the outcome is
					// logged and reported as a failure.
					if (result != null) {
						ArrayList resultContactList = (ArrayList) result;
						if (resultContactList != null && !resultContactList.isEmpty()) {
							new NetReqSyncColleagues().send();

							STMToast.makeText(STAppControl.getInstance().getContext(),
									R.string.personalized_invite_sent_message,
									STMToast.Type.SUCCESS, Toast.LENGTH_SHORT)
									.show();

							// After one second the progress dialog is dismissed if the fragment is
							// still visible, and the host activity is finished, closing the form.
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									if (isVisible() && pd != null && pd.isShowing()) {
										pd.dismiss();
									}

									mActivity.finish();
								}

							}, 1000);
						} else {
							EPOCLogger.e("InviteFragment: bad data in success branch!");
							reportInviteFailure();
						}
					} else {
						EPOCLogger.e("InviteFragment: null response in success branch!");
						reportInviteFailure();
					}
				}

				@Override
				public boolean onError(NetworkRequest request, STError error) {
					// Shows the failure toast and dismisses the progress dialog, then lets the
					// base-class handleError decide the return value.
					reportInviteFailure();

					return handleError(error, request);
				}
			}).send();
		}
	}
	
	private void reportInviteFailure() {
		STMToast.makeText(STAppControl.getInstance().getContext(),
				R.string.personalized_invite_failed_message,
				STMToast.Type.ERROR, Toast.LENGTH_SHORT)
				.show();

		// The progress dialog is dismissed only while the fragment is still active.
		if (isActive() && pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	private void showErrorDialog() {
		// Nothing is shown once the fragment is no longer active.
		if (!isActive()) return;
		STAlertDialog errorDialog = new STAlertDialog.Builder(mActivity)
				.addPositiveButton(R.string.ok)
				.addText(R.string.invite_send_self_email_error)
				.create();
		
		errorDialog.setPositiveButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		errorDialog.show(getActivity().getSupportFragmentManager(), ALERT_ERROR_OWN_EMAIL);
	}
	
	private void validateContactDetails() {
		STFormEditField toField = (STFormEditField) mView.findViewById(R.id.to_field);
		String emailAddress = this.emailAddress;
		int color;
		if (emailAddress != null && STMUtil.isValidEmail(emailAddress)) {
			color = getResources().getColor(R.color.black);
			mInviteButton.setEnabled(true);
		} else {
			color = getResources().getColor(R.color.pin_wrong);
			mInviteButton.setEnabled(false);
		}
		toField.getTextField().setTextColor(color);
	}

	/**
	 * Int constants for mInviteType; SOURCE retention keeps the annotation out of the compiled
	 * classes.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface InviteType { 
		public static final int EMAIL 		= 1; 
		public static final int PHONE 	= 2; 
	}
}
