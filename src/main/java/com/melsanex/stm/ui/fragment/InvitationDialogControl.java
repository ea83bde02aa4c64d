/*
 * Builds and drives a confirmation dialog for inviting one pending colleague. The dialog shows the
 * person's name, specialty, avatar or initials, and an editable message. Each constructor builds
 * the dialog at once through newInstance, which also captures the avatar view.
 * showInvitationDialog must be called afterwards to display it, record the analytics parent view
 * and start loading the picture. Pressing Invite checks a permission, logs the click, then sends
 * either a connect request or a suggested-colleague invite, chosen by mInviteType. On success a
 * request shows a toast, notifies the optional sent listener and triggers a sync; on failure it
 * shows an error toast.
 */
package com.melsanex.stm.ui.fragment;

import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.data.DirectoryResultInterface;
import com.melsanex.directory.data.InviteType;
import com.melsanex.directory.util.Strings;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STColleague;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.colleagues.NetReqConnectColleague;
import com.melsanex.stm.io.net.colleagues.NetReqInviteSuggestedColleague;
import com.melsanex.stm.io.net.colleagues.ProfilePicLoader;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.custom.STAvatarIcon;
import com.melsanex.stm.ui.error.AlertFactory;
import com.melsanex.stm.ui.error.ErrorHandler;
import com.melsanex.stm.ui.error.ErrorHandlerCallbacks;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STMToast;

/**
 * Acts as its own ErrorHandler, handed to each request's send call, so request errors can be shown
 * as an alert in the same activity.
 */
public class InvitationDialogControl implements ErrorHandler {
	private STAlertDialog mInvitationDialog;
	private FragmentActivity mContext;
	/**
	 * The person being invited; every name, picture URL, specialty and key the dialog uses is read
	 * from here.
	 */
	private DirectoryResultInterface mPendingColleague;
	private CLConstants.CLView parentView;
	private EditText mPersonalizedInviteEditText;
	/**
	 * Stays false unless the first constructor sets it; it selects the email-campaign analytics
	 * event.
	 */
	private boolean mIsInviteFromEmailCampaign;
	/**
	 * Fixed at construction: text users get a connect request, everyone else gets the email-linked
	 * invite, and the prefilled message follows the same choice.
	 */
	private InviteType mInviteType;
	/**
	 * Assigned inside newInstance, so it already exists when showInvitationDialog hands it to the
	 * picture loader.
	 */
	private STAvatarIcon mAvatarIcon;
	private ProfilePicLoader mProfilePicLoader;

	public interface OnInvitationSentListener {
		void onInvitationSent();
	}

	private OnInvitationSentListener mOnInvitationSentListener;

	public InvitationDialogControl(FragmentActivity context, DirectoryResultInterface pendingColleague,
			boolean inviteFromEmailCampaign) {
		mInviteType = pendingColleague.isATextUser() ? InviteType.ATHENA_TEXT_USER_CONNECT
				: InviteType.EMAIL_LINKED_PROFILE_INVITE;
		mContext = context;
		mPendingColleague = pendingColleague;
		mIsInviteFromEmailCampaign = inviteFromEmailCampaign;
		mInvitationDialog = newInstance();
	}

    public InvitationDialogControl(FragmentActivity context, final STColleague coll) {
        mInviteType = InviteType.ATHENA_TEXT_USER_CONNECT;
        // Adapts the colleague to the directory interface so newInstance and the Invite handler
        // can treat it like a search result: it is always a text user, its key is the user id as
        // text (id 42 gives "42", which the Invite handler parses back), and its data source id is
        // fixed at 1.
        mPendingColleague = new DirectoryResultInterface() {
            @Override
            public String getPrimarySpecialty() {
                return coll.getPrimarySpecialty();
            }

            @Override
            public String getProfilePicUrl() {
                return coll.getProfilePicUrl();
            }

            @Override
            public String getFirstName() {
                return coll.getFirstName();
            }

            @Override
            public String getLastName() {
                return coll.getLastName();
            }

            @Override
            public String getKeyIdentifier() {
                return String.valueOf(coll.getUserId());
            }

            @Override
            public int getDataSourceId() {
                return 1;
            }

            @Override
            public boolean hasLinkedEmail() {
                return false;
            }

            @Override
            public boolean isATextUser() {
                return true;
            }

            @Override
            public boolean isInviteFromDirectorySearch() {
                return false;
            }
        };
        mContext = context;
        // mIsInviteFromEmailCampaign keeps its default false here, so this path never logs the
        // email-campaign event.
        mInvitationDialog = newInstance();
    }

