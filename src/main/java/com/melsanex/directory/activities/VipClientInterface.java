package com.melsanex.directory.activities;

import android.webkit.JavascriptInterface;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.melsanex.directory.fragment.dialog.PDBadgeDialog;

/**
 * Exposed to the profile name-and-badge page as "VipDialogInterface". Tapping the name or the
 * badge shows the VIP badge dialog.
 */
public class VipClientInterface {

	private final FragmentActivity mActivity;
	private final FragmentManager mFragmentManager;

	public VipClientInterface(FragmentActivity activity, FragmentManager fragmentManager) {
		mActivity = activity;
		mFragmentManager = fragmentManager;
	}

	/**
	 * Called from the page's script thread, so the dialog is shown on the UI thread.
	 */
	@JavascriptInterface
	public void showVipDialog() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!mActivity.isFinishing()) {
					new PDBadgeDialog(mActivity).show(mFragmentManager, "vip_dialog");
				}
			}
		});
	}
}
