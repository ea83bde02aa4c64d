/*
 * Full-screen notice shown when the directory cannot be reached, with a try-again button that
 * steers the user toward a fix. The "NoNetworkType" argument picks the screen type and layout.
 * Each tap calls getNetworkType to read the device state now: airplane mode, disabled data or
 * disabled location opens the matching settings screen. Otherwise, once connected, the fragment
 * removes itself or restarts the activity. mActivity must be set by onAttach before onCreateView
 * runs, and onResume reattaches the click listener and relabels the button after the user returns
 * from settings.
 */
package com.melsanex.directory.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.melsanex.directory.R;
import com.melsanex.directory.activities.PDBaseActivity;
import com.melsanex.directory.data.DirectoryConstants;
import com.melsanex.directory.data.NoNetworkType;
import com.melsanex.directory.integration.HostApp;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.net.data.DirectoryUtils;

public class NoNetworkFragment extends Fragment {
	private PDBaseActivity mActivity;
	private NoNetworkType mNetworkType;
	private View mView;
	private Toast mNoNetworkAvailableToast;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The argument is an ordinal index into NoNetworkType.values(), with 1 as the default;
		// getArguments must not be null.
		mNetworkType = NoNetworkType.values()[getArguments().getInt("NoNetworkType", 1)];

		// One toast is kept so repeated taps can check whether it is already showing, and onPause
		// can cancel it.
		mNoNetworkAvailableToast = DirectoryUtils.getNetworkRequiredToast();
		if (mNetworkType == NoNetworkType.UNAVAILABLE) {
			mView = inflater.inflate(R.layout.directory_unavailable, container,
					false);

		} else {
			// The general layout's message is the network error text formatted with the error
			// title.
			mView = inflater.inflate(R.layout.no_network_connection, container,
					false);
			((TextView) mView.findViewById(R.id.text)).setText(mActivity
					.getResources().getString(
							R.string.network_error_text,
							mActivity.getResources().getString(
									R.string.network_error_title)));
		}
		((Button) mView.findViewById(R.id.try_again_btn))
				.setOnClickListener(mTryAgainListener);

		setHasOptionsMenu(true);

