package com.melsanex.epocutil.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;

public class PermissionUtils {

	/**
	 * Hands the answer to a permission request to the callback set on the PermissionManager when
	 * that is this activity or one of its fragments, else to the activity itself. The request
	 * counts as granted only when every permission was granted.
	 */
	public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		PermissionManager.ResultCallback callback = PermissionManager.getInstance().getCallback();
		if (callback != activity && !(callback instanceof Fragment && ((Fragment) callback).getActivity() == activity)) {
			callback = activity instanceof PermissionManager.ResultCallback ? (PermissionManager.ResultCallback) activity : null;
		}
		if (callback == null) {
			return;
		}
		boolean granted = grantResults.length > 0;
		for (int result : grantResults) {
			granted &= result == PackageManager.PERMISSION_GRANTED;
		}
		if (granted) {
			callback.onPermissionGranted(requestCode);
		} else {
			callback.onPermissionDenied(requestCode);
		}
	}
}
