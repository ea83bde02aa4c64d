/*
 * Shows one NPI record looked up from the "npi" form field and asks the user to confirm that it is
 * theirs. onCreateView inflates the layout, shows the spinner, starts a NetReqNpiSearch and
 * disables Yes and No until a result arrives. The network callbacks pass results through
 * handleAsync to onHandleAsync, which either fills the labels and enables both buttons or shows a
 * not-found dialog. The outcomes write the shared mFormFields bundle ("npi" set to the record's
 * number or to an empty string) and post STBusFormData ahead of STBusRegisterNext. Confirming also
 * copies the record's names into the current user and into the cached "lnProfile" JSON.
 */
package com.melsanex.stm.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsanex.cl.CLConstants;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusFormData;
import com.melsanex.stm.bus.STBusRegisterNext;
import com.melsanex.stm.data.model.STLnProfileData;
import com.melsanex.stm.data.model.STNpiHolder;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.regpro.NetReqNpiSearch;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.error.ErrorCode;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STMUtil;

import java.util.ArrayList;

public class NpiConfirmFragment extends STBaseFragment{	
	/**
	 * Root view, set in onCreateView; showProgress and every handler find their child views
	 * through it, so none of them may run before inflation.
	 */
	private View mView;
	/**
	 * Arguments bundle shared with the registration flow, changed here and posted back in
	 * STBusFormData; getNpiInfo reads its "npi" key straight away, so the fragment expects
	 * arguments.
	 */
	private Bundle mFormFields;	
	
	/**
	 * Set only when the search succeeds. Yes and No are enabled only after it is set, so the Yes
	 * handler always finds a record.
	 */
	private STNpiHolder npiRec = null;
	public static NpiConfirmFragment newInstance(Bundle args) {
		NpiConfirmFragment frag = new NpiConfirmFragment();
		if(args != null) frag.setArguments(args);
		return frag;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Bundle layoutBundle = getArguments();
		if(layoutBundle != null) mFormFields = layoutBundle;
	
		mView = inflater.inflate(R.layout.frag_npi_claim, container, false);
		// The spinner is shown before the request starts, and both callbacks hide it first.
		showProgress(true);
		getNpiInfo();
		
		setupButtons();
		
		// Disabled after the listeners are attached, so no click can reach a handler before npiRec
		// exists; only the NpiSearchSuccess branch enables them again.
		mView.findViewById(R.id.yes_btn).setEnabled(false);
		mView.findViewById(R.id.no_btn).setEnabled(false);
		
		return mView;
	}
	
