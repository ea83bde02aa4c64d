/*
 * Hosts a live search bar and a results list as child fragments and connects them. The bar reports
 * queries through SearchListener; onSearch turns each query into a JSON payload for the results
 * fragment, and an empty query resets the results. Both children are found by id in onCreateView,
 * so onStart, onSearch and onEmptySearch depend on that having run first. Page-visibility tracking
 * works as in the multi-field form.
 */
package com.melsanex.directory.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.R;
import com.melsanex.directory.integration.HostApp;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.net.data.DirectoryUtils;
import com.melsanex.logger.EPOCLogger;

import org.json.JSONObject;

public class SearchDirectorySingleFieldFragment extends Fragment implements
		SearchBarFragment.SearchListener {

	/**
	 * Created empty and passed as the base parameters to every single-field payload.
	 */
	private JSONObject mSearchDirectoryParams;
	private LiveSearchBarFragment mLiveSearchBarFragment;
	private SearchResultsSingleFieldFragment mResultsFragment;
	private View mRoot;
	/**
	 * Set when the page is hidden, so the next visibility sends one view-appeared event; it starts
	 * false.
	 */
	private boolean mClFlag;
	private View mSearchBar;

	public SearchDirectorySingleFieldFragment() {
		mSearchDirectoryParams = new JSONObject();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRoot = (ViewGroup) inflater.inflate(
				R.layout.directory_search_physician_single_field, container,
				false);
		mSearchBar = mRoot.findViewById(R.id.searchBar);
		FragmentManager fm = getChildFragmentManager();
		// Both children come from the layout and are found through the child fragment manager.
		mLiveSearchBarFragment = (LiveSearchBarFragment) fm
				.findFragmentById(R.id.searchBarFragment);
		mLiveSearchBarFragment.setSearchListener(this);
		mResultsFragment = (SearchResultsSingleFieldFragment) fm
				.findFragmentById(R.id.results_container);
		return mRoot;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	
	}

	@Override
	public void onResume() {
		super.onResume();
		final View viewGroup = getView();
		if (viewGroup != null) {
			viewGroup.post(new Runnable() {
				public void run() {
					viewGroup.invalidate();
				}
			});
		}

	}

	/**
	 * Show keyboard when start
	 */
	@Override
	public void onStart() {
		super.onStart();		
		// Opens the keyboard on the search field each time the fragment starts.
		mLiveSearchBarFragment.showKeyboardOnSearchtext();		
	}

	/** Called when the visibility of this page to the user changes */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			logCLEvent(mClFlag);
		} else {
			mClFlag = true;
		}
	}

	/**
	 * Sends the CL view event
	 * 
	 * @param viewPaused
	 *            Flag whether the view was paused.
	 */
	public void logCLEvent(final boolean viewPaused) {
		if (viewPaused) {
			mClFlag = false;
			PDBridge.getInstance().getCLTrackManager()
					.trackViewAppeared(this.getViewName());
		}
	}

	@Override
	public void onSearch(String query) {
		EPOCLogger.e("Starting search for \"" + query + "\"");
		JSONObject jsonObject = DirectoryUtils
				.prepareDirectorySingleFieldSearchPayload(
						mSearchDirectoryParams, query,
						1,
						100);
		// On a null payload the current results are left as they are.
		if (jsonObject != null) {
			mResultsFragment.startNewSearch(jsonObject.toString());
		} else {
			EPOCLogger.e("error occured while preaparing payload");
		}
	}

	@Override
	public void onEmptySearch() {
		mResultsFragment.resetResults();
	}

	public CLConstants.CLView getViewName() {
		// The STM host app gets its own view name for tracking; every other host uses the standard
		// directory search view.
		return PDBridge.getInstance().getHostApp() == HostApp.STM ? CLConstants.CLView.STMDirectorySearchView
				: CLConstants.CLView.DirectorySearchView;
	}

	/**
	 * Takes a View visibility constant such as VISIBLE or GONE and applies it to the search bar
	 * container.
	 */
	public void toggleSearchBarVisibility(int visibility) {
		mSearchBar.setVisibility(visibility);
	}

}
