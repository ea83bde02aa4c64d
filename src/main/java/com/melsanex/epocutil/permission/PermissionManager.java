package com.melsanex.epocutil.permission;

/**
 * Holds the screen that wants the result of the runtime permission request in progress.
 * PermissionUtils hands the result to it.
 */
public class PermissionManager {

	public interface ResultCallback {
		void onPermissionGranted(int requestCode);

		void onPermissionDenied(int requestCode);
	}

	private static final PermissionManager INSTANCE = new PermissionManager();

	private ResultCallback callback;

	public static PermissionManager getInstance() {
		return INSTANCE;
	}

	public void setCallback(ResultCallback callback) {
		this.callback = callback;
	}

	public ResultCallback getCallback() {
		return callback;
	}
}
