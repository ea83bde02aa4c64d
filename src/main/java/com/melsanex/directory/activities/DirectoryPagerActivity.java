/*
 * Hosts a three-page swipe view of recent searches, directory search and favorite contacts,
 * keeping one instance of each tab fragment in a fixed array that the pager adapter fills lazily
 * and that createActivity refills from the fragment manager after recreation. Layout-declared
 * click handlers and activity results are forwarded to the fragment at a fixed position. Stored
 * preferences decide whether the idle timeout stays armed so idleTrigger can slide up the profile
 * setup screen. mIsProfileCanOpen stops the profile or that screen from opening twice until
 * onResume runs again.
 */
package com.melsanex.directory.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.R;
import com.melsanex.directory.data.DirectoryConstants;
import com.melsanex.directory.fragment.RecentSearchesFragment;
import com.melsanex.directory.fragment.SearchDirectoryFragment;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.integration.PDLaunchIntent;
import com.melsanex.directory.integration.PDLaunchTarget;
import com.melsanex.directory.net.data.DirectoryUtils;
import com.melsanex.logger.EPOCLogger;

/**
 * This activity shows the three different tabs - Favorite Contact, Recent
 * Searches and Directory Search activity as a paginated view.
 */

public class DirectoryPagerActivity extends IdleTimeoutActivity {

	/**
	 * Adapter over mFragment; its getItem returns the cached fragment rather than a new one, which
	 * the forwarding methods below rely on.
	 */
	private SectionsPagerAdapter mSectionsPagerAdapter;

	private ViewPager mViewPager;

	private PagerTabStrip mPagerTabStrip;

	/**
	 * Set true on every onResume and cleared just before the profile or setup screen is started,
	 * so a second tap or idle trigger before returning is ignored.
	 */
	private boolean mIsProfileCanOpen;

	/**
	 * Indexed by page: 0 recent searches, 1 directory search, 2 favorite contacts; every cast in
	 * this class assumes that order.
	 */
	private Fragment[] mFragment = new Fragment[3];

	/**
	 * Lets the first onResume after creation skip tab logging, since createActivity has just
	 * selected the search tab.
	 */
	private boolean mIsFirstTimeAccess = false;

	/**
	 * Set in onDestroy before super runs, so callers see true during teardown.
	 */
	private boolean mIsBeingDestroyed;

	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {

			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			// Creates a page's fragment only when its slot is empty, so repeated calls return the
			// same instance.
			if (mFragment[position] == null) {
				if (position == 0) {
					mFragment[position] = new RecentSearchesFragment();
				} else if (position == 1) {
					mFragment[position] = new SearchDirectoryFragment();
				} else {
					mFragment[position] = new FavoriteContactsFragment();
				}
			}
			return mFragment[position];
		}

		@Override
		public int getCount() {

			// Must match the size of mFragment; a larger count would index past the array.
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {

			switch (position) {

			case 0:
				return getResources().getString(R.string.directory_search_recent_searches_lbl);
			case 1:
				return getResources().getString(R.string.directory_search_directory_header);
			case 2:
				return getResources().getString(R.string.directory_search_fav_contacts_lbl);
			}
			// Reached only for positions outside 0 to 2.
			return null;
		}
	}

