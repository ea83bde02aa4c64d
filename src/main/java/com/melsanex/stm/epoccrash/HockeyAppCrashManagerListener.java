/*
 * A single shared crash-reporting listener. It logs each upload outcome and attaches the encrypted
 * description built by HockeyAppCrashReportDescriber. It reports whatever user ID was last passed
 * to setUserID and asks for crashes to upload without prompting.
 */
package com.melsanex.stm.epoccrash;

import com.melsanex.logger.EPOCLogger;

import net.hockeyapp.android.CrashManagerListener;

public final class HockeyAppCrashManagerListener extends CrashManagerListener {
	private static final HockeyAppCrashManagerListener INSTANCE = new HockeyAppCrashManagerListener();

	/**
	 * Static, so each setUserID call replaces the one ID sent with every later report; stays empty
	 * until set.
	 */
	private static String userId = "";

	private HockeyAppCrashManagerListener() {
		// INSTANCE is still null while the static initializer runs this constructor, so only a
		// second construction, such as through reflection, throws.
		if (INSTANCE != null) {
			throw new IllegalStateException(
					"HockeyAppCrashManagerListener singleton is already instantiated.");
		}
	}

	public static HockeyAppCrashManagerListener getInstance() {
		return INSTANCE;
	}

	@Override
	public void onConfirmedCrashesFound() {
		EPOCLogger
				.w("HOCKEY: Old HockeyApp crash(es) found from previous invocations that failed to upload - will retry.");
	}

	@Override
	public void onNewCrashesFound() {
		EPOCLogger
				.i("HOCKEY: New HockeyApp crash(es) found from previous invocation - will try to send.");
	}

	@Override
	public String getDescription() {
		// Encrypted description appended to the crash log.
		String description = HockeyAppCrashReportDescriber.getDescription();
		// A null description skips the length log but is still returned to the crash library.
		if (description != null) {
			EPOCLogger
					.d("The HockeyApp crash report description string is "
							+ description.length() + " bytes long.");
		}
		return description;
	}

	public void setUserID(String userID) {
		userId = userID;

	}

	@Override
	public String getUserID() {
		return userId; // default: empty
	}

	@Override
	public void onCrashesSent() {
		EPOCLogger.i("HOCKEY: HockeyApp crash(es) sent successfully.");
	}

	@Override
	public void onCrashesNotSent() {
		EPOCLogger
				.w("HOCKEY: HockeyApp crash(es) not sent successfully; will try again later");
	}

	@Override
	public boolean shouldAutoUploadCrashes() {
		return true;
	}

}
