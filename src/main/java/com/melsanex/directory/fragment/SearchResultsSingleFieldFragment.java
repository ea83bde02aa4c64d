/*
 * Shows paged directory search results in a list and loads more pages as the user scrolls. A
 * caller passes a JSON payload to startNewSearch, which stores it, clears the list and, when
 * connected, adds the current location to it and sends the first page request through
 * SearchDirectoryTask. Each response goes to handleSearchResultsUpdate, which appends rows,
 * reports the view to tracking and decides whether the loading footer stays. The scroll listener
 * asks for the next page when the last row comes into view, and a next page is only requested
 * while the footer is attached. onAttach must run before onCreateView, because view setup uses the
 * attached activity and the location obtainer that onAttach creates.
 */
package com.melsanex.directory.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.R;
import com.melsanex.directory.activities.DirectoryDisclaimerActivity;
import com.melsanex.directory.activities.PDBaseActivity;
import com.melsanex.directory.activities.ProfileViewActivity;
import com.melsanex.directory.data.Coordinates;
import com.melsanex.directory.data.DirectoryConstants;
import com.melsanex.directory.data.DirectorySolrSearchResult;
import com.melsanex.directory.data.NoNetworkType;
import com.melsanex.directory.data.adapters.SearchSolrResultsAdapter;
import com.melsanex.directory.fragment.dialog.AuthenticationFailedDialog;
import com.melsanex.directory.fragment.dialog.PDAlertDialog;
import com.melsanex.directory.integration.HostApp;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.net.DirectoryResponse;
import com.melsanex.directory.net.DirectoryWebServiceManager;
import com.melsanex.directory.net.NetError;
import com.melsanex.directory.net.Response;
import com.melsanex.directory.net.data.DirectoryUtils;
import com.melsanex.directory.net.data.NetworkTask;
import com.melsanex.directory.util.LocationObtainer;
import com.melsanex.logger.EPOCLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultsSingleFieldFragment extends Fragment {

    /**
     * Page size used both to compute the next page number and to spot a short last page.
     */
    public static final int RESULTS_PER_PAGE = 100;
    /**
     * With 100 rows per page, at most 1000 results are ever loaded.
     */
    public static final int PAGE_LIMIT = 10;
    private View mEmptyTxt;
    private ProgressBar mloading = null;
    private LinearLayout mBanner;
    private View mInitialSearchPrompt;
    @SuppressWarnings("rawtypes")
    private SearchSolrResultsAdapter<DirectorySolrSearchResult> mAdapter;
    private SearchResultsScrollListener mScrollListener;
    private LinearLayout mFooterView;

    /**
     * Row count at the moment the last page request was sent; the scroll listener compares against
     * it to tell when a response has grown the list, and clearResults sets it back to 0.
     */
    private int mPreviousTotal = 0;
    /**
     * JSON search request; newSearch rewrites it with location fields and getNextDirectoryProfiles
     * copies it with a new pageNum for each page.
     */
    private String mPayload;
    private ListView mResults;
    private PDBaseActivity mActivity;
    private NoSearchResultsStmFragment mNoResultsFragment;
    private RelativeLayout mReportView;
    private LocationObtainer mLocationObtainer;
    private SearchDirectoryTask mSearchTask;
    /**
     * Set when the location settings screen is about to open, so onResume starts the location
     * service again once the user returns.
     */
    private boolean mShouldReobtainLocation;
    private View mRoot;


    /**
     * Needs the adapter created in onCreateView; under the STM host, an empty list is reported as
     * the search view rather than the results view.
     */
    public CLConstants.CLView getViewName(){
        if(PDBridge.getInstance().getHostApp() == HostApp.STM){
            if(mAdapter.getCount() > 0) { // when there is no results, show view as STMDirectorySearchView;
                return CLConstants.CLView.STMDirectorySearchResultsView;
            }
            else {
                return CLConstants.CLView.STMDirectorySearchView;
            }
        }
        else{
            return CLConstants.CLView.DirectorySearchResultsView;
        }
    }


    @SuppressWarnings("unchecked")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The root is inflated without a parent, so it takes no layout params from the container.
        mRoot = inflater.inflate(R.layout.directory_search_results, null);
        mResults = (ListView) mRoot.findViewById(R.id.results_list);
        mEmptyTxt = mRoot.findViewById(R.id.emptytxt);
        mInitialSearchPrompt = mRoot.findViewById(R.id.initialSearchPrompt);
        
        if(PDBridge.getInstance().getHostApp() == HostApp.STM){
        	// Relies on mActivity already being set in onAttach.
        	FragmentManager mFragmentManager = ((PDBaseActivity)mActivity).getSupportFragmentManager();
        	FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction(); 
        	mNoResultsFragment = new NoSearchResultsStmFragment();
        	// Under the STM host, the empty-view container is filled by a fragment that can show a
        	// no-results message for the current payload.
        	fragmentTransaction.replace(R.id.emptytxt, mNoResultsFragment);
        	fragmentTransaction.commit();        	
        } 
        
        mloading =(ProgressBar) mRoot.findViewById(R.id.progress);
        // Hidden until newSearch shows it; handleSearchResultsUpdate hides it again when a
        // response arrives.
        mloading.setVisibility(View.GONE);
        
        mResults.setEmptyView(mEmptyTxt);
		if (PDBridge.getInstance().getHostApp() == HostApp.ESSENTIALS)
		{
			mReportView = (RelativeLayout) inflater.inflate(
					R.layout.directory_report_issue_header, mResults, false);
			// The report-issue header takes list position 0, which is why the item click handler
			// and the first-page scroll to position 1 adjust for it.
			mResults.addHeaderView(mReportView, null, true);
			mReportView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onReportClick(v);
				}
			});
		}
        mAdapter = new SearchSolrResultsAdapter<DirectorySolrSearchResult>(getActivity());
        mResults.setAdapter(mAdapter);
        

        /**
         * adding progress bar footer
         * 
         */
        mFooterView = new LinearLayout(getActivity());
        mFooterView.setLayoutParams(new AbsListView.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        mFooterView.setGravity(Gravity.CENTER_HORIZONTAL);

        mBanner = (LinearLayout) mRoot.findViewById(R.id.banner);
        ProgressBar footer = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyle);
        footer.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        mFooterView.addView(footer);

        // Kept hidden at start so the empty view does not show before any search has run.
        mEmptyTxt.setVisibility(View.GONE);

        mResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (PDBridge.getInstance().getHostApp() == HostApp.ESSENTIALS)
				{
					// Turns the list position into an adapter index by skipping the report header:
					// tapping position 1 opens adapter row 0.
					position -= 1;
				}
				
                Map<String, String> intentData = new HashMap<String, String>();
                if (mPayload != null) {
                    try {
                        JSONObject queryObject = new JSONObject(mPayload);
                        // Leading whitespace is stripped from the query before it is stored as
                        // searchText.
                        if (queryObject.has("query")) {
                            intentData.put(
                                "searchText",
                                queryObject.getString("query").replaceAll("^\\s+", ""));
                        }
                    } catch (JSONException e) {
					    EPOCLogger.e("searchDirectoryProfiles" + e);
                        e.printStackTrace();
                    }
                }

                Intent intent = DirectoryUtils.getNavigation(getActivity(), ProfileViewActivity.class, null);

                DirectorySolrSearchResult searchResult =
                        (DirectorySolrSearchResult) mAdapter.getItem(position);
                intent.putExtra("keyIdentifier", searchResult.getKeyIdentifier());
                intent.putExtra("dataSourceId", searchResult.getDataSourceId());
                intent.putExtra("name", searchResult.getFirstName() + " " + searchResult.getLastName());
                intent.putExtra("fromSearchProfile", true);
                startActivity(intent);

                // Sends a selection report with the chosen row's key after the profile screen is
                // launched; its callbacks do nothing with the result.
                new ReportSelectedAsyn((AppCompatActivity) getActivity(),searchResult.getKeyIdentifier()).execute();
            }

        });
    	  
        mScrollListener = new SearchResultsScrollListener();
        mResults.setOnScrollListener(mScrollListener);
        
        // Location is not requested on builds whose fingerprint starts with "generic", such as
        // emulator images; getLocation in newSearch may then return null and no coordinates are
        // added.
        if (!Build.FINGERPRINT.startsWith("generic")){
	        // Only the settings-launch callback matters here; timeout and obtained fixes are
	        // ignored because newSearch reads the last location directly.
	        mLocationObtainer.setListener(new LocationObtainer.LocationEventListener() {
	            @Override
	            public void onTimeout() {}

	            @Override
	            public void onLocationObtained(Coordinates coordinates) {}

	            @Override
	            public void onLocationSettingsWillLaunch() {
	                mShouldReobtainLocation = true;
	            }
	        });
	        mLocationObtainer.startLocationService();
        }

        return mRoot;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must be a PDBaseActivity, or this cast throws.
        mActivity = (PDBaseActivity) activity;
        mLocationObtainer = new LocationObtainer(mActivity);
    }

    /**
     * Takes the current list size and requests the following page. Example: 200 rows gives 200 /
     * 100 = 2, so page 3 is requested; 0 rows requests page 1.
     */
    private void getNextDirectoryProfiles( int totalItemCount) {
        int nextPage = totalItemCount / RESULTS_PER_PAGE;

        // if totalItemCount is 0 then it is a new search, and the footer needs
        // to be added again.
        if (totalItemCount == 0 && mResults.getFooterViewsCount() == 0) {
            mResults.addFooterView(mFooterView, null, false);
        }

        // Stops at PAGE_LIMIT (page 10 at most) and whenever handleSearchResultsUpdate or an error
        // handler has removed the footer.
        if (nextPage < PAGE_LIMIT && mResults.getFooterViewsCount() != 0) {
            nextPage += 1;
            try {
				if (mPayload != null)
				{
					// A copy of the stored payload is changed, so mPayload keeps its previous
					// pageNum.
					JSONObject jsonPayload = new JSONObject(mPayload);
					jsonPayload.remove("pageNum");
					jsonPayload.put("pageNum", nextPage);
					if (jsonPayload.has("nearCoordinates")) {
						JSONObject nearCoordinates = (JSONObject) jsonPayload
								.get("nearCoordinates");
						String nearCoordinatesLat = DirectoryUtils
								.getStringValue(nearCoordinates, "latitude");
						String nearCoordinatesLong = DirectoryUtils
								.getStringValue(nearCoordinates, "longitude");
						// An around-me search with no latitude and no longitude is not sent at
						// all.
						if (nearCoordinatesLat.length() <= 0
								&& nearCoordinatesLong.length() <= 0) {
							return;
						}
					}
					
					// The task reference is kept so startNewSearch, resetResults and onDestroy can
					// cancel it.
					mSearchTask = new SearchDirectoryTask(mActivity, jsonPayload);
					mSearchTask.execute();
				}
            } catch (JSONException e) {
                EPOCLogger.e("searchDirectoryProfiles" + e);

                e.printStackTrace();
            }
        }
    }

    /**
     * Cancels any request still in flight so its response cannot mix rows from the old search into
     * the new one.
     */
    public void startNewSearch(String payload) {
        if (mSearchTask != null) {
            mSearchTask.cancel();
            mSearchTask = null;
        }
        mPayload = payload;
        clearResults();
        mInitialSearchPrompt.setVisibility(View.GONE);
        searchDirectoryProfiles();
    }
    
    /**
     * Empties the list and resets the page counter so the next response is treated as page 1, and
     * hides the empty text, banner and spinner.
     */
    public void clearResults() {
        mResults.setAdapter(null);
        mPreviousTotal = 0;
        mAdapter.clear();
        mResults.setAdapter(mAdapter);
        mEmptyTxt.setVisibility(View.GONE);
        mBanner.setVisibility(View.GONE);
        mloading.setVisibility(View.GONE);
    }

    /**
     * Like startNewSearch but without a new request: the list goes blank and the initial search
     * prompt is shown again.
     */
    public void resetResults() {
        if (mSearchTask != null) {
            mSearchTask.cancel();
            mSearchTask = null;
        }
        clearResults();
        mInitialSearchPrompt.setVisibility(View.VISIBLE);
    }

    private void searchDirectoryProfiles() {
        if (DirectoryConstants.NetworkInfo.isConnected()) {
            newSearch();
        } else {
            mActivity.launchNoNetworkFragment();
        }        
    }
    
    /**
     * True only when location providers are off and the payload asks for results near coordinates;
     * a missing or unparsable payload counts as false.
     */
    private boolean isAroundMeSearchWithLocationDisabled() {    	
    	if (DirectoryConstants.NetworkInfo.isWIFIAndMobileNetworkLocationEnabled()) {
    		return false;
    	} else {
    		try {
				if (mPayload != null)
				{
					JSONObject searchJson = new JSONObject(mPayload);		
					return searchJson.has("nearCoordinates");
				}
				else 
				{
					return false;
				}
			} catch (JSONException e) {
				return false;
			}    		
    	}
    }

    @Override
    public void onStop() {
        super.onStop();
        // Location updates stop while the fragment is not visible; onResume only restarts them
        // after a settings launch.
        mLocationObtainer.cancel();
    }

    @Override
    public void onDestroy() {
        if (mSearchTask != null) {
            mSearchTask.cancel();
            mSearchTask = null;
        }
        super.onDestroy();
    }

    /**
     * Adds the last known location as top-level latitude and longitude fields and stores the
     * updated payload, so every later page request carries the same location.
     */
    private void newSearch() {

        try {
            JSONObject pay = new JSONObject(mPayload);
            
            Coordinates coordinates = mLocationObtainer.getLocation();
			if (coordinates != null)
			{
				putSearchData("latitude",
						String.valueOf(coordinates.getLatitude()), pay);
				putSearchData("longitude",
						String.valueOf(coordinates.getLongitude()), pay);
			}
            
            mPayload = pay.toString();

            EPOCLogger.d("Calling getNextDirectoryProfiles(0) from newSearch()");
            // Sends the page 1 request; the reset and spinner below take effect on the UI thread
            // before the response handler can run.
            getNextDirectoryProfiles(0);

            clearResults();
            mloading.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            EPOCLogger.e("Error creating JSONObject from payload: " + mPayload, e);
        }
    }

    @Override
    public void onResume() {
        // Reports the view with the number of rows on the last loaded page and the 1-based page
        // number. Example: 250 rows gives 250 % 100 = 50, so page 2 + 1 = 3 and rowCount 50; 200
        // rows gives page 2 and rowCount 200 - 100 = 100.
        int count = mAdapter.getCount();

		if (count > 0)
		{
			int page;
			int rc;
			if (count % RESULTS_PER_PAGE != 0)
			{
				page = count / RESULTS_PER_PAGE;
				rc = count - (page * RESULTS_PER_PAGE);
				page += 1; // pages are numbered from 1
			}
			else
			{
				page = count / RESULTS_PER_PAGE;
				rc = count - ((page - 1) * RESULTS_PER_PAGE);
			}

			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("rowCount", rc);
			data.put("page", page);
			PDBridge.getInstance().getCLTrackManager()
					.trackViewAppeared(getViewName(), data);
		}
		else
		{
			PDBridge.getInstance().getCLTrackManager()
					.trackViewAppeared(getViewName());
		}

        if (mShouldReobtainLocation) {
            mShouldReobtainLocation = false;
            mLocationObtainer.startLocationService();
        }

        super.onResume();
    }

    /**
     * Triggers page loads on scroll idle and uses loading to block a second request until the list
     * has grown past mPreviousTotal.
     */
    private class SearchResultsScrollListener implements AbsListView.OnScrollListener {
        private int firstVisibleItem = 0;
        private int visibleItemCount = 0;
        private int totalItemCount = 0;
        private boolean loading = false;

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// The pending load is finished once a larger total arrives, e.g. 101 rows after
			// mPreviousTotal of 100 including header or footer rows.
			if (loading)
			{
				if (totalItemCount > mPreviousTotal)
				{
					loading = false;
					mPreviousTotal = totalItemCount;
				}
			}

            this.firstVisibleItem = firstVisibleItem;
            this.visibleItemCount = visibleItemCount;
            this.totalItemCount = totalItemCount;
        }

        public void onScrollStateChanged(AbsListView view, int scrollState) {
        	if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
	            // Fires when the list is not fully on screen and its last row is visible. Example:
	            // total 100, first 94, visible 6 gives 94 + 1 + 6 = 101 > 100, so a load starts;
	            // first 93 gives 100 and nothing happens.
	            if (visibleItemCount != this.totalItemCount && !loading
	                    && firstVisibleItem + 1 + visibleItemCount > this.totalItemCount) {
	                // An around-me search with location off is handled like no network.
	                if (DirectoryConstants.NetworkInfo.isConnected() && !isAroundMeSearchWithLocationDisabled()) {
	                    EPOCLogger.d("Calling getNextDirectoryProfiles(" + totalItemCount + ") from onScroll(): " + 
								(firstVisibleItem + 1) + ", " + visibleItemCount + ", " + totalItemCount);
	                    // totalItemCount includes header and footer rows, e.g. 100 rows plus 2
	                    // gives 102 / 100 = 1, so page 2 is still requested.
	                    getNextDirectoryProfiles(totalItemCount);
	                    mPreviousTotal = totalItemCount;
	                    loading = true;
	                } else {
	                	/*
	                	 * No network, or an around-me search without location:
	                	 * reset the footer and notify the user.
	                	 */
	                    mResults.removeFooterView(mFooterView);
	                    new Handler().post(new Runnable() {
	                        public void run() {
	                            mResults.addFooterView(mFooterView, null, false);
	                        }
	                    });
	
	                    mActivity.launchNoNetworkFragment();
	                }
	            }
        	}
        }

        /**
         * Called on a network error so the next scroll to the bottom can request the page again.
         */
        public void cancelLoading() {
            loading = false;
        }
    }

    private void handleSearchResultsUpdate(JSONObject result) {
        try {
            mloading.setVisibility(View.GONE);

             EPOCLogger.i("get search directory ::" + result);

            if (result.has("totalRecords")) {
                int count = result.getInt("totalRecords");

                EPOCLogger.i("get search directory totalRecords::" + count);

                // Zero total records shows the empty view and skips the adapter update and
                // tracking.
                if (count == 0) {
                    mEmptyTxt.setVisibility(View.VISIBLE);
					return;
                }
            }

            if (mAdapter != null) {
                showBanner();

                @SuppressWarnings("rawtypes")
                List<DirectorySolrSearchResult> fetchedResult = DirectorySolrSearchResult.getSearchResults(result);
                // An empty page ends paging by removing the footer; under STM the no-results
                // fragment is updated with the current payload.
                if (fetchedResult.size() == 0) {

                    if (mNoResultsFragment != null)
                    	mNoResultsFragment.updateNoResult(mPayload);

                    mResults.removeFooterView(mFooterView);
                } else {
                    mAdapter.addAll(fetchedResult);

                    int count = mAdapter.getCount();
                    // A short page or reaching 1000 rows means no more pages: removing the footer
                    // makes getNextDirectoryProfiles stop requesting. Example: 350 rows gives 350
                    // % 100 = 50, so the footer goes.
                    if ((count % RESULTS_PER_PAGE != 0) || (count >= PAGE_LIMIT * RESULTS_PER_PAGE)) {
                        mResults.removeFooterView(mFooterView);
                    }
                    // On the first page under ESSENTIALS, the list is scrolled to position 1 to
                    // move past the report header; while the banner has not been dismissed the
                    // scroll waits 2000 ms.
                    if ( count <= RESULTS_PER_PAGE && PDBridge.getInstance().getHostApp() == HostApp.ESSENTIALS) {
                        if(isFirstLaunch()) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mResults.setSelection(1);
                                }
                            }, 2000);
                        }
                        else
                            mResults.setSelection(1);
                    }
                }
            }

            // Same page and rowCount calculation as onResume, reported after each response that
            // leaves rows in the list.
            int count = mAdapter.getCount();
            if (count > 0) {
                int rc;
                int page;
                if (count % RESULTS_PER_PAGE != 0) {
                    page = count / RESULTS_PER_PAGE;
                    rc = count - (page * RESULTS_PER_PAGE);
                    page += 1; // pages are numbered from 1
                }
                else {
                    page = count / RESULTS_PER_PAGE;
                    rc = count - ((page - 1) * RESULTS_PER_PAGE);
                }

                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("rowCount", rc);
                data.put("page", page);
                PDBridge.getInstance().getCLTrackManager().trackViewAppeared(getViewName(), data);
            }
        } catch (Exception e) {
            EPOCLogger.e("Error handling search results", e);
        }
    }
    
    /**
     * Clears the scroll listener's loading state and re-attaches the footer on the next loop pass
     * so paging can be retried, then shows the unavailable screen.
     */
    private void handleNetworkError(Response response, NetError error) {
        EPOCLogger.e("ERROR: " + error);
        mScrollListener.cancelLoading();

        mResults.removeFooterView(mFooterView);
        new Handler().post(new Runnable() {
            public void run() {
                mResults.addFooterView(mFooterView, null, false);
            }
        });

         mActivity.launchNoNetworkFragment(NoNetworkType.UNAVAILABLE);
    }

    /**
     * A failing put is printed and ignored, so the payload is sent without that key.
     */
    private void putSearchData(String key, Object value, JSONObject data) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The banner text counts as a data-source tap and any other view as the cannot-find button;
     * either one dismisses the banner for good and opens the disclaimer screen.
     */
    public void onLabelClick(View v) {
        if (v.getId() == R.id.banner_txt)
            PDBridge.getInstance().getCLTrackManager().trackSelectedControl(getViewName(), CLConstants.CLControl.DataSource);
        else
            PDBridge.getInstance().getCLTrackManager().trackSelectedControl(getViewName(), CLConstants.CLControl.CannotFindButton);

        setBannerDismiss();
        startActivity(DirectoryUtils.getNavigation(mActivity, DirectoryDisclaimerActivity.class,
                null));
        mBanner.setVisibility(View.GONE);
    }

    public void onBannerDismiss(View v) {
        setBannerDismiss();
        mBanner.setVisibility(View.GONE);
    }

    /**
     * The flag defaults to true, so the banner counts as unseen until setBannerDismiss stores
     * false.
     */
    private boolean isFirstLaunch() {
        SharedPreferences prefs = (PDBridge.getInstance().getContext().getSharedPreferences("directory_preferences",
                        Context.MODE_PRIVATE));
        return prefs.getBoolean("is_search_results_banner_shown", true);
    }

    private void setBannerDismiss() {
        SharedPreferences prefs =
            (PDBridge.getInstance().getContext().getSharedPreferences("directory_preferences",
                    Context.MODE_PRIVATE));
        // Writes only when the flag is still true, so repeated dismissals cost no further disk
        // writes.
        if (prefs.getBoolean("is_search_results_banner_shown", true)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("is_search_results_banner_shown", false);
            editor.commit();
        }
    }

    private void showBanner() {
        // The banner is shown only under the ESSENTIALS host and only until it has been dismissed
        // once.
        if (isFirstLaunch() && PDBridge.getInstance().getHostApp() == HostApp.ESSENTIALS) {
            TextView banner_txt = (TextView) mRoot.findViewById(R.id.banner_txt);
            banner_txt.setText("Where does Melsanex\u00ae get this data?");
            mBanner.setVisibility(View.VISIBLE);
        }
    }

	public void onReportClick(final View v)
	{
		// The header stays unclickable while the dialog is open, so a second tap cannot open
		// another one; the dismiss listener turns it back on.
		v.setClickable(false);
		PDBridge.getInstance().getCLTrackManager().trackSelectedControl(getViewName(), CLConstants.CLControl.ReportIssue);
		PDBridge.getInstance().getCLTrackManager().trackViewAppeared(CLConstants.CLView.DirectoryResultsIssueView);

		String[] items = getResources().getStringArray(R.array.directory_report_issue_search);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				mActivity, R.layout.directory_simple_list_item,
				android.R.id.text1, items);

		PDAlertDialog.Builder alertDialog = new PDAlertDialog.Builder(mActivity);
		alertDialog.setTitle(R.string.directory_whats_the_issue);
		alertDialog.setAdapter(adapter,	new PDAlertDialog.OnItemClickListener()
										{
											@Override
											public void onItemClick(PDAlertDialog dialog, AdapterView<?> parent, View view, int position, long id)
											{
												HashMap<String, Object> map = new HashMap<String, Object>();
												// Issue ids are 1-based list positions: the first
												// entry in the string array is reported as 1.
												map.put("IssueId", position + 1);
												PDBridge.getInstance().getCLTrackManager().trackSelected(CLConstants.CLView.DirectoryResultsIssueView, map);
												Toast
														.makeText(
																mActivity,
																getResources()
																		.getString(
																				R.string.directory_report_issue_feedback_msg),
																Toast.LENGTH_SHORT)
														.show();

												dialog.dismiss();
											}
										});

		alertDialog.setOnCancelListener(new PDAlertDialog.OnClickListener()
										{
											@Override
											public void onClick(PDAlertDialog arg0)
											{
												PDBridge.getInstance().getCLTrackManager().trackSelectedControl(
														CLConstants.CLView.DirectoryResultsIssueView, CLConstants.CLControl.CancelButton);
											}
										});

		alertDialog.setOnDismissListener(new PDAlertDialog.OnClickListener()
											{
												@Override
												public void onClick(PDAlertDialog dialog)
												{
													v.setClickable(true);
												}
											});

		alertDialog.setPositiveButton(R.string.cancelButton, null);
		alertDialog.create().show(mActivity.getSupportFragmentManager(), "report_issue");
	}
	
    /**
     * Sends one page request and sends its result to handleSearchResultsUpdate or to the error
     * handling below.
     */
    private class SearchDirectoryTask extends NetworkTask<AppCompatActivity> {

        private JSONObject payloadJson;

		@SuppressWarnings("unchecked")
		public SearchDirectoryTask(AppCompatActivity currentFragment, JSONObject payloadJson) {
            super(currentFragment);
            this.payloadJson = payloadJson;
        }

        @Override
        protected void performTask(DirectoryWebServiceManager manager) {
			try
			{
				manager.searchDirectorySingleField(payloadJson, false);
			}
			catch (JSONException e)
			{
			    EPOCLogger.e("searchDirectoryProfiles" + e);
				e.printStackTrace();
			}
        }

        @Override
        protected void onNoNetworkConnection() {
            mActivity.launchNoNetworkFragment();
        }

        @Override
        protected void onSuccess(Response response) {
            DirectoryResponse directoryResponse = (DirectoryResponse) response;
            handleSearchResultsUpdate(directoryResponse.getResponseObj());
        }

        @Override
        protected void onError(Response response, NetError error) {
            // An authentication failure shows a dialog instead of the no-network screen and does
            // not reset the footer or the loading state.
            if (error.getErrorCode() == NetError.NetErrorCode.EpocAuthFailedError) {
                FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                AuthenticationFailedDialog authFailedDialog = new AuthenticationFailedDialog();
                authFailedDialog.show(fragmentManager, "auth_failed_dialog");
            } else {
                handleNetworkError(response, error);
            }
        }
    }
	
	/**
	 * Sends the selection report for one directory entry; each outcome callback is empty, so
	 * failures go unreported.
	 */
	private class ReportSelectedAsyn extends NetworkTask<AppCompatActivity>
	{
		String directoryId;

		public ReportSelectedAsyn(AppCompatActivity currentFragment, String id)
		{
			super(currentFragment);
			directoryId = id;
		}

		@Override
		protected void performTask(DirectoryWebServiceManager manager)
		{
			manager.saveSearchSelectionReport(directoryId,false);
		}

		@Override
		protected void onSuccess(Response response)
		{

		}

		@Override
		protected void onError(Response response, NetError error)
		{
		}

		@Override
		protected void onNoNetworkConnection()
		{
		}

	}
}
