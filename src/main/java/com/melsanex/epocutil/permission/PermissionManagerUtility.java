package com.melsanex.epocutil.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionManagerUtility {

	/**
	 * Returns true when every permission is held. Otherwise asks for them, showing the rationale
	 * (if any) when the system says one is due, and returns false; the answer comes back through
	 * the activity's onRequestPermissionsResult with requestCode.
	 */
	public static boolean hasPermission(Activity activity, String[] permissions, String rationale, int requestCode) {
		if (isPermissionsGranted(activity, permissions)) {
			return true;
		}
		if (rationale != null) {
			for (String permission : permissions) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
					Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
					break;
				}
			}
		}
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
		return false;
	}

	public static boolean isPermissionsGranted(Context context, String[] permissions) {
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}
}
