/*
 * Lists saved recent searches and replays one when it is tapped. Each time the fragment becomes
 * visible to the user, the list is reloaded from the database, and the edit bar and clear button
 * are shown or hidden to match. A tap stores the record in mSel. PrepareJsonParams turns mSel's
 * location type and specialty into a search object. That object becomes the payload that is logged
 * through handleCommonLogging and passed as a string to SmartSearchSingleFieldActivity. mClFlag
 * remembers that the fragment was hidden, so the view-appeared event is tracked once when it is
 * shown again.
 */
package com.melsanex.directory.fragment;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.DirectorySetup;
import com.melsanex.directory.R;
import com.melsanex.directory.activities.DirectoryPagerActivity;
import com.melsanex.directory.activities.PDBaseActivity;
import com.melsanex.directory.activities.SmartSearchSingleFieldActivity;
import com.melsanex.directory.data.DirectoryLocationType;
import com.melsanex.directory.data.adapters.RecentSearchListAdapter;
import com.melsanex.directory.fragment.dialog.PDAlertDialog;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.net.data.DirectoryLocation;
import com.melsanex.directory.net.data.DirectoryUtils;
import com.melsanex.directory.sqllite.data.DBCityState;
import com.melsanex.directory.sqllite.data.DBRecentSearch;
import com.melsanex.directory.sqllite.data.DBSpecialty;
import com.melsanex.directory.sqllite.data.DBZip;
import com.melsanex.logger.EPOCLogger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RecentSearchesFragment extends Fragment{

	private DBRecentSearch mSel;
	private  Button mClearButton;
	private RecentSearchListAdapter mAdapter;
	private LinearLayout mRecentEdit;
	private LinearLayout mEmptyTxt;
	private ListView mRecentsList;
	private boolean mClFlag;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle bundle) {
		
		// Only the clear button is found in this layout here. The list, edit bar and empty view
		// are looked up through the activity in onActivityCreated, once this view is attached to
		// it.
		View recentSearchLayout = inflater.inflate(R.layout.directory_recent_searches, null);
		mClearButton =(Button) recentSearchLayout.findViewById(R.id.clearButton);
		return recentSearchLayout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		DirectoryPagerActivity activity = (DirectoryPagerActivity) getActivity();
    	// Returning here leaves mAdapter null, so setUserVisibleHint skips every reload for this
    	// instance.
    	if (activity.isBeingDestroyed()) {
    		return;
    	}
    	mRecentsList = (ListView) activity.findViewById(R.id.recents_list);
		mRecentEdit = (LinearLayout) activity.findViewById(R.id.recents_list_edit);
		mEmptyTxt= (LinearLayout) activity.findViewById(R.id.emptytxt_recent);
		mRecentsList.setEmptyView(mEmptyTxt);
		// The adapter starts with an empty list and is filled by setUserVisibleHint. The count
		// checked below therefore comes from this empty list unless a reload has already run.
		mAdapter = new RecentSearchListAdapter(activity, new ArrayList<DBRecentSearch>());
		mRecentsList.setAdapter(mAdapter);
		mRecentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// Kept in a field because PrepareJsonParams reads the selected record from mSel
				// rather than taking a parameter.
				RecentSearchesFragment.this.mSel =(DBRecentSearch) RecentSearchesFragment.this.mAdapter.getItem(position);
    			
    			// An around-me search needs a coarse provider that is enabled. If getBestProvider
    			// finds none, the tap ends without searching. An exception is only logged and the
    			// search still goes ahead.
    			if(mSel.getLocationType()==DirectoryLocationType.getTypeValue(DirectoryLocationType.AROUND_ME)){
    				try{
    					LocationManager locManager = ((LocationManager) RecentSearchesFragment.this.getActivity().getSystemService(Context.LOCATION_SERVICE));
					    if(locManager!=null){
    						DirectoryUtils.checkForNetworkLocationEnable(locManager,RecentSearchesFragment.this.getActivity());
    					    Criteria locCrit = new Criteria();
    					    locCrit.setAccuracy(Criteria.ACCURACY_COARSE);
							String provider = locManager.getBestProvider(locCrit, true);
    					    EPOCLogger.e("startLocationService::"+provider);
    					    if(provider==null) return;
    					}
    		   	    	}catch (Exception e) {
    		   	    		EPOCLogger.e("startLocationService"+e);
    		   	    		e.printStackTrace();
    		   	    	}
    			}
    			// The location/specialty object comes from PrepareJsonParams and is combined with
    			// the saved first and last names. When the result is null, nothing starts and only
    			// an error is logged.
    			JSONObject jsonPayload = DirectoryUtils.prepareDirectorySearchPayload(PrepareJsonParams(),RecentSearchesFragment.this.mSel.getfirstName(),
    					  RecentSearchesFragment.this.mSel.getlastName(), 1, 100);
    			if(jsonPayload!=null){
    				handleCommonLogging(jsonPayload, RecentSearchesFragment.this.mSel.getfirstName(), RecentSearchesFragment.this.mSel.getlastName());
    				startActivity(DirectoryUtils.getNavigation(getActivity(), SmartSearchSingleFieldActivity.class, jsonPayload.toString()));
    			}else{
    				EPOCLogger.e("error occured while preaparing payload");
    			}

			}
		});
		final boolean recentsEnabled = mAdapter.getCount()>0;
		mClearButton.setEnabled(recentsEnabled);
		mClearButton.setClickable(recentsEnabled);
		((PDBaseActivity)getActivity()).mInitialized=true;	
		// A visible hint that arrived before the adapter existed returned early. Calling it again
		// here performs the first reload now that the views and adapter are set.
		if(getUserVisibleHint()) {
			setUserVisibleHint(true);
		}
	}
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	void handleCommonLogging(final JSONObject payload,final String firstName,final String lastName)
	{
		HashMap commonMap = new HashMap();
		try
		{
			if(!TextUtils.isEmpty(firstName))
				commonMap.put("fname", firstName);
			if(!TextUtils.isEmpty(lastName))
				commonMap.put("lname", lastName);
			if(payload.has("specialty"))
			{
				String name = payload.getString("specialty");
				// quotes are doubled so the name stays a single SQL string literal
				DBSpecialty sp = DBSpecialty.getSpecialty("SPECIALTY_NAME='"+name.replace("'", "''")+"'");
				commonMap.put("speciality", sp.getSpecialtyId());
			}

			if(payload.has("nearZip"))
			{
				//zip code
				commonMap.put("location", "3");
				commonMap.put("zip", (payload.getJSONObject("nearZip")).getString("zip"));
			}
			else if(payload.has("cityState"))
			{
				//city state
				commonMap.put("location", "2");
				commonMap.put("city", (payload.getJSONObject("cityState")).getString("city"));
				commonMap.put("state", (payload.getJSONObject("cityState")).getString("state"));
			}
			else if(payload.has("nearCoordinates"))
			{
				//around me
				commonMap.put("location", "1");
			}
			else
			{
				//no location
				commonMap.put("location", "0");
			}

		}catch (JSONException e) {
			e.printStackTrace();
		}
		PDBridge.getInstance().getCLTrackManager().trackSelected(getViewName(), commonMap);
	
	}
    
	/**
	 * Adds at most one location key, chosen by the saved location type, plus specialty when it is
	 * non-empty. Example: a zip-type record with specialty "X" gives {"nearZip": …, "specialty":
	 * "X"}. Any other location type yields no location key, which handleCommonLogging records as
	 * location 0.
	 */
	private JSONObject PrepareJsonParams(){
		JSONObject obj =  new JSONObject(); 
		DirectoryLocation location = new DirectoryLocation();
		try {

			if (this.mSel.getLocationType() == DirectoryLocationType
					.getTypeValue(DirectoryLocationType.ZIPCODE)) {

				location.setZip(new DBZip(this.mSel.getZip()));
				obj.put("nearZip", DirectoryUtils.createZipPayload(location));

			} else if (this.mSel.getLocationType() == DirectoryLocationType
					.getTypeValue(DirectoryLocationType.CITY)) {

				location.setCityState(new DBCityState(this.mSel.getState(),this.mSel.getCity()));
				obj.put("cityState", DirectoryUtils.createCityPayload(location));
			} else if (this.mSel.getLocationType() == DirectoryLocationType
					.getTypeValue(DirectoryLocationType.AROUND_ME)) {
				// The around-me payload is built from a fresh, empty DirectoryLocation. No saved
				// fields are copied into it.
				obj.put("nearCoordinates", DirectoryUtils.createAroundMePayload(location));
			}
			if (this.mSel.getSpecialty().length() > 0) {
				obj.put("specialty", this.mSel.getSpecialty());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;        
	}
	
	
	/**
	 * Asks for confirmation and clears the recent searches from the db
	 * 
	 * @param view
	 */
	public void clearHistory(final View view) {
		EPOCLogger.d("recent searches clear click");
		// Disabling clicks stops a second dialog from opening. The dismiss listener below restores
		// the clicks.
		view.setClickable(false);
		PDAlertDialog.Builder bldr = new PDAlertDialog.Builder(getActivity());
		bldr.setMessage(R.string.directory_clear_recent_searches);
		bldr.setPositiveButton(R.string.yes, new PDAlertDialog.OnClickListener() {
			@Override
			public void onClick(PDAlertDialog dialog) {
				EPOCLogger.d("clearing history");
				// The database rows are deleted before the adapter is emptied, so a later reload
				// does not bring the entries back.
				DirectorySetup.getInstance().getDirectoryDAO().deleteRecentSearch();
				dialog.dismiss();
				mAdapter.clear();
				mRecentEdit.setVisibility(View.GONE);
				PDBridge.getInstance().getCLTrackManager().trackSelectedControl(getViewName(), CLConstants.CLControl.ClearRecentButton);
			}
		});
		bldr.setNegativeButton(R.string.no, null);
		bldr.setOnDismissListener(new PDAlertDialog.OnClickListener() {
			@Override
			public void onClick(PDAlertDialog dialog) {
				view.setClickable(true);
			}
		});
		bldr.create().show(getFragmentManager(), "clear_recent");
		PDBridge.getInstance().getCLTrackManager().trackSelectedControl(getViewName(), CLConstants.CLControl.ClearButton);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if(isVisibleToUser) {
			if(mAdapter == null || getActivity() == null) {
				return;
			}
			DirectoryPagerActivity act = ((DirectoryPagerActivity)getActivity());
	    	act.showLoadingDialog();
			// The adapter is detached while its items are replaced, then reattached and notified.
			mRecentsList.setAdapter(null);
			mAdapter.clear();
			mAdapter.setItems(DBRecentSearch.getRecentSearchItems());
			mRecentsList.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();			
			final boolean recentsEnabled = mAdapter.getCount()>0;
			// When the reload finds no items, only the edit bar is hidden. The clear button keeps
			// whatever enabled state it had.
			if(recentsEnabled){
				mClearButton.setEnabled(recentsEnabled);
				mClearButton.setClickable(recentsEnabled);
				mRecentEdit.setVisibility(View.VISIBLE);
			}else{
				mRecentEdit.setVisibility(View.GONE);
			}
			act.closeLoadingDialog();
			logCLEvent(mClFlag);
			
		}else{
			// Example: hidden sets the flag; shown again tracks the view once and clears the flag;
			// shown a second time without being hidden tracks nothing.
			mClFlag = true;
		}
	}
	
	public CLConstants.CLView getViewName() {
		return CLConstants.CLView.DirectoryRecentSearchesView;
	}
	public void logCLEvent(boolean isFlagSet){
		if(isFlagSet){
			mClFlag = false;
			PDBridge.getInstance().getCLTrackManager().trackViewAppeared(getViewName());
		}

	}
}
