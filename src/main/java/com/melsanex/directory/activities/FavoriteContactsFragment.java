/*
 * Shows the user's favorite contacts as a list sorted by last name inside DirectoryPagerActivity,
 * and opens a profile or opted-out screen when a row is tapped. Each time the page becomes
 * visible, setUserVisibleHint clears the list and, when online, requests the favorites.
 * invocationDidFinish passes the reply to updateFavorites, which sorts and reloads the adapter.
 * editContacts sends the current list to EditFavoriteContactsActivity, and onActivityResult
 * rebuilds the list from the returned JSON or reloads after the no-network screen. Views are
 * looked up in onActivityCreated, which must run before the loading methods or setUserVisibleHint
 * touch them.
 */
package com.melsanex.directory.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.R;
import com.melsanex.directory.data.DirectoryConstants;
import com.melsanex.directory.data.DirectoryConstants.DirectoryResponseType;
import com.melsanex.directory.data.DirectoryFavoriteItem;
import com.melsanex.directory.data.NoNetworkType;
import com.melsanex.directory.data.adapters.SearchResultsAdapter;
import com.melsanex.directory.fragment.dialog.AuthenticationFailedDialog;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.net.DirectoryResponse;
import com.melsanex.directory.net.DirectoryWebServiceManager;
import com.melsanex.directory.net.NetError;
import com.melsanex.directory.net.Response;
import com.melsanex.directory.net.WebServiceInvocationListener;
import com.melsanex.directory.net.data.DirectoryUtils;
import com.melsanex.logger.EPOCLogger;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class shows the Favorite Contacts in My Directory Tab
 */