	@Override
	protected void createActivity(Bundle savedInstanceState) {

		super.createActivity(savedInstanceState);
		setContentView(R.layout.directory_pager_activity);

		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		// After recreation the fragment manager holds the restored tab fragments; reuse them.
		for (Fragment restored : getSupportFragmentManager().getFragments()) {
			if (restored instanceof RecentSearchesFragment) {
				mFragment[0] = restored;
			} else if (restored instanceof SearchDirectoryFragment) {
				mFragment[1] = restored;
			} else if (restored instanceof FavoriteContactsFragment) {
				mFragment[2] = restored;
			}
		}

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// With three pages, a limit of 2 keeps every tab fragment attached from any position, so
		// forwarded calls reach a live fragment.
		mViewPager.setOffscreenPageLimit(2);
		// Opens on the directory search tab.
		mViewPager.setCurrentItem(1);
		mIsFirstTimeAccess = true;
		// Page gap of 16 dp; at a density of 2.0 this is 32 px.
		mViewPager.setPageMargin(convertDip2Pixels(16));

		mViewPager.setPageMarginDrawable(R.color.black);

		mPagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_title_strip);
		mPagerTabStrip.setTabIndicatorColorResource(R.color.pd_tab_uderline);
		mPagerTabStrip.setDrawFullUnderline(true);

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {

				// Switching tabs hides the keyboard and any loading dialog left by the previous
				// page.
				hideSoftKeyboard();
				closeLoadingDialog();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		SharedPreferences preference = PDBridge.getInstance().getContext().getSharedPreferences(
				"directory_preferences", Context.MODE_PRIVATE);
		// Only when this flag is set do the profile flow and an armed idle timeout apply;
		// otherwise the timeout is disabled below.
		boolean isSearchPhysician = preference.getBoolean("is_md_do", false);

		if (isSearchPhysician) {
			PDLaunchIntent launchIntent = new PDLaunchIntent(getIntent());
			PDLaunchTarget target = launchIntent.getLaunchTarget();
			boolean hasProfile = preference.getBoolean("has_profile", false);
			// A launch aimed at profile setup clears its target, allows the profile to open and,
			// if no profile exists yet, slides up the setup screen at once with isClicked true.
			if (target == PDLaunchTarget.PROFILE_SETUP) {
				launchIntent.clearLaunchTarget();
				// Must be set before slideUpSetupSplash, which does nothing while this flag is
				// false.
				mIsProfileCanOpen = true;
				disableIdleTimeout();
				if (!hasProfile) {
					slideUpSetupSplash(true);
				}
			} else {
				boolean isAlreadyPrompted = preference.getBoolean("already_prompted", false);
				EPOCLogger.d("Inside search physician , hasProfile = " + hasProfile + ", isPhysician = " + isSearchPhysician);
				// The idle timeout stays armed only when the user has no profile and was never
				// prompted, so idleTrigger can show the setup screen later; has_profile false and
				// already_prompted false leaves it on.
				if (hasProfile || isAlreadyPrompted) {
					disableIdleTimeout();
				}
			}
		} else {
			disableIdleTimeout();
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		ActionBar ab = getSupportActionBar();
		ab.setHomeButtonEnabled(false);
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Re-allows opening the profile after returning from the profile or setup screen.
		mIsProfileCanOpen = true;
		if (mIsFirstTimeAccess) {
			mIsFirstTimeAccess = false;
			return;
		}
		// Logs an analytics event through the visible tab's fragment; position 1 and any other
		// value fall to the search fragment.
		int position = mViewPager.getCurrentItem();
		if (position == 0) {
			RecentSearchesFragment recentSearchFrag = (RecentSearchesFragment) mSectionsPagerAdapter.getItem(position);
			recentSearchFrag.logCLEvent(true);
		} else if (position == 2) {
			FavoriteContactsFragment favoriteContactFrag = (FavoriteContactsFragment) mSectionsPagerAdapter.getItem(position);
			favoriteContactFrag.logCLEvent(true);
		} else {
			SearchDirectoryFragment searchFrag = (SearchDirectoryFragment) mSectionsPagerAdapter.getItem(position);
			searchFrag.logCLEvent(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.search_directory_actionbar, menu);
		SharedPreferences preference = PDBridge.getInstance().getContext().getSharedPreferences(
				"directory_preferences", Context.MODE_PRIVATE);
		boolean isSearchPhysician = preference.getBoolean("is_md_do", false);
		if (isSearchPhysician) {
			// Shown only when the is_md_do flag is set; otherwise the item keeps the visibility
			// set in the menu resource.
			menu.findItem(R.id.menu_item_profile).setVisible(true);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.menu_item_profile) {
			if (mIsProfileCanOpen) {
				launchProfile();
			}
			// The profile item is consumed even when mIsProfileCanOpen blocks the launch.
			return true;
		} else if (item.getItemId() == R.id.menu_item_melsanex_home) {
			// The home item is only tracked here and is still passed on to the superclass.
			PDBridge.getInstance().getCLTrackManager().trackSelectedControl(CLConstants.CLView.DirectorySearchView, CLConstants.CLControl.HomeButton);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void idleTrigger() {

		// With a connection, shows the setup screen on the UI thread as a non-click launch;
		// without one, idleReset restarts the idle wait.
		if (DirectoryConstants.NetworkInfo.isConnected()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					slideUpSetupSplash(false);
				}
			});
		} else {
			idleReset();
		}
	}

	private void slideUpSetupSplash(boolean isClickedProfile) {

		// This guard limits the launch to once per resume cycle.
		if (mIsProfileCanOpen) {
			mIsProfileCanOpen = false;
			SharedPreferences.Editor editor = PDBridge.getInstance().getContext()
					.getSharedPreferences("directory_preferences", Context.MODE_PRIVATE).edit();
			editor.putBoolean("already_prompted", true);
			// commit writes synchronously, so already_prompted is stored before the next screen
			// starts; later createActivity runs then disable the idle timeout.
			editor.commit();
			disableIdleTimeout();
			Intent intent = new Intent(DirectoryPagerActivity.this, SetupSplashActivity.class);
			intent.putExtra("isClicked", isClickedProfile);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_up_fade_in, R.anim.no_op);
		}
	}