	public void showInvitationDialog(CLConstants.CLView parentView) {
		this.parentView = parentView;
		mInvitationDialog.show(mContext.getSupportFragmentManager(), "invitationDialog");

		// load profile pic
		if (!Strings.isNullOrEmpty(mPendingColleague.getProfilePicUrl())) {
			mProfilePicLoader = ProfilePicLoader.getInstance((mContext));
			mProfilePicLoader.loadProfilePic(mAvatarIcon, mPendingColleague.getProfilePicUrl());
		}
	}

	private STAlertDialog newInstance() {
		STAlertDialog invitationDialog = new STAlertDialog.Builder(mContext).addPositiveButton("Invite")
				.addNegativeButton("Not Now").create();
		View personalizedInviteLayout = View.inflate(mContext, R.layout.dlg_personalized_invite, null);
		invitationDialog.setCustomView(personalizedInviteLayout);
		String userName = mPendingColleague.getFirstName() + " " + mPendingColleague.getLastName();
		// Initials take the first character of each non-empty name part, e.g. "Maria" and "" give
		// "M"; if both are empty the text stays empty.
		String initialsText = "";
		if (!Strings.isNullOrEmpty(mPendingColleague.getFirstName())) {
			initialsText += mPendingColleague.getFirstName().substring(0, 1);
		}
		if (!Strings.isNullOrEmpty(mPendingColleague.getLastName())) {
			initialsText += mPendingColleague.getLastName().substring(0, 1);
		}
		if (mPendingColleague.isATextUser()) {
			personalizedInviteLayout.findViewById(R.id.atext_user_indicator).setVisibility(View.VISIBLE);
		}
		((TextView) personalizedInviteLayout.findViewById(R.id.invite_user_name)).setText(userName);
		((TextView) personalizedInviteLayout.findViewById(R.id.invite_specialty)).setText(mPendingColleague.getPrimarySpecialty());
		mAvatarIcon = ((STAvatarIcon) personalizedInviteLayout.findViewById(R.id.invite_profile_icon));
		TextView initials = ((TextView) personalizedInviteLayout.findViewById(R.id.invite_initials));

		// Initials are filled in only when there is no usable picture URL, which includes the
		// literal text "null".
		if (Strings.isNullOrEmpty(mPendingColleague.getProfilePicUrl())
                || "null".equals(mPendingColleague.getProfilePicUrl())) {
			initials.setText(initialsText);
		}
		mPersonalizedInviteEditText = ((EditText) personalizedInviteLayout.findViewById(R.id.personalized_invite_text));
		String initialMessage = "";
		switch (mInviteType) {
		case ATHENA_TEXT_USER_CONNECT:
			initialMessage = mContext.getResources().getString(R.string.invite_connect_text_prompt);
			break;
		case EMAIL_LINKED_PROFILE_INVITE:
			initialMessage = mContext.getResources().getString(R.string.invite_via_pd_text_prompt);
			break;
		}
		mPersonalizedInviteEditText.setText(initialMessage);
		// Rejects any insertion that contains a surrogate (half of a character outside the basic
		// plane, as most emoji are) or an "other symbol" character: returning an empty string
		// drops the whole inserted chunk, while null keeps the input as typed.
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

		// setFilters replaces every filter already on the field, so this one becomes the only
		// filter.
		mPersonalizedInviteEditText.setFilters(new InputFilter[] { emojiFilter });
		invitationDialog.setPositiveButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String  ability = "initiateConnection";
				// Without the initiateConnection permission nothing is sent; verification for that
				// ability is started instead.
				if(STUser.getCurrentUser().getPermissions().isPermissionGranted (ability)){
					final String customMessage = mPersonalizedInviteEditText.getText().toString();
					switch (mInviteType) {
					case ATHENA_TEXT_USER_CONNECT:
						// At most one analytics event is logged, checked in this order: directory
						// search, then email campaign, then a known parent view; if none applies,
						// nothing is tracked.
						if(mPendingColleague.isInviteFromDirectorySearch()){
							STAppControl.getInstance().getSTCLTracker().trackSelectedControl(parentView, CLConstants.CLControl.InviteButton);
						} else if (mIsInviteFromEmailCampaign) {
							STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMSuggestedColleaguesListView, CLConstants.CLControl.InviteButton, 
									"aText User", "user", "email campaign", "from");
						} else if (parentView != null) {
							STAppControl.getInstance().getSTCLTracker().trackSelectedControl(parentView, CLConstants.CLControl.InviteButton, 
									"aText User", "user", mPendingColleague.getKeyIdentifier() + ":" + mPendingColleague.getDataSourceId(), "physician");
						}

						// The connect request gets a minimal colleague built from the names and
						// the user id, and marked as not yet a colleague.
						STColleague colleague = new STColleague();
						colleague.setFirstName(mPendingColleague.getFirstName());
						colleague.setLastName(mPendingColleague.getLastName());
						colleague.setIsColleague(0);
						// The key must be a decimal integer string, or parseInt throws
						// NumberFormatException and no request is sent.
						int userId = Integer.parseInt(mPendingColleague
								.getKeyIdentifier());
						colleague.setUserId(userId);
						NetReqConnectColleague request = new NetReqConnectColleague(
								colleague, customMessage);
						request.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
							@Override
							public void onSuccess(NetworkRequest req, Object result) {

								// On success: confirmation toast, then the optional listener, then
								// an app sync.
								STMToast.makeText(STAppControl.getInstance().getContext(),
										R.string.personalized_invite_sent_message,
										STMToast.Type.SUCCESS, Toast.LENGTH_SHORT)
										.show();

								if (mOnInvitationSentListener != null) {
									mOnInvitationSentListener.onInvitationSent();
								}

								STAppControl.getInstance().performSync(false,
										true, false);
							}

							@Override
							public boolean onError(NetworkRequest request,
									STError error) {
								STMToast.makeText(STAppControl.getInstance().getContext(),
										R.string.personalized_invite_failed_message,
										STMToast.Type.ERROR, Toast.LENGTH_SHORT)
										.show();

								return false;
							}

						});
						// Hands this object to the request as its ErrorHandler.
						request.send(InvitationDialogControl.this);
						break;
					case EMAIL_LINKED_PROFILE_INVITE:
						if(mPendingColleague.isInviteFromDirectorySearch()){
							STAppControl.getInstance().getSTCLTracker().trackSelectedControl(parentView, CLConstants.CLControl.InviteButton);
						} else if (mIsInviteFromEmailCampaign) {
							STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMSuggestedColleaguesListView, CLConstants.CLControl.InviteButton, 
									"PD User", "user", "email campaign", "from");
						} else if (parentView != null) {
							STAppControl.getInstance().getSTCLTracker().trackSelectedControl(parentView, CLConstants.CLControl.InviteButton, 
									"PD User", "user", mPendingColleague.getKeyIdentifier() + ":" + mPendingColleague.getDataSourceId(), "physician");
						}

						// This invite is given the directory entry itself rather than a built
						// colleague, so no numeric key is required here.
						NetReqInviteSuggestedColleague invitePendingColleague = new NetReqInviteSuggestedColleague(
								mPendingColleague, customMessage);
						// Same success and failure handling as the connect request above.
						invitePendingColleague.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

							@Override
							public void onSuccess(NetworkRequest request,
									Object result) {
								STMToast.makeText(STAppControl.getInstance().getContext(),
										R.string.personalized_invite_sent_message,
										STMToast.Type.SUCCESS, Toast.LENGTH_SHORT)
										.show();

								if (mOnInvitationSentListener != null) {
									mOnInvitationSentListener.onInvitationSent();
								}

								STAppControl.getInstance().performSync(false, true,
										false);

							}

							@Override
							public boolean onError(NetworkRequest request,
									STError error) {
								STMToast.makeText(STAppControl.getInstance().getContext(),
										R.string.personalized_invite_failed_message,
										STMToast.Type.ERROR, Toast.LENGTH_SHORT)
										.show();

								return false;
							}
						});
						invitePendingColleague.send(InvitationDialogControl.this);
						break;
					}
				}else{
					STAppControl.getInstance().getInitManager().startVerification(ability);
				}
			}
		});
		return invitationDialog;
	}

	/**
	 * Optional; while it is null, successful sends still show the toast and start the sync.
	 */
	public void setOnInvitationSentListener(OnInvitationSentListener listener) {
		mOnInvitationSentListener = listener;
	}

	@Override
	public boolean handleError(STError error, final Object object) {
		// Uses the error's message when it is non-empty, otherwise a fixed server-connection text.
		final STAlertDialog alertDismissDialog = AlertFactory
				.getAlert("Invitation Fail",
						error.getMessage() != null && error.getMessage().length() > 0 ? error.getMessage()
								: "There is an error connecting to the server",
						"OK", null, mContext);
		alertDismissDialog.setPositiveButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDismissDialog.dismiss();

			}
		});

		alertDismissDialog.show(mContext.getSupportFragmentManager(), "InvitationFail");
		return false;
	}

	@Override
	public ErrorHandlerCallbacks getCallbacks() {
		return null;
	}
}
