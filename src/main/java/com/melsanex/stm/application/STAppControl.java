/*
 * Acts as the app-wide controller singleton. The constructor fetches the device ID and starts the
 * managers that need no database: config, preferences, device and security. The encrypted store,
 * long polling and the drug and reply databases start only once onSecurityInitialized runs.
 * Activity lifecycle callbacks drive background detection: pause posts a one-second delayed
 * runnable that marks the app backgrounded, and resume cancels it or, after a real background
 * spell, re-syncs and restarts polling. Logout and reset both end in shutdown, which, when a reset
 * is pending, wipes all data, re-runs init and relaunches the startup screen.
 */
package com.melsanex.stm.application;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.cl.CLTrackManager;
import com.melsanex.directory.activities.PDBaseActivity;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.integration.PDLaunchIntent;
import com.melsanex.epocbase.EPOCBaseAppControl;
import com.melsanex.epocbase.EPOCShutdownManager;
import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocfilemanager.EPOCFileManager;
import com.melsanex.epocweb.EPOCWebServiceInvocation;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.bus.STBusBusyStatusChanged;
import com.melsanex.stm.data.model.STNavigation;
import com.melsanex.stm.data.prefs.STPreferences;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.data.sqllite.STDrugDbManager;
import com.melsanex.stm.data.sqllite.STPhotoManager;
import com.melsanex.stm.data.sqllite.STReplyDbManager;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STConfigManager;
import com.melsanex.stm.io.net.STDeviceManager;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.STLongPollManager;
import com.melsanex.stm.io.net.colleagues.NetReqResolveConnection;
import com.melsanex.stm.io.net.colleagues.NetReqSyncColleagueRequests;
import com.melsanex.stm.io.net.colleagues.NetReqSyncColleagues;
import com.melsanex.stm.io.net.colleagues.NetReqSyncGroups;
import com.melsanex.stm.io.net.colleagues.NetReqSyncSuggestedColleagues;
import com.melsanex.stm.io.net.gcm.NetReqGcmUnregister;
import com.melsanex.stm.io.net.messages.NetReqGetParameters;
import com.melsanex.stm.io.net.messages.NetReqSyncMessages;
import com.melsanex.stm.service.GcmRegistrationIntentService;
import com.melsanex.stm.service.STPinService;
import com.melsanex.stm.service.STSecurityManager;
import com.melsanex.stm.service.WebInvocationService;
import com.melsanex.stm.ui.MsgThreadActivity;
import com.melsanex.stm.ui.PinActivity;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.STInitManager;
import com.melsanex.stm.ui.StartupActivity;
import com.melsanex.stm.ui.adapter.ImageCache;
import com.melsanex.stm.ui.error.ErrorHandler;
import com.melsanex.stm.ui.error.ErrorHandlerCallbacks;
import com.melsanex.stm.ui.error.NetworkErrorHandler;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.user.STUserAuthorization;
import com.melsanex.stm.util.KillSwitchHandler;
import com.melsanex.stm.util.STChatThreadListManager;
import com.melsanex.stm.util.STMUtil;
import com.melsanex.stm.wrappers.EventLogger;
import com.melsanex.stm.wrappers.PDTimerImpl;
import com.melsanex.stm.wrappers.PdPinLaunchMonitor;
import com.melsanex.stm.wrappers.STAuthCredentials;
import com.melsanex.stm.wrappers.STBridgeHostEnvironment;
import com.melsanex.stm.wrappers.STCLTrackManager;
import com.melsanex.stm.wrappers.STNetworkBridge;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * Application specific AppControl inheriting the logic of EPOCBaseAppControl
 * 
 */
public class STAppControl extends EPOCBaseAppControl implements ErrorHandler {

	private static final String TAG = "STAppControl";
	/**
	 * dispatchUri compares a URI's authority with this value; a match is routed to an in-app
	 * screen, and any other host is sent out as a resolve-connection request instead.
	 */
	public static final String APP_AUTHORITY = "secureMessaging";
	/**
	 * dispatchUri compares these screen names with the URI's last path segment to choose which
	 * startup bundle to build.
	 */
	public static final String SCREEN_MESSAGE = "message";
	public static final String SCREEN_INVITATION = "invitation";
	public static final String SCREEN_SSO = "SSO";
	public static final String SCREEN_COLLEAGUE = "colleague";
	public static final String SCREEN_SUGGESTED_COLLEAGUES = "colleagueSuggestions";
	public static final String SCREEN_INVITE_SUGGESTED_COLLEAGUE = "colleagueInvitation";
	public static final String ACTION_SHOW = "show";

	/**
	 * Query parameter checked for the colleague and message screens; only the value ACTION_SHOW
	 * produces a bundle for them.
	 */
	public static final String ACTION = "action";

	/**
	 * dispatchUri reads these query parameters and copies their values into the startup bundle
	 * under the same names.
	 */
	public static final String PARAM_MESSAGE = "message";
	public static final String PARAM_INVITE_ID = "inviteid";
	public static final String PARAM_REF_ID = "refID";
	public static final String PARAM_CODE = "code";
	public static final String PARAM_ERROR = "error";
	public static final String PARAM_ERROR_DESCRIPTION = "error_description";

	/**
	 * Set by initShutdown and shutdown; the next stateCreated clears it and restarts the
	 * database-backed managers.
	 */
	private boolean shuttingDown = false;
	/**
	 * Set when the delayed background runnable fires; resume reads it to decide whether to
	 * re-sync, then clears it, and shutdown also clears it.
	 */
	private boolean wasInBackground = false;

	private STDrugDbManager drugs = null;
	private STReplyDbManager replies = null;
	private STDataManager database = null;
	private STPreferences prefs = null;

	/**
	 * A second preferences object that wipeApplication does not null; shutdown uses it to write
	 * the new-EULA flag back after a wipe.
	 */
	private STPreferences flagPrefs = null;

	private STLongPollManager lpManager = null;
	private STInitManager initManager = null;
	private STPhotoManager photoManager = null;

	/**
	 * Created lazily by getSecurityManager. The PIN countdown expires the PIN through it, shutdown
	 * starts its timeout and resume cancels that timeout.
	 */
	private STSecurityManager pinTimeoutManager;
	/**
	 * Starts as the application context so getClTracker has a context before any activity resumes.
	 * After that it holds the last resumed activity and is cleared when that activity is
	 * destroyed.
	 */
	private Context topActivityContext = null;

	/**
	 * PIN inactivity delay in milliseconds, 15 minutes (900000) by default; it is read only when
	 * getTimer builds a new timer.
	 */
	private long requirePin = 1000 * 60 * 15;

	/**
	 * Created and started on the first getTimer call; handleBackgrounded cancels it.
	 */
	public CountDownTimer countDownTimer;

	private ImageCache mCache = null;
	/**
	 * Timestamp of the previous logTime call; 0 means there was none yet.
	 */
	private long lastTimestamp = 0;
	private String topActivityName;

	/**
	 * In-memory marks of the last sync dates. They are compared with the persisted dates so that
	 * overlapping sync requests are skipped.
	 */
	private String mLastMessageSyncDateStr = null;
	private String mLastColleagueSyncDateStr = null;

	/**
	 * Set by performInitialSync. It is cleared by the group-sync callback on success or error, or
	 * by checkForStartupSync when no authenticated user exists.
	 */
	private boolean mInitialSyncInProgress = false;
	private boolean upgradeMode = false;

	private CLTrackManager clTracker = null;
	private STCLTrackManager stClTracker = null;

	public static final int FATAL_GENERIC = 1;
	public static final int FATAL_NO_ACCESS = 100;
	public static final int FATAL_UNAUTH = 3;
	/**
	 * Threshold used by isEnoughMemory: 1024 × 1024 = 1048576 bytes of free external storage.
	 */
	private static final int MIN_MEMORY_REQUIRED_BYTES = 1048576; // 1M

	private STDeviceManager mDeviceManager = null;
	private STConfigManager mConfigManager = null;
	private MessageProgressTracker mProgressTracker = null;
	private Bundle mStartupAppParams = null;
	/**
	 * Notification types currently suppressed; the list is emptied whenever the app goes to the
	 * background.
	 */
	private final ArrayList<String> mSuppressedNotifications = new ArrayList<String>();
	/**
	 * Set by resetAndRestart just before shutdown so that shutdown wipes the app; wipeApplication
	 * clears it. It is volatile so that reads from other threads see the latest write.
	 */
	private volatile boolean isResetPending = false;

