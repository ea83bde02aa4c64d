/*
 * Lists provider records matching the current user so that one can be chosen as their NPI.
 * onCreateView reads the "npi" and cached "lnProfile" arguments, inflates a header and a footer,
 * and starts a chain of two requests: NetReqGetFullProfile supplies the work zip and occupation,
 * then NetReqSearchUserProfile searches with the user's names, email and profile birth date.
 * processSearchResponse turns the returned providers into STNpiHolder rows for NpiAdapter, and
 * tapping a row checks it and updates the menu through STBusUpdateMenus. A menu event with code 1
 * writes the checked NPI and its names into the form bundle and posts STBusFormData and then
 * STBusRegisterNext; the footer button posts "ManualNPIEntry" instead.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsanex.cl.CLConstants;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusFormData;
import com.melsanex.stm.bus.STBusMenuItemSelected;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.bus.STBusRegisterNext;
import com.melsanex.stm.bus.STBusUpdateMenus;
import com.melsanex.stm.data.model.STFullProfile;
import com.melsanex.stm.data.model.STLnProfileData;
import com.melsanex.stm.data.model.STNpiHolder;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.regpro.NetReqGetFullProfile;
import com.melsanex.stm.io.net.regpro.NetReqSearchUserProfile;
import com.melsanex.stm.ui.error.ErrorCode;
import com.melsanex.stm.user.STUser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NpiFoundRecordsFragment extends ListLayoutFragment{
	
	/**
	 * Header and footer are inflated in onCreateView before super.onCreateView runs, and are
	 * returned by getHeaderLayout and getFooterLayout.
	 */
	private View top = null;
	private View bot = null;
	
	private Bundle mFormFields;
	
	/**
	 * Profile parsed from "lnProfile"; it stays null if parsing fails, and searchProvider then
	 * sends an empty birthday.
	 */
	private STLnProfileData mDataIn;
	private String mNpi;
	
	public static NpiFoundRecordsFragment newInstance(Bundle args) {
		NpiFoundRecordsFragment frag = new NpiFoundRecordsFragment();
		if(args != null) frag.setArguments(args);
		return frag;
	}
	
	@Override
	public View getHeaderLayout(){
		return top;
	}
	
	@Override
	public View getFooterLayout(){
		return bot;
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Bundle layoutBundle = getArguments();
		if(layoutBundle != null) mFormFields = layoutBundle;
		if(mFormFields != null){
			mNpi = mFormFields.getString("npi");
			// Invalid profile JSON is only logged; the search still runs.
			try {
				mDataIn = STLnProfileData.objectFromJSON(new JSONObject(mFormFields.getString("lnProfile")));
			} catch (JSONException e) {
				EPOCLogger.e("No profile data for NPI search");
			}			
		} else {
			EPOCLogger.e("Form fields are empty");
		}
		
		top = inflater.inflate(R.layout.frag_npi_found_records_top, container, false);
		bot  = inflater.inflate(R.layout.frag_npi_found_records_bot, container, false);
		bot.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				sendBusEvent(new STBusNotify("ManualNPIEntry"));				
			}
		});
		((TextView) top.findViewById(R.id.intro)).setText("");
		bot.findViewById(R.id.button).setVisibility(View.INVISIBLE);
				
		// Sent with 0 as the second argument here and with 1 once a row holding a record is
		// checked.
		sendBusEvent(new STBusUpdateMenus(1, 0));
		
		showProgress(true);
		getZipForSearch();
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The menu-selection receiver is registered when the fragment attaches, before any view
		// exists.
		setupBus();
	}
	
	private void showProgress(boolean show){
		top.findViewById(R.id.ln_wait).setVisibility(show ? View.VISIBLE : View.GONE);
	}
	private void processSearchResponse(NetReqSearchUserProfile.Response searchResult){
		
		// A null response or provider list leaves the intro blank; the spinner is already hidden
		// and the footer button visible from onSuccess.
		if(searchResult == null || searchResult.providers == null)
			return;
		ArrayList<STNpiHolder> foundProviders =  new ArrayList<STNpiHolder>();
		
		for(NetReqSearchUserProfile.Provider p : searchResult.providers){
			// Only the first address and the first specialty are used, and missing values become
			// "". For example, a provider with no addresses gets "" for street, city and state.
			NetReqSearchUserProfile.Address add = null;
			if(p.addresses != null && !p.addresses.isEmpty()){
				add = p.addresses.get(0);
			}
			String specialty = "";
			if(p.specialties != null && !p.specialties.isEmpty())
				specialty = p.specialties.get(0).name;
			
			// The arguments after state are constants for every search row.
			STNpiHolder holder = new STNpiHolder(p.npi, p.firstName, p.lastName, specialty, add != null ? add.address1 : "", add != null ? add.city : "", add != null ? add.state : "", "", true, "");
			foundProviders.add(holder);
		}
		
		//now we have to find header view and change its label
		TextView tv = (TextView) top.findViewById(R.id.intro);
		if(foundProviders.isEmpty()){
			tv.setText(R.string.npi_info_not_found);
			showDividers(false);
		} else {
			// The count is both the plural selector and the format argument, so three providers
			// select the "other" form with 3 filled in.
			tv.setText(activity().getResources().getQuantityString(R.plurals.npi_found_records, foundProviders.size(), foundProviders.size()));
			getList().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> lisView, View vi, int pos,
						long id) {
					// Position 0 is the header row and selects nothing.
					if(pos == 0)
						return;
					STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMNPISelectionView, CLConstants.CLControl.SelectButton);
					adap.checkItem(pos-1);//we have to keep selected item (-1) since one header view occupies 1 position in the list 
					// The menu update is sent only when the checked index maps to a record.
					if(adap.getSelectedNpi() != null)
						sendBusEvent(new STBusUpdateMenus(1, 1));
				}
			});
			
			adap.refresh(foundProviders);
		}
		
	}
	
	private void searchProvider(STFullProfile profileInfo){
		// The birth date is sent as MM/dd/yyyy; the fourth search argument is always "".
		DateFormat format = new SimpleDateFormat("MM/dd/yyyy");
		String birthday = "";
		if(mDataIn != null && mDataIn.getDob() != null)
			birthday = format.format(mDataIn.getDob());
		NetReqSearchUserProfile req = new NetReqSearchUserProfile(STUser.getCurrentUser().getFirstName(), STUser.getCurrentUser().getLastName(),
																  profileInfo.getWorkZip() , "", profileInfo.getOccupation(), 
																  STUser.getCurrentUser().getemail(), birthday);
		req.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
			
			@Override
			public void onSuccess(NetworkRequest request, Object result) {
				// Views are touched only while the fragment is active.
				if(isActive()){
					showProgress(false);
					bot.findViewById(R.id.button).setVisibility(View.VISIBLE);
					processSearchResponse((NetReqSearchUserProfile.Response) result);
				} 
			}
			
			@Override
			public boolean onError(NetworkRequest request, STError error) {
				showProgress(false);
								
				// 78: no records found
				if(error.getCode() == ErrorCode.App.NPI_NO_INFORMATION_FOUND){
					handleNoRecodsFound();
					return true;
				} else {
					handleNoRecodsFound();
					return handleError(error, request);
				}
			}
		});
		req.send();
	}
	
	/**
	 * Besides the not-found text and hidden dividers, this reveals the manual-entry button so the
	 * user can still continue.
	 */
	private void handleNoRecodsFound(){
		showProgress(false);
		((TextView) top.findViewById(R.id.intro)).setText(R.string.npi_info_not_found);
		showDividers(false);
		bot.findViewById(R.id.button).setVisibility(View.VISIBLE);
		
	}
	/**
	 * First request of the chain; a failure skips the search and shows the not-found state.
	 */
	private void getZipForSearch(){
		NetReqGetFullProfile req = new NetReqGetFullProfile();
		req.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
			
			@Override
			public void onSuccess(NetworkRequest request, Object result) {
				
				searchProvider((STFullProfile) result);
			}
			
			@Override
			public boolean onError(NetworkRequest request, STError error) {
				handleNoRecodsFound();
				return handleError(error, request);
			}
		});
		req.send();
	}
	
	/**
	 * Created by getAdapter and shared by processSearchResponse, the row click listener and the
	 * bus receiver.
	 */
	private NpiAdapter adap = null;
	@Override
	public BaseAdapter getAdapter() {
		// Starts with an empty list; rows arrive later through refresh.
		adap = new NpiAdapter(activity(), null);
		return adap;
	}

	
	public void setupBus(){
		registerBusReceiver(new STBusMenuItemSelected(), new STBusReceiver() {
			
			@Override
			public Object onReceive(Object event) {
				// Only code 1 is acted on; the receiver always returns null.
				if(((STBusMenuItemSelected) event).getCode() == 1){
					STNpiHolder selectedNpi = adap.getSelectedNpi();
					
					mFormFields.putString("npi", selectedNpi.getNpi());
					
					if(mFormFields.containsKey("lnProfile")){
						try {
							// The profile is parsed again from the bundle, so the stored JSON gets
							// the chosen record's names.
							STLnProfileData mDataIn = STLnProfileData.objectFromJSON(new JSONObject(mFormFields.getString("lnProfile")));							
							mDataIn.setFirstName(selectedNpi.getFirstName());
							mDataIn.setLastName(selectedNpi.getLastName());							
							
							mFormFields.putString("lnProfile", mDataIn.asJSONObject().toString());
						} catch (JSONException e) {
							// if we are here something is wrong, profile data shall be cashed 100%							
							EPOCLogger.e("Wrong profile data in the cache");
						}
					}
					
					// Nothing is posted when the fragment bus is unavailable.
					if(getFragmentBus() != null){						
						getFragmentBus().send(new STBusFormData(0, mFormFields));
						getFragmentBus().send(new STBusRegisterNext());
					}					
				}
					
				return null;
			}
		});
		
	}// setupBus()
		
	public class NpiAdapter extends BaseAdapter{
		/**
		 * refresh replaces this list with the caller's list rather than filling it.
		 */
		ArrayList<STNpiHolder> mNpis = new ArrayList<STNpiHolder>();
		/**
		 * Adapter indexes into mNpis, one position less than list positions; checkItem clears it
		 * first, so it holds at most one entry.
		 */
		private ArrayList<Integer> mCheckedItems = new ArrayList<Integer>();
		
		Context mContext;
		
		public NpiAdapter(Context c, ArrayList<STNpiHolder> arr){
			mContext = c;
			if(arr != null)
				mNpis = arr;
		}
		
		public void refresh(ArrayList<STNpiHolder> newData){
			if(newData != null)
				mNpis = newData;
			else
				mNpis = new ArrayList<STNpiHolder>();
			
			notifyDataSetChanged();
		}
		
		public View newView(ViewGroup parent){
			View vi = LayoutInflater.from(mContext).inflate(R.layout.adap_npi_item, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.name = (TextView) vi.findViewById(R.id.coll_name);
			holder.specialty = (TextView) vi.findViewById(R.id.specialty);
			holder.street = (TextView) vi.findViewById(R.id.street);
			holder.state = (TextView) vi.findViewById(R.id.state);
			holder.checkmark = (ImageView) vi.findViewById(R.id.checkmark);
			
			vi.setTag(holder);
			return vi;
		}
		
		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			if(contentView == null){
				contentView = newView(parent);
			}
			ViewHolder holder = (ViewHolder) contentView.getTag();
			
			// A row with no taxonomy and no address shows the NPI number in the specialty line and
			// blanks street and state.
			STNpiHolder prov = mNpis.get(position);
			
			holder.name.setText(prov.getFirstName() + " " + prov.getLastName());
			if(prov.getTaxonomy().isEmpty() && prov.getAddress().isEmpty()){
				holder.specialty.setText(prov.getNpi());
				holder.street.setText("");
				holder.state.setText("");
			} else {
				holder.specialty.setText(prov.getTaxonomy());
				holder.street.setText(prov.getAddress());
				holder.state.setText(prov.getState());
			}
				
			// The check state is set on every bind because row views are recycled.
			holder.setChecked(mCheckedItems.contains(position));
			
			return contentView;
		}
		
		public class ViewHolder{
			TextView name;
			TextView specialty;
			TextView street;
			TextView state;
			ImageView checkmark;
			
			public void setChecked(boolean checked){
				if(checkmark != null)
					checkmark.setImageResource(checked ? R.drawable.colleague_check_selected : R.drawable.checkmark_unchecked);
			}
		}

		@Override
		public int getCount() {			
			return mNpis.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null for a position past the end of the list.
			if(getCount() > position)
				return mNpis.get(position);
			else
				return null;
		}
		
		public STNpiHolder getSelectedNpi(){
			if(!mCheckedItems.isEmpty())
				return (STNpiHolder) getItem(mCheckedItems.get(0).intValue());
			return null;
		}
		
		public void checkItem(int pos){
			mCheckedItems.clear();
			mCheckedItems.add(pos);
			notifyDataSetChanged();
		}

		@Override
		public long getItemId(int position) {
			
			// Positions serve as IDs, so IDs are not stable across refreshes.
			return position;
		}		
	}
}
