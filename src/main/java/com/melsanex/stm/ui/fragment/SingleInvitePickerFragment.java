/*
 * Lists phone contacts and lets the user choose an invitation method for one contact. The adapter
 * loads contacts in an AsyncTask behind a progress dialog, and canceling that dialog cancels the
 * load. A tap fetches the contact lazily into contactsInfos, a map the adapter also holds. It then
 * either opens InviteMethodDialog for several methods or toggles a lone method itself. The
 * STBusInviteMethodDone receiver applies the checkmarks, forwards the first selected value as
 * STBusSingleInviteMethod, and tracks how many emails and phones were checked.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusInviteMethodDone;
import com.melsanex.stm.bus.STBusPickSingleContact;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.bus.STBusSingleInviteMethod;
import com.melsanex.stm.data.model.STInvitationMethod;
import com.melsanex.stm.data.model.STPhonebookContact;
import com.melsanex.stm.ui.adapter.ContactsAdapter;
import com.melsanex.stm.util.ContactsUploader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SingleInvitePickerFragment extends STBaseFragment
{

	/**
	 * Fast scroll and its always-visible handle are turned on only for more items than this, so a
	 * list of exactly 10 has neither.
	 */
	private static final int MIN_ITEMS_TO_ENABLE_FASTSCROLL = 10;
	private ContactsAdapter mAdap;
	/**
	 * Contact cache keyed by the lookup key stored as each row's tag; the same map is given to the
	 * adapter.
	 */
	private HashMap<String, STPhonebookContact> contactsInfos;
	private View mView;
	private ProgressDialog pd;
	
	public static SingleInvitePickerFragment newInstance() {
        return new SingleInvitePickerFragment();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMAddColleaguesViaContactListView);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.frag_multichoice_picker, container, false);
		mView = v;
		// The layout is shared with another picker; its toolbar is hidden here.
		mView.findViewById(R.id.toolbar).setVisibility(View.GONE);
		setupList(v);
		return v;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		setupBus();
	}

	private void setupList(View v) {

		EPOCLogger.d("InvitePickerFragment.setupList");
		contactsInfos = new HashMap<String, STPhonebookContact>();
		
		new AsyncTask<Void,Void,Boolean>() {
			
			@Override
			protected void onPreExecute()
			{
				// The adapter is created on the UI thread before loading starts, so the progress
				// dialog's cancel listener can reach it.
				mAdap = new ContactsAdapter(getActivity(), contactsInfos);
				showProgress(true, "Loading...");
			}
			
			@Override
			protected Boolean doInBackground(Void... params)
			{
				 return mAdap.loadArray();
			}

			protected void onPostExecute(Boolean b) {

				// Nothing is done unless isActive() reports true, so the view is not touched after
				// the fragment has gone.
				if (isActive())
				{
					if (b)
					{
						ListView list = (ListView) mView.findViewById(R.id.list);
						list.setAdapter(mAdap);
						list.setFastScrollEnabled(mAdap.getCount() > MIN_ITEMS_TO_ENABLE_FASTSCROLL);
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) list.setFastScrollAlwaysVisible((mAdap.getCount() > MIN_ITEMS_TO_ENABLE_FASTSCROLL));
						mAdap.notifyDataSetChanged();
						
						// A successful load with no contacts replaces the list with the
						// no-contacts message.
						if (mAdap.getCount() == 0)
							showError();
						
						EPOCLogger.e("contacts","loadArray, success");
						showProgress(false, null);
						
					}
					else
					{
						// A failed load closes the picker by going back.
						showProgress(false, null);
						activity().onBackPressed();
					}

				}
			}
		}.execute();
		
		ListView list = (ListView) v.findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3)
			{
				if (activity() != null)
				{
					// Each row carries its contact lookup key as the tag; the key is appended to
					// CONTENT_LOOKUP_URI to load the contact.
					String _id = (String) view.getTag();
					if (!contactsInfos.containsKey(_id))
					{
						ContactsUploader uploader = new ContactsUploader(activity());
						Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, _id);
						STPhonebookContact contact = uploader.getContact(contactUri);
						// Whatever getContact returns is cached, null included, so each key is
						// fetched at most once and a null contact makes later taps on it do
						// nothing.
						contactsInfos.put(_id, contact);
					}

					STPhonebookContact contact = contactsInfos.get(_id);
					if (contact != null)
					{
						boolean selectedArray[] = contact.getSelectedArray();
						// Several methods open the choice dialog. A single method is flipped in
						// place and reported at once as STBusInviteMethodDone under the same key.
						if (selectedArray.length > 1)
						{
							InviteMethodDialog dialog = (new InviteMethodDialog(_id, selectedArray, true));
							FragmentManager fm = getFragmentManager();
							if (fm != null)
								dialog.show(fm, "dd");
						}
						else if (selectedArray.length == 1)
						{
							selectedArray[0] = !(selectedArray[0]);
							getFragmentBus().send(new STBusInviteMethodDone(_id, selectedArray));
						}

					}
				}
				else
				{
					EPOCLogger.e("InvitePickerFragment, null activity in onItemClickListener");
				}
			}

		});
	}
	
	private void sendResult(STPhonebookContact contact) {
		// Email is the value of the first contact method, or null when the contact has none.
		String email = null;
		if (contact.getContactMethods() != null && !contact.getContactMethods().isEmpty())
				email = contact.getContactMethods().get(0).getValue();
		
		getFragmentBus().send(new STBusPickSingleContact(contact.getDisplayName(), email));
	}

	private void showError() {
		TextView txt = (TextView)mView.findViewById(R.id.text);
		txt.setVisibility(TextView.VISIBLE);
		txt.setText(R.string.invite_no_contacts_error);
		mView.findViewById(R.id.list).setVisibility(ListView.GONE);
	}
	
	public void setupBus()
	{

		registerBusReceiver(
				new STBusInviteMethodDone(),
				new STBusReceiver()
				{
					@Override
					public Object onReceive(Object obj)
					{
						STBusInviteMethodDone evt = (STBusInviteMethodDone) obj;
						int emailCount = 0;
						int phoneCount = 0;
						if (contactsInfos != null)
						{
							// The event's ref id is the lookup key; keys not in the cache are
							// ignored.
							STPhonebookContact contact = contactsInfos.get(evt.getRefId());
							ArrayList<STInvitationMethod> invMethods = null;
							if (contact != null)
							{

								contact.applySelectedArray(evt.getCheckmarks());
								mAdap.notifyDataSetChanged();
								Iterator<STInvitationMethod> it = contact.getContactMethods().iterator();
								// The first selected method's value wins; it stays an empty string
								// when nothing is selected, for example after unticking a lone
								// method.
								String value = "";
								while(it.hasNext()){
									STInvitationMethod m = it.next();
									if(m.isSelected()){
										value = m.getValue();
										break;
									}
								}
								
								sendBusEvent(new STBusSingleInviteMethod(contact.getDisplayName(),contact.getFirstName(),contact.getLastName(),value));
								
								
								invMethods = contact.getContactMethods();
								boolean[] checkArr = evt.getCheckmarks();
								// Methods are counted only when the checkmarks line up one-to-one
								// with the methods; otherwise both counts are tracked as 0. Type 1
								// counts as email and type 2 as phone, and other types are
								// skipped.
								if (checkArr.length == invMethods.size())
								{

					                for (int j = 0; j < checkArr.length; j++)
					                {
					                	if(checkArr[j]){
					                		if(invMethods.get(j).getType() == 1) {//email
					                			emailCount++;
					                		}
					                		else if(invMethods.get(j).getType() == 2) //phone
					                		{
					                			phoneCount++;
					                		}
					                	}
					                }
								}

								STAppControl
						        .getInstance()
						        .getSTCLTracker()
						        .trackSelectedControl(
						        		CLConstants.CLView.STMEmailSMSView,
						        		CLConstants.CLControl.DoneButton,
						        		String.valueOf(emailCount),"email",
						        		String.valueOf(phoneCount),"Phone");
							}
						}
						return null;
					}
				});
	}
	
	@SuppressWarnings("deprecation")
    private void showProgress(boolean show, String title) {
		// Any visible dialog is dismissed first, so at most one is shown; a hide request ends
		// here.
		if(isActive() && pd!=null && pd.isShowing())pd.dismiss();

		if (show) {
			pd = new ProgressDialog(getActivity());
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setIndeterminate(true);
			pd.setMessage(title);
			// On Honeycomb and later the percent and number text are cleared, leaving a bare
			// indeterminate bar; older versions get a spinner.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)  {
				pd.setProgressPercentFormat(null);
				pd.setProgressNumberFormat(null);
				pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			}
			else
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			
			pd.setCanceledOnTouchOutside(true);
			// Canceling the dialog, by back or by a touch outside it, calls mAdap.cancel() to stop
			// the contact load.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (mAdap != null) {
						mAdap.cancel();
					}
				}
			});
			pd.show();
		}
	}
}