	private void getNpiInfo(){
		String npi = mFormFields.getString("npi");
		
		NetReqNpiSearch req = new NetReqNpiSearch(npi);
		req.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
			
			@Override
			public void onSuccess(NetworkRequest request, Object result) {
				showProgress(false);
				ArrayList<STNpiHolder> npiDataList = (ArrayList<STNpiHolder>) result;				
				if(npiDataList != null && !npiDataList.isEmpty()){
					// Only the first record is used. A null or empty list is handled like a
					// missing record.
					npiRec = npiDataList.get(0);// keep the first matching record
					// UI work is deferred through handleAsync, and onHandleAsync matches this
					// source name exactly.
					handleAsync("NpiSearchSuccess", null);
				} else {
					handleAsync("NpiNotAvailable", null);
				}
			}
			
			@Override
			public boolean onError(NetworkRequest request, STError error) {
				showProgress(false);
				// 78: no NPI record found
				if(error.getCode() == ErrorCode.App.NPI_NO_INFORMATION_FOUND){
					handleAsync("NpiNotAvailable", null);
					return true;
				} else 
					return handleError(error, request);
			}
		});
		
		req.send();
	}
	
	private void setupButtons(){
		mView.findViewById(R.id.no_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMNPIConfirmationView, CLConstants.CLControl.NoButton);
				// Rejecting clears the NPI, so later steps receive no number; the updated form
				// data is sent before the move to the next step.
				mFormFields.putString("npi", "");
				sendBusEvent(new STBusFormData(0, mFormFields));
				sendBusEvent(new STBusRegisterNext());
			}
		});
		
		mView.findViewById(R.id.yes_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMNPIConfirmationView, CLConstants.CLControl.YesButton);
				
				// A claimed record disables Yes so it cannot be retried; the dialog then clears
				// the NPI.
				if(npiRec.isClaimed()){
					mView.findViewById(R.id.yes_btn).setEnabled(false);
					showClaimedError();
				} else {
					
				
					// The cached profile is rewritten only when the key exists and parses; its
					// names are replaced with the record's names and it is stored again as a JSON
					// string under the same key.
					if(mFormFields.containsKey("lnProfile")){
						STLnProfileData profileIn = STLnProfileData.objectFromString(mFormFields.getString("lnProfile"));
						if(profileIn != null){
							profileIn.setLastName(npiRec.getLastName());
							profileIn.setFirstName(npiRec.getFirstName());
							mFormFields.putString("lnProfile", profileIn.asJSONObject().toString());
						}
					}
					STUser.getCurrentUser().setNpi(npiRec.getNpi());
					STUser.getCurrentUser().setNpiFirstName(npiRec.getFirstName());
					STUser.getCurrentUser().setNpiLastName(npiRec.getLastName());
					
					mFormFields.putString("npi", npiRec.getNpi());
					sendBusEvent(new STBusFormData(0, mFormFields));
					sendBusEvent(new STBusRegisterNext());
				}				
			}
		});
	}
	
	
	/**
	 * GONE rather than INVISIBLE, so the hidden indicator takes no layout space.
	 */
	private void showProgress(boolean show){
		mView.findViewById(R.id.profile_claim_wait).setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
		
	@Override
	public void onPostHandleError(int id, Object object) {
		if(activity() != null){
			mFormFields.putString("npi", "");
			sendBusEvent(new STBusFormData(0, mFormFields));
			sendBusEvent(new STBusRegisterNext());
		}
	}
	 
	/**
	 * The NPI is cleared and the form data posted at once, but the step advances only when a
	 * dialog button is pressed; Contact Us also opens email support and records a PhoneLink tap.
	 */
	private void showClaimedError(){
		if(activity() == null)
			return;
		mFormFields.putString("npi", "");
		sendBusEvent(new STBusFormData(0, mFormFields));
		STAlertDialog dlg = new STAlertDialog.Builder(activity())
		.addPositiveButton(R.string.ok)
		.addNegativeButton(R.string.contact_us)
		.addTitle(R.string.npi_already_claimed_title)
		.addText(R.string.npi_already_claimed)
		.create();
		
		dlg.setPositiveButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendBusEvent(new STBusRegisterNext());
			}
		});
		dlg.setNegativeButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendBusEvent(new STBusRegisterNext());
				STMUtil.openEmailSupport(true, getActivity());
				STAppControl.getInstance().getSTCLTracker().trackSelectedControl(getCLViewID(), CLConstants.CLControl.PhoneLink);
			}
		});
		dlg.show(activity().getSupportFragmentManager(), "");
	}
	
	/**
	 * Works the same way as showClaimedError, with the not-found title and text.
	 */
	private void showNpiNotAvailableError(){
		if(activity() == null)
			return;
		mFormFields.putString("npi", "");
		sendBusEvent(new STBusFormData(0, mFormFields));
		STAlertDialog dlg = new STAlertDialog.Builder(activity())
		.addPositiveButton(R.string.ok)
		.addNegativeButton(R.string.contact_us)
		.addTitle(R.string.npi_not_found_title)
		.addText(R.string.npi_not_found)
		.create();
		
		dlg.setPositiveButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendBusEvent(new STBusRegisterNext());
			}
		});
		dlg.setNegativeButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendBusEvent(new STBusRegisterNext());
				STMUtil.openEmailSupport(true, getActivity());
				STAppControl.getInstance().getSTCLTracker().trackSelectedControl(getCLViewID(), CLConstants.CLControl.PhoneLink);
			}
		});
		dlg.show(activity().getSupportFragmentManager(), "");
	}
	
	@Override
	public void onHandleAsync(String sourceName, Bundle bundle) {
		if(sourceName.equals("NpiSearchSuccess")){
			TextView tv = (TextView) mView.findViewById(R.id.user_name);
			tv.setText(npiRec.getFirstName() + " " + npiRec.getLastName());
			
			tv = (TextView) mView.findViewById(R.id.specialty);
			tv.setText(npiRec.getTaxonomy());
			
			tv = (TextView) mView.findViewById(R.id.npi);
			tv.setText("NPI " + npiRec.getNpi());
			
			tv = (TextView) mView.findViewById(R.id.location);
			// The location reads "address, city, state zip", for example "12 Main St, Springfield,
			// IL 62701".
			tv.setText(npiRec.getAddress() + ", " + npiRec.getCity() + ", " + npiRec.getState() + " " + npiRec.getZip());
			// The update date appears only when the field is non-empty; it is parsed by
			// STDataManager and then formatted as a short date.
			if(npiRec.getModificationDate() != null && !npiRec.getModificationDate().isEmpty()){				
				String date = STMUtil.formatShortDate(STDataManager.stringDateToDate(npiRec.getModificationDate()));
				tv = (TextView) mView.findViewById(R.id.moddate);
				tv.setText(activity().getResources().getString(R.string.npi_data_was_updated_on) + " " + date);
			}
			
			mView.findViewById(R.id.yes_btn).setEnabled(true);
			mView.findViewById(R.id.no_btn).setEnabled(true);
				
		} else if(sourceName.equals("NpiNotAvailable")){
			// No is still disabled from creation, so the dialog is the only way forward on this
			// path.
			mView.findViewById(R.id.yes_btn).setEnabled(false);
			showNpiNotAvailableError();
		}	
	}	
}
