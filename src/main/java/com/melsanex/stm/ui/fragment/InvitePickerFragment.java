/*
 * Shows the phone's contacts in a list, lets the user choose how to invite each one, and sends the
 * invitations. setupList fills a ContactsAdapter in the background over the contactsInfos map,
 * which is keyed by contact lookup key and shared with that adapter. A row tap builds and caches
 * the contact, then opens InviteMethodDialog or toggles its single method. Either way the choice
 * arrives as an STBusInviteMethodDone event, which updates the contact, the list and the invite
 * menu. An STBusInvite event starts sendInvite, whose outcome ends in a toast and finishing the
 * activity, an error dialog, or a network error via handleAsync and onHandleAsync.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.data.MDDO;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusInvite;
import com.melsanex.stm.bus.STBusInviteMethodDone;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.bus.STBusUpdateInviteMenu;
import com.melsanex.stm.data.model.STInvitationMethod;
import com.melsanex.stm.data.model.STPhonebookContact;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.colleagues.NetReqConnectContacts;
import com.melsanex.stm.io.net.colleagues.NetReqSyncColleagues;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.adapter.ContactsAdapter;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.ContactsUploader;
import com.melsanex.stm.util.STMToast;

import java.util.ArrayList;
import java.util.HashMap;

public class InvitePickerFragment extends STBaseFragment {
	public static final String TAG = "InvitePickerFragment";

	/**
	 * Fast scrolling is turned on only above this count, so 11 contacts enable it and 10 do not.
	 */
	private static final int MIN_ITEMS_TO_ENABLE_FASTSCROLL = 10;

	ContactsAdapter mAdap;
	View mView;
	private ProgressDialog pd;
	STBaseFragmentActivity mActivity;
	private String mDefaultInvitationText;
	private static final String ALERT_INVITE_NOMDDO = "alertNonMDDOInvite";
	/**
	 * Holds every contact tapped so far, keyed by lookup key, whatever its current selection;
	 * sendInvite submits all of its values.
	 */
	HashMap<String, STPhonebookContact> contactsInfos;


    public static InvitePickerFragment newInstance() {
        return new InvitePickerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        mDefaultInvitationText = getResources().getString(R.string.invite_via_pd_text_prompt);
        // Appends a signature line "- First Last"; a null name part becomes an empty string, so a
        // missing last name leaves a trailing space.
        mDefaultInvitationText = mDefaultInvitationText + "\n"+"- "+(STUser.getCurrentUser().getFirstName() != null ? STUser.getCurrentUser().getFirstName() : "")+" "+(STUser.getCurrentUser().getLastName() != null ? STUser.getCurrentUser().getLastName() : "");

        // The occupation id must be a decimal integer string, because Integer.parseInt throws
        // NumberFormatException otherwise.
        if (MDDO.isMdDo(Integer.parseInt(STUser.getCurrentUser().getoccupationId()))) {
            mDefaultInvitationText = mDefaultInvitationText + ", " + MDDO.getMDDO(Integer.parseInt(STUser.getCurrentUser().getoccupationId()));
        }

        STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMAddColleaguesViaContactListView);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView;
        super.onCreateView(inflater, container, savedInstanceState);

        contentView =  inflater.inflate(R.layout.frag_multichoice_picker, container, false);
        mView = contentView;
        mView.findViewById(R.id.toolbar).setVisibility(View.GONE);

        setupList(contentView);

        return contentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must be an STBaseFragmentActivity, or this cast throws ClassCastException.
        mActivity = (STBaseFragmentActivity) activity;

        // Bus receivers are registered on attach, before onCreate and onCreateView have run.
        setupBus();
    }
    public void setupBus(){

        registerBusReceiver(new STBusInviteMethodDone(), new STBusReceiver() {
            @Override
            public Object onReceive(Object event) {
                STBusInviteMethodDone done = (STBusInviteMethodDone) event;
                // Events are ignored until setupList has created the map, or when the reference id
                // names a contact never tapped.
                if (contactsInfos != null) {
                    STPhonebookContact info = contactsInfos.get(done.getRefId());
                    if (info != null) {
                        // Each completed choice resets the contact's message to the default
                        // invitation text.
                        info.setCustomMessage(mDefaultInvitationText);
                        info.applySelectedArray(done.getCheckmarks());
                        mAdap.notifyDataSetChanged();

                        updateInviteButton(done.getCheckmarks());

                        /* Track Email/SMS done*/
                        int emailCount = 0;
                        int stmMobileCount = 0 ;

                        ArrayList<STInvitationMethod> methods = info.getContactMethods();
                        boolean[] mask = done.getCheckmarks();

                        // Methods are counted only when the mask lines up with the method list.
                        // Type 1 counts as email and type 2 as phone; other types are skipped.
                        // Example: mask {true,false,true} over types {1,2,2} gives email 1 and
                        // phone 1.
                        if(mask.length == methods.size()){
                            for(int i = 0 ; i< mask.length ; i++){
                                if (mask[i] == true) {
                                    if(methods.get(i).getType() == 1){
                                        emailCount ++;
                                    }
                                    else{
                                        if(methods.get(i).getType() == 2)
                                            stmMobileCount ++;
                                    }
                                }
                            }

                        }
                        STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMEmailSMSView, CLConstants.CLControl.DoneButton,
                                String.valueOf(emailCount),"email", String.valueOf(stmMobileCount),"Phone");
                    }
                }
                return null;
            }
        });


        registerBusReceiver(new STBusInvite(), new STBusReceiver() {
            @Override
            public Object onReceive(Object event) {
                sendInvite();
                return null;
            }
        });


    }

    /**
     * The menu event always carries 3 first, then 3 when at least one contact is selected or 2
     * when none is, then the count. The mask argument is not read.
     */
    private void updateInviteButton(boolean[] mask) {
        int selectedCount = mAdap.getSelectedCount();
        boolean isSelection = selectedCount > 0;

        mActivity.getFragmentBus().send(new STBusUpdateInviteMenu(3,
                isSelection ? 3 : 2, selectedCount));
    }
    private void sendInvite(){
        showProgress(true, mActivity.getResources().getString(R.string.inviting_progress));
        // Every contact in the map is submitted, including any the user tapped and later
        // deselected.
        new NetReqConnectContacts(contactsInfos.values()).
            setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

                @Override
                public void onSuccess(NetworkRequest req, Object resultsObj) {

	                // A null result is treated as a network failure and handled in the else branch
	                // below.
	                if (resultsObj != null) {
		                ArrayList<?> results = (ArrayList<?>) resultsObj;
		                // Only a non-empty result list counts as success; an empty list takes the
		                // data error path.
		                if (results != null && !results.isEmpty()) {
			                STMToast.makeText(STAppControl.getInstance().getContext(), R.string.personalized_invite_sent_message, STMToast.Type.SUCCESS, Toast.LENGTH_SHORT).show();

			                new NetReqSyncColleagues().send();

			                // The progress dialog is dismissed and the activity finished one
			                // second after success. getActivity is checked because the fragment
			                // may have detached in that time.
			                new Handler().postDelayed(new Runnable() {
				                @Override
				                public void run() {
					                showProgress(false, null);

					                if (getActivity() != null) {
										getActivity().finish();
					                }
				                }
			                }, 1000);
		                } else {

			                STMToast.makeText(STAppControl.getInstance().getContext(), R.string.personalized_invite_failed_message, STMToast.Type.ERROR, Toast.LENGTH_SHORT).show();
			                String dataErrorMsg = null;

                            // The message counts all contacts in the map, not only the rejected
                            // ones; with 3 contacts it begins "3 contacts".
                            if (contactsInfos.size() == 1) {
                                dataErrorMsg = "1 of the contacts " + getActivity().getString(R.string.is_not_an_mddo);
			                } else {
                                dataErrorMsg = String.format("%d contacts", contactsInfos.size()) + getActivity().getString(R.string.are_not_mddos);
			                }



			                // send async message to show data error dialog
			                Bundle data = new Bundle();
			                data.putString("errorMsg", dataErrorMsg);
			                // The message is handed on under the key "errorMsg", which
			                // onHandleAsync reads.
			                handleAsync("InvitationDataError", data);
		                }
	                } else {
		                STMToast.makeText(STAppControl.getInstance().getContext(), R.string.personalized_invite_failed_message, STMToast.Type.ERROR, Toast.LENGTH_SHORT).show();
		                handleAsync("InvitationNetworkError", null);
	                }
                }

                @Override
                public boolean onError(NetworkRequest req, STError error) {

	                STMToast.makeText(STAppControl.getInstance().getContext(), R.string.personalized_invite_failed_message, STMToast.Type.ERROR, Toast.LENGTH_SHORT).show();
                    // The failure toast is shown first, and the return value comes from the base
                    // class's handleError.
                    return handleError(error, req);
                }
            }).send();

        /* Track Add Button click */
        STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMAddColleaguesViaContactListView, CLConstants.CLControl.AddButton, String.valueOf(contactsInfos.values().size()),"Added");
    }

    private void setupList(View contentView) {
        EPOCLogger.d("InvitePickerFragment.setupList");
        // A new map is made on each view creation, so selections from an earlier view are lost.
        contactsInfos = new HashMap<String, STPhonebookContact>();
        
        new AsyncTask<Void, Void, Boolean>() {
	        // Runs on the UI thread, so the adapter exists before loadArray runs in the
	        // background.
	        protected void onPreExecute() {
		        mAdap = new ContactsAdapter(getActivity(), contactsInfos);
		        showProgress(true, "Loading...");
	        }

	        protected Boolean doInBackground(Void... params) {
		        return mAdap.loadArray();
	        }

	        protected void onPostExecute(Boolean success) {
                // skip if the fragment is no longer active
                if (!isActive()) return;

		        // On failure the screen is left through onBackPressed.
		        if (success) {
			        ListView lv = (ListView) mView.findViewById(R.id.list);
			        lv.setAdapter(mAdap);
			        lv.setFastScrollEnabled(mAdap.getCount() > MIN_ITEMS_TO_ENABLE_FASTSCROLL);
			        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			            lv.setFastScrollAlwaysVisible(mAdap.getCount() > MIN_ITEMS_TO_ENABLE_FASTSCROLL);
			        }
			        mAdap.notifyDataSetChanged();

			        // An empty phonebook swaps the list for an error message.
			        if (mAdap.getCount() == 0) {
				        showError();
			        }
			        EPOCLogger.e("contacts", "loadArray, success");
			        showProgress(false, null);
		        } else {
                    mActivity.onBackPressed();
		        }
	        }
        }.execute();


	    ((ListView) contentView.findViewById(R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener(){
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                STBaseFragmentActivity activity = activity();
                if (activity != null) {
                    // The row's tag is read as the contact's lookup key.
                    String lookupKey = (String) view.getTag();

                    // The first tap on a contact loads it through ContactsUploader from its lookup
                    // URI and stores it with the default message; later taps reuse the cached
                    // entry.
                    if(!contactsInfos.containsKey(lookupKey)){
                        ContactsUploader uploader = new ContactsUploader(getActivity());
                        STPhonebookContact contactInfo = uploader.getContact(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey));
                        contactInfo.setCustomMessage(mDefaultInvitationText);
                        contactsInfos.put(lookupKey, contactInfo);
                    }


                    STPhonebookContact info = contactsInfos.get(lookupKey);
                    if (info != null) {

                        boolean[] mask = info.getSelectedArray();
                        // Several methods open the choice dialog. Exactly one is toggled in place
                        // and posted as if the dialog had finished. With zero methods nothing
                        // happens.
                        if (mask.length > 1) {
                            InviteMethodDialog selectionDialog = new InviteMethodDialog(lookupKey, mask, false);

                            FragmentManager fm = activity.getSupportFragmentManager();

                            if (fm != null) {
                                selectionDialog.show(fm, TAG);
                            }

                        } else if (mask.length == 1) {

		                    // The user is picking for singleton for this contact.
		                    mask[0] = !mask[0];

		                    if(getFragmentBus() != null){
			                    getFragmentBus().send(new STBusInviteMethodDone(lookupKey, mask));
		                    }

	                    }
	                }
                } else {
                    EPOCLogger.e("InvitePickerFragment, null activity in onItemClickListener");
                }
		    }});
    }

    /**
     * Dismisses any showing dialog only while the fragment is active, then creates a new one when
     * showing is true. Cancelling it, by back or a touch outside, stops the adapter's loading.
     */
    private void showProgress(boolean showing, String msg){

        if (isActive() && pd != null && pd.isShowing()) {
	        pd.dismiss();
        }

        if (showing){
            pd = new ProgressDialog(getActivity());
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setIndeterminate(true);
            pd.setMessage(msg);

            // From Honeycomb on, a horizontal indeterminate bar without percent or number text is
            // used; older versions show a spinner.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                pd.setProgressPercentFormat(null);
                pd.setProgressNumberFormat(null);
                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            } else {
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }

	        pd.setCanceledOnTouchOutside(true);

	        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
		        public void onCancel(DialogInterface dialog) {
			        if (mAdap != null) {
				        mAdap.cancel();
			        }
		        }});
            pd.show();
        }
    }

    /**
     * Replaces the list with the no-contacts message.
     */
    private void showError() {
        TextView tv = (TextView) mView.findViewById(R.id.text);
        tv.setVisibility(View.VISIBLE);
        tv.setText(R.string.invite_no_contacts_error);

        mView.findViewById(R.id.list).setVisibility(View.GONE);
    }
    
    @Override
    public void onHandleAsync(String message, Bundle data) {
	    // These two message keys match the ones sendInvite passes to handleAsync.
	    if (message.equals("InvitationDataError")) {

            // non MDDO
		    String dataErrorMsg = data.getString("errorMsg");

            // show dialog
		    STAlertDialog dialog = new STAlertDialog.Builder(activity())
				    .addPositiveButton(R.string.ok)
				    .addText(dataErrorMsg)
				    .create();

		    // register handlers
		    dialog.setPositiveButtonListener(new View.OnClickListener() {
			    public void onClick(View v){
				    // Pressing OK dismisses the progress dialog and finishes the activity, ending
				    // the invite flow.
				    showProgress(false, null);

				    if (getActivity() != null) {
					    getActivity().finish();
				    }
			    }
		    });

		    // show dialog
		    dialog.show(mActivity.getSupportFragmentManager(), ALERT_INVITE_NOMDDO);
	    } else if ( message.equals("InvitationNetworkError") ) {
            showProgress(false, null);
            // activity() is used only while active, so the network error is not shown on a
            // detached fragment.
            if (isActive()) {
                activity().showNetworkError();
            }
        }
    }

	@Override
	public void onPostHandleError(int messageId, Object data) {
		if (activity() != null) {
			activity().finish();
		}
	}
}