	/**
	 * Shared by all instances and created lazily on first use by getChatThreadListManagerInstance.
	 */
	private static STChatThreadListManager chatThreadListManager;


	/**
	 * Requests currently registered as receivers of the "webServiceResponse" local broadcast, kept
	 * so they can all be unregistered at once.
	 */
	private final ArrayList<NetworkRequest> activeNetworkRequests = new ArrayList<NetworkRequest>();
	/**
	 * General key-value store; shutdown and resetAndRestart empty it.
	 */
	private final HashMap<String, Object> objectCache = new HashMap<String, Object>();

	/**
	 * 10000 ms; a background spell longer than this starts a new tracking session on resume.
	 */
	private static final long COMMON_LOGGING_RESTART_DELAY = 10000;

	/**
	 * Steps run in order: log the timestamp, apply the production logging setting, seed
	 * topActivityContext, then, behind the storage check, create the config manager, warm up the
	 * device ID and run init. A failure to get the device ID is only logged, so construction
	 * continues.
	 */
	STAppControl(STApplication application) {
		super(application);

		logTime("Creating app control");


		initProduction(context);

		topActivityContext = context;
		if (checkMemory(true)) {
			mConfigManager = new STConfigManager();

			try {
				getDeviceManager().getDeviceId(context);
			} catch (Exception e) {
				EPOCLogger.e(TAG, "Couldn't get device ID", e);
			}

			init();
		}
	}

	/**
	 * Post-increment: the first call returns 1, the next 2, and so on, giving each posted
	 * notification a fresh ID.
	 */
	public int getNotificationId() {
		return notificationId++;
	}

	/**
	 * Converts seconds to milliseconds, for example 300 becomes 300000. The product is computed in
	 * int before widening, so values above 2147483 seconds overflow.
	 */
	public void setPasscodeTimer(int seconds) {
		requirePin = seconds * 1000;
	}

	/**
	 * Cancels any pending background detection, so a pause followed by a resume within one second
	 * never marks the app as backgrounded.
	 */
	public void goToForeground() {
		if (mBgHandler != null) {
			mBgHandler.removeCallbacks(mbgDetector);
		}
	}

	private Handler mBgHandler;
	private final BgDetectorRunnable mbgDetector = new BgDetectorRunnable();

	/**
	 * Runs on the handler one second after a pause and reports the app as backgrounded through the
	 * singleton.
	 */
	public class BgDetectorRunnable implements Runnable {
		@Override
		public void run() {
			STAppControl.getInstance().setIsInBackground(true);
		}
	}

	/**
	 * Drops any earlier pending runnable, then posts a new one on the calling thread's looper.
	 * Switching between activities pauses one and resumes the next within the delay, so
	 * goToForeground cancels the detection in that case.
	 */
	public void goToBackground() {
		if (mBgHandler != null) {
			mBgHandler.removeCallbacks(mbgDetector);
		}
		mBgHandler = new Handler();
		mBgHandler.postDelayed(mbgDetector, 1000);
	}

	public boolean isToggleOn(String toggleKey) {
		return getConfigManager().isToggleOn(toggleKey);
	}

	public void logHeap() {
		logHeap("");
	}

	/**
	 * Native heap sizes are divided as doubles, so fractions survive. The Java heap figures use
	 * integer division before the Double is made, so 5.7 MiB free is shown as 5.00.
	 */
	public void logHeap(String message) {

		Double allocated = new Double(Debug.getNativeHeapAllocatedSize())
				/ new Double((1024 * 1024));
		Double available = new Double(Debug.getNativeHeapFreeSize())
				/ (1024.0 * 1024.0);

		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);

		EPOCLogger.d("memory", message + " native: allocated "
				+ df.format(allocated) + "MB (" + df.format(available)
				+ "MB free)");