		// On Essentials the view takes focus and swallows the BACK key, so back presses do not
		// leave this screen while it has focus.
		if (PDBridge.getInstance().getHostApp() == HostApp.ESSENTIALS) {

			mView.setFocusableInTouchMode(true);
			mView.requestFocus();

			mView.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						return true;
					} else {
						return false;
					}
				}
			});
		}

		mActivity.hideSoftKeyboard();

		return mView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// Home leaves the provider directory entirely through the bridge rather than going up.
			exitPD();

			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);

		// The cast requires a PDBaseActivity host; onCreateView, the menu and exitPD all rely on
		// this field.
		mActivity = (PDBaseActivity) act;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	private void setTryAgainButtonText(Button button, NoNetworkType networkType) {

		// mNetworkType is the type this screen was opened for, and networkType is the live state.
		// A general screen offers enable_data when airplane mode is on or both radios are off. A
		// location screen offers enable_location_data only while location is still off. Every
		// other case shows try_again.
		if (mNetworkType == NoNetworkType.GENERAL) {
			if (networkType == NoNetworkType.AIRPLANE_MODE
					|| networkType == NoNetworkType.DISABLED_WIFI_AND_MOBILE_DATA) {
				button.setText(getResources().getText(R.string.enable_data));
			} else {
				button.setText(getResources().getText(R.string.try_again));
			}
		} else if (mNetworkType == NoNetworkType.LOCATION_DISABLED
				&& networkType == NoNetworkType.LOCATION_DISABLED) {
			button.setText(getResources().getText(R.string.enable_location_data));
		} else {
			button.setText(getResources().getText(R.string.try_again));
		}
	}

	protected void tryAgain(View v) {
		Button tryAgainButton = (Button) mView.findViewById(R.id.try_again_btn);

		// The listener is detached to ignore repeat taps. It comes back on the still-offline path
		// below, or in onResume after returning from settings.
		tryAgainButton.setOnClickListener(null);

		NoNetworkType currentNetworkType = getNetworkType();
		setTryAgainButtonText(tryAgainButton, currentNetworkType);

		if (currentNetworkType == NoNetworkType.AIRPLANE_MODE) {
			Intent mWirelessSettings = null;

			// The general settings screen is the fallback when no activity handles the
			// airplane-mode settings action.
			if (!DirectoryConstants.isIntentAvailable(getActivity(),
					Settings.ACTION_AIRPLANE_MODE_SETTINGS)) {
				mWirelessSettings = new Intent(Settings.ACTION_SETTINGS);
			} else {
				mWirelessSettings = new Intent(
						Settings.ACTION_AIRPLANE_MODE_SETTINGS);
			}

			// NO_HISTORY keeps the settings screen off the back stack.
			mWirelessSettings.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(mWirelessSettings);
		} else if (currentNetworkType == NoNetworkType.DISABLED_WIFI_AND_MOBILE_DATA) {
			Intent mWirelessSettings = null;
			mWirelessSettings = new Intent(Settings.ACTION_SETTINGS);
			mWirelessSettings.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(mWirelessSettings);
		} else if (currentNetworkType == NoNetworkType.LOCATION_DISABLED && mNetworkType == NoNetworkType.LOCATION_DISABLED) {
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
		} else {
			if (!DirectoryConstants.NetworkInfo.isConnected()) {
				// The toast is shown only if it is not already visible, so rapid taps do not queue
				// copies.
				if (!mNoNetworkAvailableToast.getView().isShown()) {
					mNoNetworkAvailableToast.show();
				}

				tryAgainButton.setOnClickListener(mTryAgainListener);
			} else {
				// An initialized activity just drops this fragment; otherwise the activity is
				// finished and restarted with its original intent.
				if (((PDBaseActivity) getActivity()).isInitialized()) {
					mActivity.removeNoNetworkFragment();
				} else {
					Intent intent = this.getActivity().getIntent();
					this.getActivity().finish();
					this.getActivity().startActivity(intent);
				}
			}
		}
	}

	private NoNetworkType getNetworkType() {
		// Checks run in priority order, so airplane mode with Wi-Fi off reports AIRPLANE_MODE, and
		// GENERAL means none of the three applies.
		if (DirectoryConstants.NetworkInfo.isAirplaneModeOn()) {
			return NoNetworkType.AIRPLANE_MODE;
		} else if (!DirectoryConstants.getWifiEnabled()
				&& !DirectoryConstants.NetworkInfo.isMobileDataEnabled()) {
			return NoNetworkType.DISABLED_WIFI_AND_MOBILE_DATA;
		} else if (!DirectoryConstants.NetworkInfo.isWIFIAndMobileNetworkLocationEnabled()) {
			return NoNetworkType.LOCATION_DISABLED;
		}

		return NoNetworkType.GENERAL;
	}

	private View.OnClickListener mTryAgainListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			tryAgain(v);
		}

	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Menu items added by the host are cleared first, so only this screen's menu shows.
		menu.clear();

		ActionBar actionBar = this.mActivity.getSupportActionBar();

		// On Essentials the home menu replaces the up arrow, which is turned off.
		if (PDBridge.getInstance().getHostApp() == HostApp.ESSENTIALS) {
			inflater.inflate(R.menu.home_actionbar, menu);

			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
		}

		actionBar.setTitle(PDBridge.getInstance().getAppTitle());
		actionBar.setDisplayShowCustomEnabled(false);
	}

	@Override
	public void onPause() {
		// Cancelling here keeps the toast from staying on screen after the user leaves.
		mNoNetworkAvailableToast.cancel();

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The listener and label are refreshed after returning from settings, since tryAgain
		// detached the listener before launching them.
		Button tryAgainButton = (Button) mView.findViewById(R.id.try_again_btn);
		tryAgainButton.setOnClickListener(mTryAgainListener);
		setTryAgainButtonText(tryAgainButton, getNetworkType());
		mActivity.supportInvalidateOptionsMenu();
	}

	private void exitPD() {

		PDBridge.getInstance().exitProviderDirectory(mActivity, false);
	}
}