public class FavoriteContactsFragment extends Fragment implements
		WebServiceInvocationListener {

	private ListView mFavlist;
	private SearchResultsAdapter<DirectoryFavoriteItem> mAdapter;
	private ProgressBar mloading = null;
	private LinearLayout mFavEdit;
	private LinearLayout mEmptyTxt;
	private Button mEditButton;

	private DirectoryWebServiceManager mWs = new DirectoryWebServiceManager(
			this);

	/**
	 * Request codes passed to the host activity's startActivityForResult. onActivityResult treats
	 * REQUEST_NO_NETWORK_FAVORITES as a reload and any other code as a list update.
	 */
	public static final int REQUEST_FAVOURITE_VIEW = 101;
	public static final int REQUEST_FAVOURITE_DELETE = 102;
	public static final int REQUEST_NO_NETWORK_FAVORITES = 103;

	/**
	 * Starts false and becomes true when the page is hidden. The next visible hint then tracks the
	 * view-appeared event once and resets it.
	 */
	private boolean mClFlag;
	
	/**
	 * Hidden state of the most recently tapped item, which chooses the screen that opens.
	 */
	private boolean isHidden = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.directory_fav_contacts, null);

		mEditButton = (Button) root.findViewById(R.id.editButton);

		return root;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		DirectoryPagerActivity activity = (DirectoryPagerActivity) getActivity();
		// If the host activity is already being destroyed, no views or listeners are wired.
		if (activity.isBeingDestroyed())
			return;

		mFavlist = (ListView) activity.findViewById(R.id.fav_list);
		mFavEdit = (LinearLayout) activity.findViewById(R.id.fav_list_edit);
		mEmptyTxt = (LinearLayout) activity.findViewById(R.id.emptytxt_fav);
		mFavlist.setEmptyView(mEmptyTxt);

		mloading = (ProgressBar) activity.findViewById(R.id.progress);

		mAdapter = new SearchResultsAdapter<DirectoryFavoriteItem>(activity);
		mFavlist.setAdapter(mAdapter);
		// The empty text stays hidden until a load finishes; hideLoadingIndicator shows it when
		// the adapter is empty.
		mEmptyTxt.setVisibility(View.GONE);

		mFavlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DirectoryFavoriteItem item = (DirectoryFavoriteItem) mAdapter
						.getItem(position);

				// The next screen receives keyIdentifier, dataSourceId and a "first last" name as
				// a JSON string.
				Map<String, Object> profileMap = new HashMap<String, Object>();
				profileMap.put("keyIdentifier",
						item.getKeyIdentifier());

				profileMap.put("dataSourceId",
						item.getDataSourceId());

				profileMap.put("name", item.getFirstName() + " "
						+ item.getLastName());
				JSONObject jsonObject = new JSONObject(profileMap);
				
				isHidden = item.getHiddenState();
				// Visible contacts open ProfileViewActivity and hidden ones open
				// PhysicianOptedOutActivity, both under REQUEST_FAVOURITE_VIEW.
				if (!isHidden) {
					getActivity().startActivityForResult(DirectoryUtils.getNavigation(
							getActivity(),
							ProfileViewActivity.class,
							jsonObject.toString()), REQUEST_FAVOURITE_VIEW);
				} else {
					getActivity().startActivityForResult(DirectoryUtils.getNavigation(
							getActivity(),
							PhysicianOptedOutActivity.class,
							jsonObject.toString()), REQUEST_FAVOURITE_VIEW);
				}

				HashMap<String, String> map = new HashMap<String, String>();
				// The tracking id joins key and data source with a colon; key 42 and source 7 give
				// "42:7".
				map.put("contactId", item.getKeyIdentifier() + ":"
						+ item.getDataSourceId());
				PDBridge.getInstance().getCLTrackManager()
						.trackSelected(getViewName(), map);
			}
		});
		
		((PDBaseActivity)getActivity()).mInitialized = true;
		
		hideLoadingIndicator();

	}

	public CLConstants.CLView getViewName() {
		return CLConstants.CLView.DirectoryFavoriteContactsView;
	}

	/**
	 * Requests the favorites with the stored username and token and the fixed platform values; the
	 * reply arrives in invocationDidFinish.
	 */
	private void getDirectoryfavorites() {
		PDBridge.getInstance().getContext()
				.getSharedPreferences("directory_preferences",
						Context.MODE_PRIVATE);
		String username = PDBridge.getInstance().getUsername();
		String token = PDBridge.getInstance().getToken();

		HashMap<String, Object> inputParams = new HashMap<String, Object>();
		inputParams.put("user", username);
		inputParams.put("token", token);
		inputParams.put("platform", "15");
		inputParams.put("platformCode", "ATEXT_ANDROID");

		mWs.getFavoriteProfiles(inputParams, false);

	}

	/**
	 * Sends every item currently in the adapter as {"FavouritesList":[…]}, the shape
	 * EditFavoriteContactsActivity parses from its extra.
	 */
	public void editContacts(View view) {
		Map<String, JSONArray> profileMap = new HashMap<String, JSONArray>();
		List<DirectoryFavoriteItem> items = mAdapter
				.getAllItems();
		JSONArray favoritesArray = new JSONArray();
		for (DirectoryFavoriteItem item : items) {
			favoritesArray.put(item.getJsonObject());
		}
		
		profileMap.put("FavouritesList",
				favoritesArray);

		JSONObject jsonObject = new JSONObject(profileMap);

		getActivity().startActivityForResult(
				DirectoryUtils.getNavigation(getActivity(),
						EditFavoriteContactsActivity.class,
						jsonObject.toString()), REQUEST_FAVOURITE_DELETE);
		PDBridge
				.getInstance()
				.getCLTrackManager()
				.trackSelectedControl(getViewName(),
						CLConstants.CLControl.EditButton);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// if deleted successfully, update the UI
		
		if(resultCode == Activity.RESULT_OK) {
						
			// Any successful result other than the no-network one must carry a "favoritesUpdate"
			// JSON string, which replaces the list in place without a new request.
			if(requestCode != REQUEST_NO_NETWORK_FAVORITES) {
				JSONObject favoritesUpdate;
				try {
					favoritesUpdate = new JSONObject(
							intent.getExtras().getString("favoritesUpdate"));
					updateFavorites(favoritesUpdate);
				} catch (JSONException e) {
					e.printStackTrace();
				}				
			} else {
				// Coming back from the no-network screen reruns the visible-page path, which
				// fetches the list again when online.
				setUserVisibleHint(true);
			}
		}
	}
	
	private void updateFavorites(JSONObject jsonObject) {
		EPOCLogger.e("get serach directory ::" + jsonObject);

		// Existing rows are cleared so the reply replaces the list rather than adding to it.
		if (mAdapter.getCount() > 0) {
			mAdapter.clear();
		}

		List<DirectoryFavoriteItem> completeList = DirectoryFavoriteItem
				.getFavoriteResults(jsonObject);
		// Case-insensitive sort by last name; for example, "smith" and "Adams" become Adams,
		// smith.
		Collections.sort(completeList,
				new Comparator<DirectoryFavoriteItem>() {

					@Override
					public int compare(DirectoryFavoriteItem lhs,
							DirectoryFavoriteItem rhs) {
						return lhs.getLastName().compareToIgnoreCase(
								rhs.getLastName());
					}
				});
		mAdapter.addAll(completeList);

		// The edit bar shows only when at least one favorite remains.
		boolean enableEdit = (mAdapter.getCount() > 0);
		if (enableEdit) {
			mEditButton.setEnabled(true);
			mEditButton.setClickable(true);
			(mFavEdit).setVisibility(View.VISIBLE);
		} else {
			(mFavEdit).setVisibility(View.GONE);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			if (DirectoryConstants.NetworkInfo.isConnected()) {
				// The adapter is detached, cleared and reattached before the spinner shows and the
				// request goes out.
				mFavlist.setAdapter(null);
				mAdapter.clear();
				mFavlist.setAdapter(mAdapter);
				showLoadingIndicator();
				getDirectoryfavorites();
			} else {				
				// Offline, the list is emptied, Edit is disabled and the empty text replaces the
				// spinner.
				mEditButton.setEnabled(false);
				mEditButton.setClickable(false);
				if (null != mAdapter) {
					mAdapter.clear();
				}
				
				mloading.setVisibility(View.GONE);
				mEmptyTxt.setVisibility(View.VISIBLE);
				
			}
			// The appearance is tracked here only if the page has been hidden since the last
			// visible hint.
			logCLEvent(mClFlag);
		} else {			
			mClFlag = true;
		}
	}

	public void logCLEvent(boolean show) {
		if (show) {
			mClFlag = false;
			PDBridge.getInstance().getCLTrackManager()
					.trackViewAppeared(getViewName());
		}
	}

	@Override
	public void invocationDidFinish(Response response, NetError error) {
		EPOCLogger.d(error.toString());

		// Replies are ignored once the fragment is detached or its host activity is finishing.
		if (getActivity() == null)
			return;

		if (getActivity().isFinishing())
			return;


		if (error.errorOccurred()) {

			if (error.getErrorCode() == NetError.NetErrorCode.EpocAuthFailedError) {
				// An authentication failure opens the dedicated dialog; any other error goes to
				// the host's no-network screen.
				FragmentManager fragmentManager = getFragmentManager();
				AuthenticationFailedDialog auth_failed = new AuthenticationFailedDialog();
				auth_failed.show(fragmentManager,
						"auth_failed_dialog");

			} else {
				handleNetworkError(response, error);
			}

		} else if (response.getId() == DirectoryResponseType.RESPONSE_GET_FAVORITE_RESULT) {
			// Only RESPONSE_GET_FAVORITE_RESULT replies update the list; other ids are ignored.
			JSONObject jsonObject = ((DirectoryResponse) response)
					.getResponseObj();
			handleFavoritesUpdate(jsonObject);

		}

	}

	private void handleNetworkError(Response response, NetError error) {
		EPOCLogger.e("ERROR: " + error);
		((PDBaseActivity) getActivity())
				.launchNoNetworkFragment(NoNetworkType.UNAVAILABLE);
	}

	private void handleFavoritesUpdate(JSONObject jsonObject) {
		updateFavorites(jsonObject);
		hideLoadingIndicator();
	}

	public void showLoadingIndicator() {

		// Hides the empty text, shows the spinner and disables Edit until hideLoadingIndicator
		// runs.
		mEmptyTxt.setVisibility(View.GONE);

		mloading.setVisibility(View.VISIBLE);

		mEditButton.setEnabled(false);
		mEditButton.setClickable(false);
	}

	public void hideLoadingIndicator() {

		// The empty text shows unless the adapter has rows, and Edit is re-enabled in both cases,
		// even when the edit bar itself is hidden.
		if (mAdapter != null && mAdapter.getCount() > 0) {
			mEmptyTxt.setVisibility(View.GONE);
		} else {
			mEmptyTxt.setVisibility(View.VISIBLE);
		}
		mloading.setVisibility(View.GONE);

		mEditButton.setEnabled(true);
		mEditButton.setClickable(true);
	}

}