		Double actualAllocated = new Double(Runtime.getRuntime().totalMemory()
				/ (1024 * 1024));
		Double freeInAllocated = new Double(
				Runtime.getRuntime().freeMemory() / (1024 * 1024));
		EPOCLogger.d("memory", message + " memory: allocated: "
				+ df.format(actualAllocated) + "MB (" + df.format(freeInAllocated)
				+ "MB free)");
	}

	@SuppressWarnings("deprecation")
	private boolean isPinServiceRunning() {
		ActivityManager manager = (ActivityManager) getContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (STPinService.class.getName()
					.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Resets the login URL index to 0 before storing the mode, so every change of mode starts from
	 * the first URL. Both values live on the init manager, which wipeApplication discards.
	 */
	public void setSelectedLoginMode(int selectedLoginMode) {
		setAnetLoginUrl(0);
		getInitManager().selectedLoginMode = selectedLoginMode;
	}

	public int getSelectedLoginMode() {
		return getInitManager().selectedLoginMode;
	}

	public void setAnetLoginUrl(int anetLoginUrl) {
		getInitManager().aNetLoginUrl = anetLoginUrl;
	}

	public int getAnetLoginUrl() {
		return getInitManager().aNetLoginUrl;
	}

	private int notificationId = 1;
	/**
	 * Opened lazily by either accessor and reused after that.
	 */
	SharedPreferences pinSp;
	private static final String KEY_NAVIGATED_FROM = "NAVIGATED_FROM_PIN_SCREEN";
	private static final String KEY_INT_VALUE = "NAVIGATED_FROM_PIN_SCREEN";

	/**
	 * commit writes synchronously, so a read right afterwards sees the value.
	 */
	public void setNavigatedFromPinScreen(int multiThreadView) {
		pinSp = getContext().getSharedPreferences(
				KEY_NAVIGATED_FROM, 0);
		SharedPreferences.Editor editor = pinSp.edit();
		editor.putInt(KEY_INT_VALUE,
				multiThreadView);
		editor.commit();

	}

	/**
	 * Returns 0 when nothing has been stored yet.
	 */
	public int getNavigatedFromPinScreen() {
		if (pinSp == null) {
			pinSp = getContext()
					.getSharedPreferences(KEY_NAVIGATED_FROM, 0);
		}
		return pinSp.getInt(KEY_INT_VALUE,
				0);
	}

	/**
	 * Assigned only in setStartTime, so getDuration expects setStartTime to have run earlier in
	 * this process.
	 */
	private SharedPreferences mSp;
	private static final String PREF_START_TIME = "START_TIME";
	private static final String PREF_NAVIGATED_FROM = "NAVIGATED_FROM";
	public boolean startTimeEntered = false;
	public CLConstants.CLView CLViewToLogInBackground = null;

	/**
	 * Stores the monotonic elapsedRealtime clock, which wall-clock changes do not affect, along
	 * with the screen the user came from.
	 */
	public void setStartTime(String screenName) {
		startTimeEntered = true;
		mSp = PDBridge
				.getInstance()
				.getContext()
				.getSharedPreferences("CHAT_LIST_SCREEN_LOAD", 0);
		SharedPreferences.Editor editor = mSp.edit();
		editor.putLong(PREF_START_TIME, SystemClock.elapsedRealtime());
		editor.putString(PREF_NAVIGATED_FROM, screenName);
		editor.commit();
	}

	/**
	 * Example: a stored start of 1000 and a current value of 3500 give 2500 ms. A negative
	 * difference is clamped to 0. The call also clears startTimeEntered.
	 */
	public long getDuration() {
		startTimeEntered = false;
		long startTime = mSp.getLong(PREF_START_TIME, 0);
		long endTime = SystemClock.elapsedRealtime() - startTime;
		return (endTime < 0)? 0 : endTime;

	}

	/**
	 * Looks up the "build_type" string resource by name at runtime; the value "prod" turns
	 * production logging off. If the resource is missing, getIdentifier returns 0 and getString
	 * throws Resources.NotFoundException.
	 */
	private void initProduction(Context context) {

		Resources resources = context.getResources();
		String buildType = resources.getString(resources.getIdentifier(
				"build_type", "string", this.getContext().getPackageName()));
		if (buildType.equals("prod")) {
			EPOCLogger.disableProductionLogging();
		}

	}


	/**
	 * Returns the singleton application control object
	 * 
	 * @return
	 */
	public static STAppControl getInstance() {
		// Casts the base class singleton; this works only after the constructor has run.
		return (STAppControl) singleton;
	}

	/**
	 * Lazy creation with no synchronization; callers share the single static instance.
	 */
	public static STChatThreadListManager getChatThreadListManagerInstance() {
		if (chatThreadListManager == null) {
			chatThreadListManager = new STChatThreadListManager();
		}
		return chatThreadListManager;
	}

	public boolean isShuttingDown() {
		return shuttingDown;
	}

	/**
	 * Returns the CLTrack manager.
	 * 
	 * @return
	 */
	public synchronized STCLTrackManager getSTCLTracker() {

		if (stClTracker == null) {
			stClTracker = new STCLTrackManager(getClTracker());
		} else {
			stClTracker.setSTCLTrackManager(getClTracker());
		}

		return stClTracker;
	}
	/**
	 * Builds the tracker once, when both a device ID and topActivityContext are available; until
	 * then it returns null, so callers check for null. The user ID is the external ID minus its
	 * first two characters, read as hex and written in decimal: remaining characters 1A give "26".
	 */
	public synchronized CLTrackManager getClTracker() {

		if (clTracker == null) {
			String deviceId = "";
			try {
				deviceId = getInstance().getDeviceManager().getDeviceId(topActivityContext);
			} catch (EPOCException e) {
				EPOCLogger.e("Error getting deviceID from DeviceManager", e);
			}

			// Returns without caching anything, so the next call tries again.
			if (deviceId == null || deviceId.isEmpty()) {
				return clTracker;
			}

			STUserAuthorization about = STUserAuthorization
					.loadUserAuthorization();

			EPOCLogger.d("AUTH", "About authorization success");

			String userId;
			// Only the authorization's presence is checked; the user ID itself comes from the
			// current user, and "-1" is used when no authorization was loaded.
			if (about != null) {
				String userIDInHex = STUser.getCurrentUser().getextUserId()
						.substring(2);
				long userIdDecimal = Long.parseLong(userIDInHex, 16);
				userId = String.valueOf(userIdDecimal);
			} else {
				userId = "-1";
			}

			if (topActivityContext != null) {
				String versionName = "notSet";
				try{
					versionName = topActivityContext.getPackageManager()
							.getPackageInfo(topActivityContext.getPackageName(), 0).versionName;
					// Keeps the first two dot-separated parts, so "4.12.3" becomes "4.12". A name
					// with no dot, such as "5", does not match and is kept as is.
					Pattern p = java.util.regex.Pattern.compile("([^.]*\\.[^.]*)");
					Matcher matcher= p.matcher(versionName);
					if(matcher.find()){
						versionName=matcher.group();
					}
				} catch(PackageManager.NameNotFoundException e){
					EPOCLogger.e("CL","Could not retrieve Package info for initialization",e);
				}
				String appGroupId = "15";
				String mixPanelToken = STMUtil.getMixPanelToken();
				String mixPanelBaseHost = STMUtil.getUrl(STMUtil.URL_COMMON_LOGGING);


				String appGroupTag = "CNST";
				// set the track manager used by this class
				clTracker = new CLTrackManager(topActivityContext, deviceId,
						versionName, appGroupId, userId, mixPanelToken,
						mixPanelBaseHost, appGroupTag);

				// in case CLTrackManager was reset
				clTracker.resetSessionIDandSeqNumber();

				EPOCLogger.d("CL", "Successfully initialized CommonLogging");
				EPOCLogger.d("CL", String.format(Locale.US, "versionName=%s, mixPanelBaseHost=%s", versionName, mixPanelBaseHost));

			} else {
				EPOCLogger.d("CL", "topActivityContext is null in getClTracker");
			}
		}

		return clTracker;
	}

	/**
	 * Updates the tracker's proxy only when the configured logging URL differs from the one it
	 * already uses.
	 */
	public void refreshCLEnvironment() {

		CLTrackManager clManager = getClTracker();

		if (clManager != null) {
			String mixPanelBaseHost = STMUtil.getUrl(STMUtil.URL_COMMON_LOGGING);
			if (!clManager.getClBaseUrl().equals(mixPanelBaseHost)) {
				clManager.updateProxyUrl(mixPanelBaseHost);
			}
		}

	}

	/**
	 * Applies the same hex-to-decimal conversion as getClTracker. Nothing happens when there is no
	 * current user or no tracker.
	 */
	public void refreshCLUserId() {

		STUser currentUser = STUser.getCurrentUser();

		if (currentUser != null) {
			String userIDInHex =  currentUser.getextUserId().substring(2);
			long userIdDecimal = Long.parseLong(userIDInHex, 16);
			String userId = String.valueOf(userIdDecimal);
			CLTrackManager clManager = getClTracker();
			if (clManager != null) {
				clManager.setUserId(userId);
			}

		}
	}

	/**
	 * A failure to get the device ID is logged, and the tracker keeps its old ID.
	 */
	public void refreshCLDeviceId() {

		try {
			CLTrackManager clManager = getClTracker();

			if (clManager != null) {
                clManager.setDeviceId(getDeviceManager().getDeviceId(getContext()));
			}
		} catch (EPOCException e) {
			EPOCLogger.e("STAppControl", "Failed to refresh device id for CL", e);
		}
	}

	/**
	 * Measures the free external storage; the result does not change the
	 * outcome, which is always true.
	 * 
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public boolean checkMemory(boolean warn) {
		final File fileDir = getContext().getExternalFilesDir(
				Environment.DIRECTORY_PICTURES);
		if (fileDir.exists()) {

			final StatFs fs = new StatFs(fileDir.getAbsolutePath());
			final long availableBlocks, blockSize;


			// On API 18 and later the long getters are used, which avoid int overflow on large
			// volumes; older releases only offer the int versions.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						blockSize =	fs.getBlockSizeLong();
				availableBlocks = fs.getAvailableBlocksLong();
			} else {
						blockSize =	fs.getBlockSize();
				availableBlocks = fs.getAvailableBlocks();
			}

			// Example: 250 available blocks of 4096 bytes give 1,024,000, which is below the
			// 1,048,576 threshold.
			final long freeMem = availableBlocks * blockSize;

			int memCompare = freeMem < MIN_MEMORY_REQUIRED_BYTES ? -1
					: freeMem == MIN_MEMORY_REQUIRED_BYTES ? 0 : 1;
		}

		return true;
	}

	/**
	 * Returns true only when free space is strictly greater than 1 MiB. Exactly 256 blocks of 4096
	 * bytes equals the threshold and returns false. A missing directory also returns false.
	 */
	public boolean isEnoughMemory(){
		final File fileDir = getContext().getExternalFilesDir(
				Environment.DIRECTORY_PICTURES);
		if (fileDir.exists()) {

			final StatFs fs = new StatFs(fileDir.getAbsolutePath());
			final long availableBlocks, blockSize;


			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				blockSize =	fs.getBlockSizeLong();
				availableBlocks = fs.getAvailableBlocksLong();
			} else {
				blockSize =	fs.getBlockSize();
				availableBlocks = fs.getAvailableBlocks();
			}

			final long freeMem = availableBlocks * blockSize;

			if (freeMem > MIN_MEMORY_REQUIRED_BYTES) {
				return true;
			}
		}
		return false;

	}


	/**
	 * Builds and starts the timer on the first call only; later calls return the same object
	 * without restarting it. Ticks every 5 s do nothing. When the timer finishes with a user
	 * logged in, it expires the PIN and opens PinActivity as a popup in a new task.
	 */
	public CountDownTimer getTimer() {
		if (countDownTimer == null) {
			countDownTimer = new CountDownTimer(requirePin, 5000) {
				public void onTick(long millisUntilFinished) {
				}

				public void onFinish() {
					if (STUser.getCurrentUser() != null) {
						pinTimeoutManager.expirePin();
						Intent i = new Intent(getContext(), PinActivity.class);
						i.putExtra("xtraIsPopup", true);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_NEW_TASK);
						getContext().startActivity(i);
					}

				}
			}.start();
		}

		return countDownTimer;
	}

	/**
	 * Gives the file manager its context, then loads the user singleton without the database, then
	 * creates the managers that need no database. shutdown calls it again after a wipe to rebuild
	 * this state.
	 */
	private void init() {

		EPOCFileManager.setContext(context);

		// Initialize the user account - without DB stuff
		STUser.initSingeltonUserFromLoad();

		startNonSecureManagers();
	}

	/**
	 * Calls the lazy getters only for their side effect of creating each manager now; the return
	 * values are dropped.
	 */
	private void startNonSecureManagers() {
		getConfigManager();
		getPreferenceManager();
		getDeviceManager();
		getSecurityManager();
	}

	/**
	 * Creates the managers that need the database. Called once security is ready, and again by the
	 * first activity created after a shutdown.
	 */
	private void startManagers() {
		getLongPollManager();
		getDrugsDatabase();
		getReplyDatabase();
	}

	/**
	 * The secure database is opened before the managers that read it start.
	 */
	public void onSecurityInitialized() {
		initSecureDatabase();
		startManagers();
	}

	/**
	 * Runs a full sync for an authenticated user. Otherwise it clears the initial-sync flag so
	 * later callers are not blocked. The parameters request is sent in both cases.
	 */
	public void checkForStartupSync() {

		EPOCLogger.d("Startup sync:");

		STUser user = STUser.getCurrentUser();

		if ((user != null) && (user.authenticated())) {
			performSync(true, true, true);
		} else {
			mInitialSyncInProgress = false;
		}

		new NetReqGetParameters().send(this);

	}

	/**
	 * Each request receives the "webServiceResponse" local broadcast and is recorded for bulk
	 * removal. The list allows duplicates, and unregisterNetworkReceiver removes only the first
	 * matching entry.
	 */
	public void registerNetworkReceiver(NetworkRequest request) {

		EPOCLogger.d("Registered network receiver: "
				+ request.getClass().getName());

		IntentFilter filter = new IntentFilter("webServiceResponse");

		LocalBroadcastManager.getInstance(getContext()).registerReceiver(
				request, filter);
		activeNetworkRequests.add(request);
	}

	/**
	 * Returns whether the request was tracked in the list.
	 */
	public boolean unregisterNetworkReceiver(NetworkRequest request) {

		EPOCLogger.d("Ungistered network receiver: "
				+ request.getClass().getName());

		LocalBroadcastManager.getInstance(getContext())
				.unregisterReceiver(request);
		return activeNetworkRequests.remove(request);
	}

	public void unregisterAllNetworkReceivers() {

		EPOCLogger.d("Ungister all network receivers");

		if (activeNetworkRequests != null && !activeNetworkRequests.isEmpty()) {
			for (NetworkRequest networkRequest : activeNetworkRequests) {
				LocalBroadcastManager.getInstance(context).unregisterReceiver(
						networkRequest);
			}
			activeNetworkRequests.clear();
		}
	}

	/**
	 * Stops the requests' shared state, drops every registered receiver, then enqueues a "stop"
	 * action for the background web service.
	 */
	public void stopNetworkOperations() {
		NetworkRequest.stop();
		unregisterAllNetworkReceivers();

		// Kill the background downloaded
		Intent serviceIntt = new Intent(context, WebInvocationService.class);
		serviceIntt.putExtra("action", "stop");
		WebInvocationService.enqueueWork(context, serviceIntt);
	}

	/**
	 * With a user logged in, a worker thread unregisters push notifications with a synchronous
	 * call, kept off the main thread, and then posts the outcome back to the main looper. A
	 * response leads to resetAndRestart. Any failure, including an exception, broadcasts a request
	 * for the "unable to log out" dialog, and the user stays logged in. With no user, the reset
	 * happens at once.
	 */
	public void logout() {

		final STUser currentUser = STUser.getCurrentUser();

		if (currentUser != null) {

			final Handler threadCallbackHandler = new Handler(
					Looper.getMainLooper());

			Thread thread = new Thread() {
				public void run() {
					String response = null;

					try {
						NetReqGcmUnregister unregisterReq = new NetReqGcmUnregister();

						EPOCWebServiceInvocation invoker = EPOCWebServiceInvocation
								.invocationWithURL(unregisterReq.makeUrl());
						// The response body is read only after a successful request, so a null
						// response means the request failed.
						boolean success = invoker.makeSynchronousRequest();
						if (success) {
							response = invoker.responseString();
						}

					} catch (JSONException e) {
						EPOCLogger.e("LogOut", "JSONException", e);
					} catch (EPOCException e) {
						EPOCLogger.e("LogOut", e);
					}

					if (response != null) {

						threadCallbackHandler.post(new Runnable() {
							@Override
							public void run() {
								resetAndRestart();
							}
						});

					} else {
						EPOCLogger.d("LogOut", "GCM unregister response is null");
						threadCallbackHandler.post(new Runnable() {

							@Override
							public void run() {
								Intent showAlertIntent = new Intent("showDialogBroadcast");
								showAlertIntent.putExtra("dialogPositiveButton", R.string.ok);
								showAlertIntent.putExtra("dialogTitle", R.string.log_out_unable_dialog_title);
								showAlertIntent.putExtra("dialogText", R.string.log_out_unable_dialog_text);
								showAlertIntent.putExtra("dialogTag", "UNABLE_LOGOUT");
								STMUtil.sendBroadcast(showAlertIntent);
							}
						});
					}
				}
			};
			thread.start();
		} else {
			resetAndRestart();
		}
	}

	/**
	 * Steps run in order: cancel notifications, stop network work, clear cached authorizations and
	 * the object cache. isResetPending is set before shutdown so that shutdown runs the wipe and
	 * relaunch path.
	 */
	public void resetAndRestart() {
		cancelAllNotifications();
		stopNetworkOperations();

		try {
			EPOCLogger.d("Clearing Cached Authorization");
			STUserAuthorization.clearCachedAuthorizations();
		} catch (IOException e) {
			EPOCLogger.e("File Not Found in Directory for Clearing Authorization", e);
		}

		getInstance().clearCache();

		isResetPending = true;
		shutdown();
	}

	/**
	 * Removes every notification this app has posted, including ones from the current session.
	 */
	private void cancelAllNotifications() {
		NotificationManager notificationManager = (NotificationManager) getContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}
	/**
	 * Stops polling so nothing writes during the deletion and closes the databases before deleting
	 * the "messages" and "quick_text" files. It then clears both the in-memory and the persisted
	 * sync dates, so the next sync has no stored date to start from.
	 */
	public void upgradeDatabase() {
		EPOCLogger.w("Attempting to upgrade the database.");

		if (lpManager != null) {
			if (lpManager.isLooping()) {
				lpManager.stopLooping();
			}
		}

		shutdownDatabase();
		app.deleteDatabase("messages");

		app.deleteDatabase("quick_text");

		mLastMessageSyncDateStr = null;

		resetSyncDeltaBasis();


	}
	/**
	 * Calls getPreferenceManager first because the lines below use the prefs field directly, which
	 * wipeApplication may have set to null. Five dates are cleared here; performInitialSync clears
	 * only three.
	 */
	public void resetSyncDeltaBasis() {

		getPreferenceManager();
		prefs.setLastColleagueSyncDate(null);
		prefs.setLastMessageSyncDate(null);
		prefs.setLastGroupSyncDate(null);
		prefs.setLastSuggestedColleagueSyncDate(null);
		prefs.setLastColleagueRequestSyncDate(null);

	}

	/**
	 * Repeats upgradeDatabase's teardown, then clears the PIN hash and opens the PIN screen so the
	 * user sets a new PIN. A current user must exist, because its PIN hash is cleared without a
	 * null check.
	 */
	public void rebuildMessagingDatabase() {
		EPOCLogger.w("Attempting to rebuild the database.");

		if (lpManager != null) {
			if (lpManager.isLooping()) {
				lpManager.stopLooping();
			}
		}

		shutdownDatabase();
		app.deleteDatabase("messages");

		app.deleteDatabase("quick_text");

		// clear PIN and prompt user to enter a new one
		STUser user = STUser.getCurrentUser();
		user.setPinhash(null);

		mLastMessageSyncDateStr = null;

		resetSyncDeltaBasis();

		Intent i = new Intent(getContext(), PinActivity.class);
		i.putExtra("xtraIsPopup", true);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(i);

	}

	public boolean isResetPending() {
		return isResetPending;
	}

	/**
	 * The provider directory is initialized first so that resetPDData runs on an initialized
	 * bridge. Each nulled manager is rebuilt by its lazy getter on next use; the config manager,
	 * flagPrefs and the chat list manager are kept. Files are removed last, and the reset flag is
	 * cleared.
	 */
	public void wipeApplication() {
		shutdownDatabase();

		STUser.setCurrentUser(null);

		initializeProviderDirectory();
		PDBridge.getInstance().resetPDData(topActivityContext);

		getPhotoManager();

		if (photoManager != null) {
			photoManager.deleteAllPhotoFiles();
		}

		if (pinTimeoutManager != null) {
			pinTimeoutManager.destroy();
		}

		drugs = null;
		replies = null;
		database = null;
		prefs = null;

		mDeviceManager = null;
		lpManager = null;
		initManager = null;
		pinTimeoutManager = null;
		photoManager = null;
		mCache = null;

		mLastMessageSyncDateStr = null;
		mLastColleagueSyncDateStr = null;

		clTracker = null;

		clearApplicationData();

		isResetPending = false;
	}

	/**
	 * The cache directory's parent is the app's data directory. Every entry there except "lib" is
	 * deleted, which covers caches, databases and stored preferences.
	 */
	public void clearApplicationData() {
		EPOCLogger.e("Clearing application data");
		getPreferenceManager().reset();

		File cacheDirectory = app.getCacheDir();
		File applicationDirectory = new File(cacheDirectory.getParent());
		if (applicationDirectory.exists()) {
			String[] fileNames = applicationDirectory.list();
			for (String fileName : fileNames) {
				if (!fileName.equals("lib")) {
					deleteDir(new File(applicationDirectory, fileName));
				}
			}
			EPOCLogger.e("App folder after cleanup: " + Arrays.toString(applicationDirectory.list()));
		}
	}

	/**
	 * Works depth first, because File.delete fails on a non-empty directory. The result reflects
	 * only the deletion of the top-level entry.
	 */
	private boolean deleteDir(File directory) {
		
		boolean result = false;
		
		if (directory != null && directory.isDirectory()) {

			String[] children = directory.list();

			for (int i = 0; i < children.length; i++) {
				deleteDir(new File(directory, children[i]));
			}
		}

		if (directory != null) {
			result = directory.delete();
		}
		
		return result;
	}

	/**
	 * Makes the resuming activity the top context and cancels the security timeout and any pending
	 * background detection. After a real background spell, it re-syncs and restarts polling if the
	 * database and encryption are ready and no shutdown is under way. A spell longer than 10 s,
	 * such as 12000 ms, also starts a new tracking session.
	 */
	@Override
	protected void stateChangedToResume(Context context) {
		logHeap();
		topActivityContext = context;
		long timeInBackground = timeSpentInBackground();

		super.stateChangedToResume(context);
		EPOCLogger.d("################ Activity RESUME ############## "
				+ context.getClass().getName());
		EPOCLogger.d("Time in background " + timeInBackground);

		if (!checkMemory(true))
			return;

		getInstance().getSecurityManager().cancelTimeout();
		goToForeground();
		if (wasInBackground) {

			wasInBackground = false;
			if (getDatabase() != null
					&& getSecurityManager().isEncryptionReady()
					&& !isShuttingDown()) {
				checkForStartupSync();

				getLongPollManager().startLooping();
			}

			// Start a new CL session after a long enough time in background
			if (timeInBackground > COMMON_LOGGING_RESTART_DELAY && getClTracker() != null) {
				getClTracker().resetSessionIDandSeqNumber();
			}

		}

	}

	/**
	 * Passing false does nothing; returning to the foreground is handled by the resume path.
	 */
	public void setIsInBackground(boolean isInBackground) {
		if (isInBackground) {
			handleBackgrounded();
		}
	}

	/**
	 * Cancels the PIN countdown, marks the app as backgrounded and stops polling. It empties the
	 * suppression list so notifications show while the user is away, and records the end of any
	 * tracked view still open.
	 */
	private void handleBackgrounded() {

		EPOCLogger.d("we are in the background");

		getTimer().cancel();
		wasInBackground = true;

		if (lpManager != null) {
			lpManager.stopLooping();
		}

		mSuppressedNotifications.clear();

		//log in case we were in the middle of a CL view
		if (CLViewToLogInBackground != null
				&& STAppControl.getInstance().getClTracker() != null){
			STAppControl.getInstance().getClTracker().trackViewDisappeared(CLViewToLogInBackground);
			CLViewToLogInBackground = null;
		}

	}

	/**
	 * Starts the one-second background detection; the resume of the next activity cancels it.
	 */
	@Override
	protected void stateChangedToPause(Context context) {
		super.stateChangedToPause(context);
		EPOCLogger.d("################ Activity PAUSE ############## "
				+ context.getClass().getName());

		goToBackground();

	}

	/**
	 * The first activity created after a shutdown clears the flag and restarts the database-backed
	 * managers before the base class counts it.
	 */
	@Override
	protected void stateCreated(Context context) {
		if (!checkMemory(true))
			return;

		if (shuttingDown) {
			shuttingDown = false;

			startManagers();
		}

		super.stateCreated(context);
		EPOCLogger.d("################ Activity CREATE ############## "
				+ context.getClass().getName());
		EPOCLogger.d("Activity count " + getActivityCount());
	}

	/**
	 * Clears the reference only when the destroyed activity is the current top one, so destroying
	 * an older activity keeps a newer one that has resumed.
	 */
	@Override
	protected void stateDestroy(Context context) {
		if (context == topActivityContext) {
			topActivityContext = null;
		}
		super.stateDestroy(context);
		EPOCLogger.d("################ Activity DESTROY ############## "
				+ context.getClass().getName());
		EPOCLogger.d("Activity count " + getActivityCount());
	}

	/**
	 * Only sets the flag and broadcasts the shutdown; the teardown itself happens in shutdown.
	 */
	public void initShutdown() {
		shuttingDown = true;
		EPOCShutdownManager.sendShutdown(getContext());
	}

	/**
	 * Stops network work, empties the cache and stops polling. It clears wasInBackground so the
	 * next resume does not re-sync, and starts the PIN timeout. On the reset path it saves the
	 * user ID and EULA flag before the wipe removes them, re-runs init, writes the flag back and
	 * launches StartupActivity in a cleared task.
	 */
	@Override
	public void shutdown() {
		EPOCLogger.d("######### STM SHUTTING DOWN ##########");
		shuttingDown = true;

		NetworkRequest.onAppExit();
		if (objectCache != null) {
			objectCache.clear();
		}

		wasInBackground = false;

		if (lpManager != null) {
			if (lpManager.isLooping()) {
				lpManager.stopLooping();
			}
		}

		if (pinTimeoutManager != null) {
			pinTimeoutManager.startTimeout();
		}

		if (isResetPending) {

			STMUtil.clearUrlCache();

			STUser currentUser = STUser.getCurrentUser();
			String currentUserId = currentUser != null ? currentUser.userID() : null;
			boolean newEulaAgree = currentUserId != null
					&& getFlagPreferenceManager().isNewEulaAgree(currentUserId);

			String tempUserId = "";
			if (newEulaAgree) {
				tempUserId = currentUserId;
			}

			EPOCLogger.d("Resetting, wipe app's data");

			wipeApplication();
			init();

			// tempUserId stays empty when the user had not agreed, so nothing is restored in that
			// case.
			if (tempUserId != null && !tempUserId.isEmpty()) {
				getFlagPreferenceManager().setNewEulaAgree(tempUserId);
			}

			Intent i = new Intent(getContext(), StartupActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			getContext().startActivity(i);

		}

		super.shutdown();
	}

	/**
	 * initSecureDatabase always creates the object; it is opened only when a current user exists.
	 */
	public STDataManager getDatabase() {
		if (database == null) {
			initSecureDatabase();
		}
		return database;
	}

	public STPhotoManager getPhotoManager() {
		if (photoManager == null) {
			photoManager = new STPhotoManager();
		}
		return photoManager;
	}

	public MessageProgressTracker getProgressTracker() {
		if (mProgressTracker == null) {
			mProgressTracker = new MessageProgressTracker();
		}
		return mProgressTracker;
	}

	/**
	 * The refresh broadcasts go out only when opening the database succeeds, so screens reload
	 * local data only when it can be read.
	 */
	public void initSecureDatabase() {
		if (database == null) {
			database = new STDataManager();
		}

		if (STUser.getCurrentUser() != null) {

			if (getSecurityManager().initDb(database)) {
				// Cleanup possible left-over drafts
				try {
					database.cleanupDrafts();
				} catch (EPOCException e) {
					EPOCLogger.e("STAppControl", "Failed to cleanup drafts", e);
				}

				// Refresh any available local data
				STMUtil.sendBroadcast(new Intent("colleagueDataRefresh"));
				STMUtil.sendBroadcast(new Intent("messageThreadDataRefresh"));
				STMUtil.sendBroadcast(new Intent("groupeDataRefresh"));
			}
		}

	}

	/**
	 * Opens the database without the draft cleanup, the broadcasts or the user check done by
	 * initSecureDatabase.
	 */
	public void initDb() {
		if (database == null) {
			database = new STDataManager();
		}

		getSecurityManager().initDb(database);
	}

	/**
	 * Each database is opened once, on creation. shutdownDatabase destroys it and nulls the field,
	 * so the next call opens a fresh one.
	 */
	public STDrugDbManager getDrugsDatabase() {
		if (drugs == null) {
			drugs = new STDrugDbManager();
			drugs.openDatabase();
		}
		return drugs;
	}

	public STReplyDbManager getReplyDatabase() {
		if (replies == null) {
			replies = new STReplyDbManager();
			replies.openDatabase();
		}
		return replies;
	}

	public STPreferences getPreferenceManager() {
		if (prefs == null) {
			prefs = new STPreferences();
		}
		return prefs;
	}

	public STPreferences getFlagPreferenceManager() {
		if (flagPrefs == null) {
			flagPrefs = new STPreferences();
		}
		return flagPrefs;
	}

	public STDeviceManager getDeviceManager() {
		if (mDeviceManager == null) {
			mDeviceManager = new STDeviceManager();
		}
		return mDeviceManager;
	}

	public STConfigManager getConfigManager() {
		if (mConfigManager == null) {
			mConfigManager = new STConfigManager();
		}
		return mConfigManager;
	}

	public STInitManager getInitManager() {
		if (initManager == null) {
			initManager = new STInitManager();
		}
		return initManager;
	}

	/**
	 * Always fetches the global instance and stores it, so the null checks elsewhere see a manager
	 * only after this has been called.
	 */
	public STLongPollManager getLongPollManager() {
		lpManager = STLongPollManager.getInstance();
		return lpManager;
	}

	/**
	 * Destroys each open database and nulls its field so the lazy getters reopen it later.
	 */
	public void shutdownDatabase() {
		if (database != null) {
			database.destroy();
			database = null;
		}

		if (drugs != null) {
			drugs.destroy();
			drugs = null;
		}

		if (replies != null) {
			replies.destroy();
			replies = null;
		}
	}

	/**
	 * Clears the colleague, message and group dates and then runs the startup sync. The flag set
	 * here is cleared by the group-sync callback.
	 */
	public void performInitialSync() {
		EPOCLogger.d("Perform initial sync:");

		mInitialSyncInProgress = true;

		getPreferenceManager();

		prefs.setLastColleagueSyncDate(null);
		prefs.setLastMessageSyncDate(null);
		prefs.setLastGroupSyncDate(null);

		checkForStartupSync();
	}

	private void syncMessages() {

		// Holds this object's lock so two message syncs do not compare and update the dates at the
		// same time.
		synchronized (this) {

			// With pagination on, it requests page 1 of the thread list unless a fetch is already
			// running, and the date comparison is skipped.
			if (getInstance().getConfigManager().isToggleOn("ENABLE_ATEXT_ANDROID_PAGINATION")) {

				if (!getChatThreadListManagerInstance().isFetchingData()) {

					getChatThreadListManagerInstance().getThreadListReq(1, null);
					Log.e("CHATTHREAD", "getThreadList from AppControl");

				}

			} else {

				// Uses the prefs field directly, so getPreferenceManager must already have created
				// it; startNonSecureManagers does this.
				final String backup = prefs.getLastMessageSyncDate();

				boolean performSync = true;

				if (mLastMessageSyncDateStr != null) {

					Date lastMessageBackupDate = STDataManager
							.stringDateToDate(backup);

					Date liveLastMessageDate = STDataManager
							.stringDateToDate(mLastMessageSyncDateStr);

					if (liveLastMessageDate != null
							&& lastMessageBackupDate != null) {

						// If live date before backup date, don't sync to avoid
						// messing the sync for other threads happening at the
						// same time

						performSync = (liveLastMessageDate.before(lastMessageBackupDate));

					}
				}

				// Sync runs when no live mark exists yet, when a date does not parse, or when the
				// live mark is older than the stored date. Example: live 10:00 and stored 10:05
				// syncs, while both at 10:05 skips.
				if (performSync) {

					NetReqSyncMessages netRequest = new NetReqSyncMessages();
					netRequest
							.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
								@Override
								public void onSuccess(NetworkRequest request,
										Object response) {

									// Records the stored date as captured before the request, not
									// the date after it completed.
									mLastMessageSyncDateStr = backup;
								}

								@Override
								public boolean onError(NetworkRequest request,
										STError error) {
									return STAppControl.this.handleError(error,
											request);
								};
							}).sendUniqueNow(null);
				}
			}
		}
	}


	/**
	 * Uses the same date comparison as syncMessages. The live mark is advanced before the request
	 * goes out and rolled back on error. A success chains the colleague-request and
	 * suggested-colleague syncs.
	 */
	private void syncColleagues() {

		String backUp = prefs
				.getLastColleagueSyncDate();
		boolean performSync = true;

		if (mLastColleagueSyncDateStr != null) {

			Date lastColleagueBackupDate = STDataManager.stringDateToDate(backUp);
			Date liveLastColleagueDate = STDataManager.
					stringDateToDate(mLastColleagueSyncDateStr);

			if (liveLastColleagueDate != null &&
					lastColleagueBackupDate != null) {

				performSync = liveLastColleagueDate.before(lastColleagueBackupDate);

			}
		}

		if (performSync) {

			final String colleagueSyncBackup = mLastColleagueSyncDateStr;
			mLastColleagueSyncDateStr = backUp;

			new NetReqSyncColleagues()
					.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
						@Override
						public void onSuccess(NetworkRequest request,
								Object response) {
							syncColleagueRequests();
							syncSuggestedColleagues();
						}

						@Override
						public boolean onError(NetworkRequest request,
								STError error) {
							mLastColleagueSyncDateStr = colleagueSyncBackup;
							return STAppControl.this.handleError(error, request);
						};
					}).sendUniqueNow(null);
		}
	}

	/**
	 * Passes this controller, which implements ErrorHandler, when sending the request.
	 */
	public void syncColleagueRequests() {
		new NetReqSyncColleagueRequests().sendUniqueNow(this);
	}

	public void syncSuggestedColleagues() {
		new NetReqSyncSuggestedColleagues().sendUniqueNow(this);
	}

	/**
	 * send busy status change notification to foreground
	 *
	 */
	public void notifyUserBusyStatusChanged () {
		if (topActivityContext != null && topActivityContext instanceof STBaseFragmentActivity) {
			STBusBusyStatusChanged event = new STBusBusyStatusChanged();
			STBaseFragmentActivity activity = (STBaseFragmentActivity) topActivityContext;
            activity.getFragmentBus().send(event);
		}
	}

	/**
	 * Requests go out in this order: colleagues, messages, groups. The group callback ends a
	 * running initial sync on success or error, and its error handler returns false.
	 */
	public void performSync(boolean withMessage, boolean withColleagues,
							boolean withGroups) {

		if (withColleagues) {
			syncColleagues();
		}

		if (withMessage) {
			syncMessages();
		}

		if (withGroups) {

			NetReqSyncGroups netRequest = new NetReqSyncGroups(getPreferenceManager().getLastGroupSyncDate());

			netRequest
					.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
						@Override
						public void onSuccess(NetworkRequest request,
								Object response) {
							if (mInitialSyncInProgress == true) {
								onInitialSyncComplete();
							}
						}

						@Override
						public boolean onError(NetworkRequest request,
								STError error) {
							if (mInitialSyncInProgress == true) {
								onInitialSyncComplete();
							}
							return false;
						};
					}).send(this);
		}

	}

	/**
	 * Created on first use with the application context. wipeApplication destroys it and nulls it,
	 * so a later call builds a new one.
	 */
	public STSecurityManager getSecurityManager() {
		if (pinTimeoutManager == null) {
			pinTimeoutManager = new STSecurityManager(context);
		}
		return pinTimeoutManager;
	}

	/**
	 * Sends the exception to the top activity if it can handle it; otherwise the exception is
	 * printed.
	 */
	public void AppExceptionHandler(EPOCException exception) {
		if (topActivityContext != null) {
			if (topActivityContext instanceof STBaseFragmentActivity) {
				((STBaseFragmentActivity) topActivityContext)
						.onApplicationException(exception);
			} else {
				EPOCLogger.e("No Activity exception handler");
				exception.print();
			}
		} else {
			EPOCLogger.e("No UI to show messaging");
			exception.print();
		}
	}

	public boolean isApplicationInBackground() {
		return wasInBackground;
	}

	private void unregisterGCM() {
		EPOCLogger.v("GCM", "Attempting to unregister");
		NetReqGcmUnregister request = new NetReqGcmUnregister();
		request.send();
	}

	/**
	 * Registration is enqueued only when Play Services is present and no registration ID is stored
	 * yet, so an existing registration is not repeated.
	 */
	public void registerGCM() {
		if (checkGooglePlaySevices()) {
			// Checks if GCM is supported on this device.
			// If so, then attempts to register, if it hasn't done so already.
			if (STAppControl.getInstance().getPreferenceManager()
					.getNotificationsRegId() == null) {

                GcmRegistrationIntentService.enqueueWork(getContext(), new Intent(getContext(), GcmRegistrationIntentService.class));
            }
		}
	}


	/**
	 * If clearing the authorizations throws, the user reload is skipped, but the current user is
	 * still set to null.
	 */
	public void unauthenticateUser() {
		try {
			STUserAuthorization.clearCachedAuthorizations();
			STUser.initSingeltonUserFromLoad();
		} catch (IOException e) {
			EPOCLogger.e("STAppControl", "File Not Found in Directory for Clearing Authorization in unauthenticateUser() !!!", e);
		}
		STUser.setCurrentUser(null);
	}

	/**
	 * Filled by dispatchUri and consumed, then cleared, by onEnterApp.
	 */
	public Bundle getStartupAppParams() {
		return mStartupAppParams;
	}

	public void setStartupAppParams(Bundle params) {
		mStartupAppParams = params;
	}

	/**
	 * Errors are logged and then rethrown, so the caller still sees the crash.
	 */
	public void launchProviderDirectory(Context context) {

		try {
			initializeProviderDirectory();
			PDLaunchIntent launchIntent = new PDLaunchIntent(
					context.getApplicationContext());
			context.startActivity(launchIntent);
		} catch (RuntimeException e) {
			EPOCLogger.e("Crash when attempting PD launch", e);
			throw e;
		}
	}

	/**
	 * Double-checked under this object's lock so concurrent callers initialize the bridge once. It
	 * also registers the PIN launch monitor and this controller to watch provider-directory
	 * activity state.
	 */
	public void initializeProviderDirectory() {
		try {
			if (!PDBridge.getInstance().isInitialized()) {

				synchronized (this) {

					if (!PDBridge.getInstance().isInitialized()) {
						STBridgeHostEnvironment hostEnvironment = new STBridgeHostEnvironment();
						STNetworkBridge networkBridge = new STNetworkBridge();
						STAuthCredentials credentials = new STAuthCredentials();
						EventLogger eventLogger = new EventLogger();
						PDTimerImpl timerImpl = new PDTimerImpl();

						PDBridge.getInstance().initialize(hostEnvironment, networkBridge, credentials,
								timerImpl, eventLogger);

						PDBaseActivity
								.addActivityStateChangeMonitor(new PdPinLaunchMonitor());

						PDBaseActivity.addActivityStateChangeMonitor(STAppControl
								.getInstance());
					}
				}
			}
		} catch (RuntimeException e) {
			EPOCLogger.e("Crash when attempting PD initialization", e);
			throw e;
		}
	}

	public ImageCache getPhotoCache() {
		if (mCache == null) {
			mCache = new ImageCache();
		}

		return mCache;
	}

	/**
	 * debug utility to track performance
	 * 
	 * @param text
	 */
	public void logTime(String text) {
		long thisTimestamp = System.currentTimeMillis();
		if (lastTimestamp == 0) {
			lastTimestamp = thisTimestamp;
		}
		EPOCLogger.d("PERF", text + " at " + thisTimestamp
				+ "ms; ms since last: "
				+ (thisTimestamp - lastTimestamp));
		lastTimestamp = thisTimestamp;
	}

	@Override
	public ErrorHandlerCallbacks getCallbacks() {
		return null;
	}

	/**
	 * Always returns true. A fatal code stops all network work and the registered callbacks, then
	 * shows the error through a NetworkErrorHandler bound to the top activity, or to null if the
	 * top context is not an STBaseFragmentActivity. A non-fatal error goes to the top activity or
	 * is only logged.
	 */
	@Override
	public boolean handleError(STError error, Object source) {

		boolean result = true;

		int code = error.getCode();

		if (NetworkErrorHandler.isFatalError(code)) {

			// This will clear the callbacks
			STAppControl.getInstance().stopNetworkOperations();

			STBaseFragmentActivity bta = (topActivityContext != null
					&& topActivityContext instanceof STBaseFragmentActivity ? (STBaseFragmentActivity) topActivityContext
					: null);
			NetworkErrorHandler handler = new NetworkErrorHandler(bta, null);
			handler.handleError(error, source);

		} else {
			if (topActivityContext != null) {
				if (topActivityContext instanceof STBaseFragmentActivity) {
					((STBaseFragmentActivity) topActivityContext).handleError(
							error, source);
				} else {
					EPOCLogger.e("No fragment error handler for error " + code);
				}
			} else {
				EPOCLogger.e("No UI to show messaging");
			}
		}
		return result;
	}

	/**
	 * Returns false until getLongPollManager has stored a manager.
	 */
	public boolean isLongPollingLooping() {
		if (lpManager != null)
			return lpManager.isLooping();
		return false;
	}

	public boolean isLongPollingDown() {
		if (lpManager != null)
			return lpManager.isDown();
		return false;
	}

	/**
	 * Returns early when a user exists and is not flagged for an app upgrade; with no user, it
	 * goes on. Status 1 needs no action; any other status goes to KillSwitchHandler with the top
	 * context.
	 */
	public void handleKillSwitch(int status) {

		STUser user = STUser.getCurrentUser();

		if (user != null && !user.isAtextAppUpgrade()) {
			return;
		}

		if (1 == status) {
			return;
		} else {
			KillSwitchHandler killHandler = new KillSwitchHandler(
					topActivityContext);
			killHandler.handleKillSwitch(status);
		}
	}

	public void putToCache(String key, Object object) {
		objectCache.put(key, object);
	}

	public Object fetchFromCache(String key) {
		return objectCache.get(key);
	}

	public void removeFromCache(String key) {
		objectCache.remove(key);
	}

	public void clearCache() {
		objectCache.clear();
	}

	/**
	 * Runs the startup sync unless an initial sync is already running. pinReset true skips the
	 * connection request and the screen launch. Otherwise MsgThreadActivity starts in a cleared
	 * task, carrying the startup bundle when it names a target, and the bundle is cleared so it is
	 * used only once. Messages are wiped from the database in every case.
	 */
	public void onEnterApp(boolean pinReset) {

		if (!mInitialSyncInProgress) {
			checkForStartupSync();
		}

		Intent intent;
		Bundle bundle = STAppControl.getInstance().getStartupAppParams();

		if (!pinReset) {
			new NetReqResolveConnection(null).send();

			if (bundle != null && bundle.get("xtra_notif_target_act") != null) {

				String targetString = bundle.getString("xtra_notif_target_act");
				// The target value is only logged; the launched activity reads it from the extras.
				if (targetString.equals("xtra_notif_target_conversation")) {
					EPOCLogger
							.d("GCM",
									"After PIN - After enter will launch Conversation with startup bundle");
				} else if (targetString.equals("xtra_notif_target_msgroot")
						|| targetString
								.equals("xtra_notif_target_collroot_frag")) {
					EPOCLogger
							.d("GCM",
									"After PIN - Launching ThreadRoot with startup bundle");
				} else if (targetString
						.equals("xtra_notif_target_colleaguedetail")) {
					EPOCLogger
							.d("GCM",
									"After PIN - After enter will launch Colleague Detail with startup bundle");
				} else if (targetString
						.equals("xtra_notif_target_suggestions_act")) {
					EPOCLogger
							.d("GCM",
									"After PIN - After enter will launch Suggested Colleagues with startup bundle");
				}

				intent = new Intent(getContext(), MsgThreadActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtras(bundle);
				STAppControl.getInstance().setStartupAppParams(null);

			} else {
				EPOCLogger.d("GCM", "After PIN - Startup extras are null");
				intent = new Intent(getContext(), MsgThreadActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}

			getContext().startActivity(intent);
		}

		try {
			// remove all the messages from the message window
			if (getDatabase() != null) {
				getDatabase().wipeMessages();
			}
		} catch (EPOCException e) {
			EPOCLogger.e("onEnterApp", "Error in Wiping the messages", e);
		}

	}

	/**
	 * Only builds and stores a startup bundle; onEnterApp launches the screen later. Example:
	 * authority "secureMessaging" with last segment "colleague" and action=show targets the
	 * colleague root. A screen not listed here leaves the bundle null and nothing is stored.
	 */
	public void dispatchUri(Uri data) {

		String host = data.getAuthority();
		Bundle bundle = null;

		if (host.equals(APP_AUTHORITY)) {

			String screen = data.getLastPathSegment();

			if (screen != null) {

				if (screen.equals(SCREEN_COLLEAGUE)) {
					String action = data.getQueryParameter(ACTION);
					if (action != null && action.equals(ACTION_SHOW)) {
						bundle = new Bundle();
						bundle.putString("xtra_notif_target_act",
								"xtra_notif_target_collroot_frag");
					}
				} else if (screen.equals(SCREEN_INVITATION)) {
					bundle = new Bundle();
					bundle.putString("xtra_notif_target_act",
							"xtra_notif_target_collroot_frag");
					bundle.putString("xtra_notif_target_frag",
							"xtra_notif_target_invite_frag");
					bundle.putString(PARAM_MESSAGE,
							data.getQueryParameter(PARAM_MESSAGE));
				} else if (screen.equals(SCREEN_SSO)) {
					bundle = new Bundle();
					bundle.putString("xtra_notif_target_act",
							"xtra_notif_target_login_act");
					bundle.putString("xtra_notif_target_frag",
							"xtra_notif_target_sso_login_frag");
					bundle.putString(PARAM_REF_ID,
							data.getQueryParameter(PARAM_REF_ID));
					bundle.putString(PARAM_CODE,
							data.getQueryParameter(PARAM_CODE));
					bundle.putString(PARAM_ERROR,
							data.getQueryParameter(PARAM_ERROR));
					bundle.putString(PARAM_ERROR_DESCRIPTION,
							data.getQueryParameter(PARAM_ERROR_DESCRIPTION));
				} else if (screen.equals(SCREEN_MESSAGE)) {
					String action = data.getQueryParameter(ACTION);

					if (action != null && action.equals(ACTION_SHOW)) {
						bundle = new Bundle();
						bundle.putString("xtra_notif_target_act",
								"xtra_notif_target_conversation");
						// -1 is passed as the thread ID, since the URI does not name a thread.
						bundle.putInt("xtraMmsgThreadId", -1);
					}
				} else if (screen.equals(SCREEN_INVITE_SUGGESTED_COLLEAGUE)) {
					bundle = new Bundle();
					bundle.putString("xtra_notif_target_act",
							"xtra_notif_target_suggestions_act");
					bundle.putString("xtra_notif_target_frag",
							"xtra_notif_target_suggestions_frag");
					bundle.putString(PARAM_INVITE_ID,
							data.getQueryParameter(PARAM_INVITE_ID));
				} else if (screen.equals(SCREEN_SUGGESTED_COLLEAGUES)) {
					bundle = new Bundle();
					bundle.putString("xtra_notif_target_act",
							"xtra_notif_target_suggestions_act");
					bundle.putString("xtra_notif_target_frag",
							"xtra_notif_target_suggestions_frag");
				}
			}

			if (bundle != null) {
				// Marks the bundle as coming from an outside link, the same way notification
				// launches are flagged.
				bundle.putBoolean("fromNotifsFlag", true);
				STAppControl.getInstance().setStartupAppParams(bundle);
			}

		} else {
			// Send resolve connection request
			new NetReqResolveConnection(host).send();
		}

	}

	/**
	 * Clears the flag, starts long polling, then tells local listeners that the initial sync has
	 * finished.
	 */
	public void onInitialSyncComplete() {
		mInitialSyncInProgress = false;
		getLongPollManager().startLooping();

		Intent intent = new Intent("InitialSyncComplete");
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
	}

	/**
	 * The sync starts first, so the flag is already set when onEnterApp checks it and the startup
	 * sync is not run twice.
	 */
	public void onInitialEnter() {
		performInitialSync();
		onEnterApp(false);
	}

	public boolean isInitialSyncInProgress() {
		return mInitialSyncInProgress;
	}

	/**
	 * Remembers the last name seen, so it returns the previous top activity after the context is
	 * cleared, or null if none was ever set.
	 */
	public String getTopActivityName() {
		if (topActivityContext != null) {
			topActivityName = topActivityContext.getClass().getName();
		}

		return topActivityName;
	}

	public boolean isNotificationSuppressed(String notifType) {

		boolean result = mSuppressedNotifications.contains(notifType);

		EPOCLogger.d("GCM", "Notification " + notifType
				+ (result ? " is " : " is not ") + "suppressed");

		return result;
	}

	/**
	 * "STM_message" is 11 characters long, so a longer message type carries a grouping suffix.
	 * Only one message type stays suppressed: suppressing "STM_message_42" first removes
	 * "STM_message_7" and a plain "STM_message". The loop walks a copy so removing entries is
	 * allowed while iterating. Unsuppressing removes one occurrence.
	 */
	public void setNotificationSuppressed(String notifType, boolean suppress) {

		if (suppress) {

			// If the number of characters > 11, then there are parts for
			// grouping
			if ((notifType.contains("STM_message")) && (notifType.length() > 11)) {

				// Type is Message with suppression parts
				// We can only have one suppressed message at a time so we need
				// to clear out any suppressed STM_message notifications

				for (String s : new ArrayList<String>(mSuppressedNotifications)) {
					if (s.contains("STM_message")) {
						mSuppressedNotifications.remove(s);
					}
				}

			}

			if (!isNotificationSuppressed(notifType)) {
				mSuppressedNotifications.add(notifType);
			}
		} else {
			mSuppressedNotifications.remove(notifType);
		}

		EPOCLogger.d("Setting suppression for " + notifType + " to " + suppress);
	}

	/**
	 * Only SERVICE_MISSING counts as unavailable; other results, such as an update being required,
	 * return true.
	 */
	public boolean checkGooglePlaySevices() {

		int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());

		if (result != ConnectionResult.SERVICE_MISSING) {
			return true;
		}

		EPOCLogger.e("Google Play Services is missing");
		return false;
	}

	/**
	 * Posts to the main looper so the badge count is read and set there.
	 */
	public void updateColleagueBadge() {

			if (STUser.getCurrentUser() != null) {
				// Update the badge on the main thread
				final Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					public void run() {
						try {
							STDataManager database = getDatabase();
							if (database != null) {
								STNavigation.getInstance().setColleagueCount(
										database.getColleaguesBadgeCount());
							}
						} catch (EPOCDBException e) {
							EPOCLogger.e("Failed to update colleague badge", e);
						}
					}
				});
			}
		}

	/**
	 * The badge shows 1 when the user is neither an enterprise user nor email-verified, and 0
	 * otherwise.
	 */
	public void updateSettingsBadge() {

		if (STUser.getCurrentUser() != null) {
			// Update the badge on the main thread
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					STUser user = STUser.getCurrentUser();
					if (user != null) {
						STNavigation.getInstance().setSettingsCount(
								(user.isEnterprise() ||
								user.isEmailVerified() ? 0 : 1));
					}
				}
			});
		}
	}


	public boolean isAppInUpgradeMode() {
		return upgradeMode;
	}

	public void setUpgradeMode(boolean upgradeMode) {
		this.upgradeMode = upgradeMode;
	}
}