	public void launchProfile() {

		// A missing has_profile value counts as true here, while createActivity defaults it to
		// false; with a profile the profile screen opens, otherwise the setup screen.
		if (PDBridge.getInstance().getContext().getSharedPreferences("directory_preferences", Context.MODE_PRIVATE)
				.getBoolean("has_profile", true)) {
			mIsProfileCanOpen = false;
			Intent intent = DirectoryUtils.getNavigation(DirectoryPagerActivity.this, MyProfileActivity.class, null);
			startActivity(intent);
		} else {
			slideUpSetupSplash(true);
		}

		// Tracked in both branches, including when the setup screen is blocked by
		// mIsProfileCanOpen.
		PDBridge.getInstance().getCLTrackManager().trackSelectedControl(CLConstants.CLView.DirectorySearchView, CLConstants.CLControl.ProfileButton);
	}

	/**
	 * This and the following layout click handlers up to clearSpecialty forward to the tab
	 * fragment at a fixed index; getItem creates it if the slot is empty.
	 */
	public void searchProfile(View view) {

		SearchDirectoryFragment searchFrag = (SearchDirectoryFragment) mSectionsPagerAdapter.getItem(1);
		searchFrag.searchProfile(view);
	}

	public void editContacts(View view) {

		FavoriteContactsFragment favFragment = (FavoriteContactsFragment) mSectionsPagerAdapter.getItem(2);
		favFragment.editContacts(view);
	}

	public void clearHistory(View view) {

		RecentSearchesFragment recentFrag = (RecentSearchesFragment) mSectionsPagerAdapter.getItem(0);
		recentFrag.clearHistory(view);
	}

	public void launchSpecialty(View v) {

		SearchDirectoryFragment fragment = (SearchDirectoryFragment) mSectionsPagerAdapter.getItem(1);
		fragment.launchSpecialty(v);

	}

	public void launchLocations(View v) {

		SearchDirectoryFragment fragment = (SearchDirectoryFragment) mSectionsPagerAdapter.getItem(1);
		fragment.launchLocations(v);
	}

	public void clearLocation(View v) {

		SearchDirectoryFragment fragment = (SearchDirectoryFragment) mSectionsPagerAdapter.getItem(1);
		fragment.clearLocation(v);

	}

	public void clearSpecialty(View v) {

		SearchDirectoryFragment fragment = (SearchDirectoryFragment) mSectionsPagerAdapter.getItem(1);
		fragment.clearSpecialty(v);

	}

	public void clearText(View v) {

		// Expects the clicked view to share a parent whose first child is the EditText; focus is
		// requested before clearing so the cursor stays in the field.
		ViewGroup group = (ViewGroup) v.getParent();
		EditText searchView = (EditText) group.getChildAt(0);
		searchView.requestFocus();
		searchView.setText("");

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// OK results for the three favorite request codes go to the favorites fragment and all
		// other OK results go to the search fragment. A cancel reaches only the favorites
		// fragment, and only for REQUEST_FAVOURITE_VIEW; other cancels are dropped.
		if (resultCode == RESULT_OK) {
			if (requestCode == FavoriteContactsFragment.REQUEST_FAVOURITE_VIEW
					|| requestCode == FavoriteContactsFragment.REQUEST_FAVOURITE_DELETE
					|| requestCode == FavoriteContactsFragment.REQUEST_NO_NETWORK_FAVORITES) {
				FavoriteContactsFragment favFragment = (FavoriteContactsFragment) mSectionsPagerAdapter.getItem(2);
				favFragment.onActivityResult(requestCode, resultCode, data);
			} else {
				SearchDirectoryFragment searchFrag = (SearchDirectoryFragment) mSectionsPagerAdapter.getItem(1);
				searchFrag.onActivityResult(requestCode, resultCode, data);
			}
		} else if (resultCode == RESULT_CANCELED) {
			if (requestCode == FavoriteContactsFragment.REQUEST_FAVOURITE_VIEW) {
				FavoriteContactsFragment favFragment = (FavoriteContactsFragment) mSectionsPagerAdapter.getItem(2);
				favFragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	public boolean isBeingDestroyed() {

		return mIsBeingDestroyed;
	}

	@Override
	protected void onDestroy() {

		// Set before super.onDestroy, so fragments torn down during that call already see it.
		mIsBeingDestroyed = true;
		super.onDestroy();
	}

	private int convertDip2Pixels(int dipValue) {

		// Multiplies by screen density and truncates toward zero; 16 dp at 1.5 gives 24 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, getResources().getDisplayMetrics());
	}
}
