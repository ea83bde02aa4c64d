package com.melsanex.stm.io.net;

import com.melsanex.cl.CLConstants;
import com.melsanex.epocbase.EPOCBaseNetwork;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocexception.EPOCJSONException;
import com.melsanex.epocweb.EPOCURLBuilder;
import com.melsanex.epocweb.EPOCWebServiceInvocation;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.prefs.STPreferences;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STMUtil;

import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles all the STM Long Polling implementations.
 * <p/>
 */
public class STLongPollManager {

	/**
	 * Event names are matched exactly and case-sensitively in doLongPoll; an event not listed here
	 * is skipped.
	 */
	final static String EVENT_MESSAGEUPDATES = "MessageContentChanged";
	final static String EVENT_COLLEAGUEUPDATES = "ColleagueContentChanged";
	final static String EVENT_GROUPUPDATES = "GroupContentChanged";
	final static String EVENT_TIMEOUT = "Timeout";
	final static String EVENT_QUICKREPLYCONTENT = "QuickTextContentChanged";
	final static String EVENT_CONNECTIONCONTENT = "ConnectionRequestListChanged";
	final static String EVENT_SUGGESTED_COLLEAGUE_CHANGED = "SuggestedColleagueChanged";
	final static String EVENT_BUSY_UNTIL_VALUE_CHANGED = "BusyUntilValueChanged";

	final static String JSON_EVENT = "event";
	final static String JSON_TIMESTAMP = "timestamp";

	final static String USERID_PARAM = "userId";
	final static String GUID_PARAM = "guid";

	//milliseconds to wait before checking the connection again
	final static int WAITON_CONNECTION = 5000;

	//is true then performs constant polling
	private static volatile boolean keepLooping = false;

	/**
	 * Created only by getLooper and cleared only by destroy; the run loop ends once this is null.
	 */
	private volatile Thread looper;
	private final Object lock = new Object();

	//singleton, make it volatile
	private static volatile STLongPollManager instance = null;

	/**
	 * Set on a network EPOCException and cleared after a successful request, so errorStart and
	 * errorEnd are each tracked once per outage.
	 */
	private static volatile boolean isDown = false;

	/**
	 * Return the STLongPollManager instance
	 *
	 * @return STLongPollManager instance
	 */
	public static STLongPollManager getInstance() {
		// Locking on the class makes concurrent first calls share one instance.
		synchronized (STLongPollManager.class) {
			if (instance == null) {
				instance = new STLongPollManager();
			}
			return instance;
		}
	}

	/**
	 * Indicates whether the long polling is looping.
	 */
	public boolean isLooping() {
		return keepLooping;
	}

	public boolean isDown() {
		return isDown;
	}

	/**
	 * Return the STLongPollManager looper thread.
	 *
	 * @return STLongPollManager looper thread
	 */
	private Thread getLooper() {
		if (looper == null) {
			EPOCLogger.e("polling: Creating a new looper");
			looper = new Thread(new Runnable() {
				public void run() {
					// Runs one poll per pass, or a 5 s wait while offline, until destroy clears
					// looper or the thread is interrupted.
					while (looper == Thread.currentThread() && !Thread.currentThread().isInterrupted()) {
						try {
							// If connected to the internet perform LP otherwise sleep for 5 sec
							if (EPOCBaseNetwork.isConnected()) {
								doLongPoll();
							} else {
								Thread.sleep(WAITON_CONNECTION);
							}
						} catch (InterruptedException e) {
							//will have to re-create the looper
							keepLooping = false;
							// An interrupt during the offline sleep ends the thread rather than
							// retrying.
							EPOCLogger.e("Exception in long polling looping routine: " + e, e);
							break;
						}

						synchronized (lock) {
							// Pausing is checked only between polls, so stopLooping takes effect
							// after the current request returns, which can take up to the 60 s
							// timeout.
							while (!keepLooping && looper == Thread.currentThread() && !Thread.currentThread().isInterrupted()) {
								try {
									EPOCLogger.d("Long polling is paused");
									lock.wait();
								} catch (InterruptedException e) {
									// The InterruptedException clears the interrupt flag, so the
									// loop keeps waiting unless polling is resumed or looper has
									// been cleared.
									continue;
								}
							}
						}
					}
					EPOCLogger.e("Long polling has been interrupted");
				}
			});
			looper.start();
		}

		return looper;
	}

	/**
	 * Wakes up all waiting threads for long polling to start.
	 */
	public void startLooping() {
		EPOCLogger.d("LONG POLLING START LOOPING CALLED");

		//if the looper is not already running, start it now
		synchronized (lock) {
			// Repeated calls while polling do nothing. The flag is set before getLooper so a new
			// thread does not pause straight away.
			if (!keepLooping) {
				EPOCLogger.d("Start the polling");
				keepLooping = true;
				getLooper();

				//awake the thread. Internally the looper will run the long poll method
				lock.notifyAll();
			}
		}
	}

	/**
	 * Tells the currently running long poll to not keep looping.
	 */
	public void stopLooping() {
		// Setting the flag under the lock keeps it ordered with the looper's pause check. No
		// notify is needed, because the looper only waits after its current poll.
		synchronized (lock) {
			EPOCLogger.d("LONG POLLING STOP LOOP");
			//tell longpoll to stop looping
			keepLooping = false;
		}
	}

	/**
	 * Runs the STM long polling service.  Looks for messages in the repsonse
	 * and triggers re-syncs appropriately.
	 */
	private void doLongPoll() {

		STUser currentuser = STUser.getCurrentUser();
		// With no authenticated user, polling pauses and stays paused until startLooping is called
		// again.
		if (currentuser == null || !currentuser.authenticated()) {
			keepLooping = false;
			return;
		}

		try {
			// if the looping has been stopped return
			if (!keepLooping) {
				return;
			}
			EPOCURLBuilder requestURL = EPOCURLBuilder.builderWithBase(STMUtil.getUrl(0));
			requestURL.setValue(currentuser.userID(), USERID_PARAM);
			requestURL.setValue(STAppControl.getInstance().getDeviceManager().getDeviceId(STAppControl.getInstance().getContext()), GUID_PARAM);
			URL url = requestURL.url();
			STPreferences prefs = new STPreferences();

			//polling server invocation
			EPOCWebServiceInvocation invocation = EPOCWebServiceInvocation.invocationWithURL(url);
			//setting the default milli seconds
			invocation.setTimeoutInterval(60000);

			// This debug preference takes the same 60 s as a real timeout, then goes through the
			// EPOCException path and marks the service down.
			if (prefs.isDebugLongPollingSyncError()) {
				try {
					Thread.sleep(60000);
				} catch (InterruptedException e1) {
					EPOCLogger.e("Interrupted Exception", e1);
				}
				throw new EPOCException(new SocketTimeoutException(),
						"Network call error", 3, getClass().getName(), "doLongPoll");
			}
			boolean success = invocation.makeSynchronousRequest();

			// A request that fails without throwing leaves isDown as it is. A response that
			// arrives after stopLooping is discarded.
			if (!success || !keepLooping) {
				return;
			}

			// errorEnd is tracked only on the first success after a failure.
			if (isDown) {
				STAppControl.getInstance().getSTCLTracker().track(CLConstants.CLEvent.longPollingError, STMUtil.formatSimpleDate(new Date(), "MMddyyyy HH:mm:ss:SSS"), "errorEnd");
				EPOCLogger.d("Long polling service was DOWN, but now marking as UP");
			}

			isDown = false;

			// check to see if we are shutting down?
			if (STAppControl.getInstance().isShuttingDown()) {
				return;
			}

			String responseString = invocation.responseString();
			if (responseString == null) {
				EPOCLogger.d("responseString is null in doLongPoll method in Long polling");
				return;
			}

			EPOCLogger.d(responseString);

			// A response that is not a JSON array throws JSONException, which stops polling rather
			// than retrying.
			JSONArray jsonArray = new JSONArray(responseString);
			// if the length is zero no changes have occurred so dont do anything
			if (jsonArray.length() > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject lpObj = jsonArray.getJSONObject(i);
					// An entry without "event" throws in the same way. The timestamp is optional,
					// and a missing one makes shouldSync return true.
					String event = lpObj.getString(JSON_EVENT);
					String timestamp = null;
					if (lpObj.has(JSON_TIMESTAMP)) {
						timestamp = lpObj.getString(JSON_TIMESTAMP);
					}

					// A Timeout entry means the server had no changes; the loop simply polls
					// again.
					if (event.equals(EVENT_TIMEOUT)) {
						continue;
					}
					if (event.equals(EVENT_MESSAGEUPDATES)) {
						// sync if there are newer changes on the server
						// which haven't been synced
						if (shouldSync(prefs.getLastMessageSyncDate(), timestamp)) {
							STAppControl.getInstance().performSync(true, false, false);
						}
					} else if (event.equals(EVENT_COLLEAGUEUPDATES)) {
						// sync if there are newer changes on the server
						// which haven't been synced
						if (shouldSync(prefs.getLastColleagueSyncDate(), timestamp)) {
							STAppControl.getInstance().performSync(false, true, false);
						}
					} else if (event.equals(EVENT_GROUPUPDATES)) {
						// sync if there are newer changes on the server
						// which haven't been synced
						if (shouldSync(prefs.getLastGroupSyncDate(), timestamp)) {
							STAppControl.getInstance().performSync(false, false, true);
						}
					} else if (event.equals(EVENT_QUICKREPLYCONTENT)) {
						// sync if there are newer changes on the server
						// which haven't been synced
						if (shouldSync(prefs.getLastQuickTextSyncDate(), timestamp)) {
							STAppControl.getInstance().getReplyDatabase().syncQuickText();
						}
					} else if (event.equals(EVENT_CONNECTIONCONTENT)) {
						// Connection request changes always sync colleagues, with no timestamp
						// check.
						STAppControl.getInstance().performSync(false, true,
								false);
					}else if(event.equals(EVENT_SUGGESTED_COLLEAGUE_CHANGED)){
						//notify Server changes before sync Suggested colleagues
						STAppControl.getInstance().syncSuggestedColleagues();
					}
					else if(event.equals(EVENT_BUSY_UNTIL_VALUE_CHANGED))
					{
						//Server changes the status of the user
						STAppControl.getInstance().notifyUserBusyStatusChanged();
					}
				}
			}
		} catch (EPOCException e) {
			EPOCLogger.w("EXCEPTION IN LONG POLLING LOOP", e);
			//track the status of long polling error status start
			if(!isDown && STAppControl.getInstance().getSTCLTracker() != null){
				STAppControl.getInstance().getSTCLTracker().track(CLConstants.CLEvent.longPollingError, STMUtil.formatSimpleDate(new Date(), "MMddyyyy HH:mm:ss:SSS"), "errorStart");
				EPOCLogger.d("Marking long polling service as DOWN");
			}
			isDown = true;
			STAppControl.getInstance().AppExceptionHandler(e);
		} catch (JSONException e) {
			EPOCLogger.w("JSON PARSE IN LONG POLLING LOOP - SHOULD NOT HAPPEN", e);
			// Unlike network errors, which keep polling with isDown set, a parse error stops the
			// loop.
			keepLooping = false;
			STAppControl
					.getInstance()
					.AppExceptionHandler(new EPOCJSONException(e, 0, getClass().getName(), "doLongPoll"));
		}
	}

	/**
	 * Determines whether the last sync time that was passed in is older than the one
	 * the server sent back. If it is we sync.
	 * <p/>
	 * If we have set the preference not to optimize long polling, or either date is missing,
	 * we return always true.
	 *
	 * @param lastSyncDate
	 * @param serverSentDate
	 */
	private boolean shouldSync(String lastSyncDate, String serverSentDate) {
		//if preference says don't optimize, always sync
		STPreferences preferences = new STPreferences();
		// The checks run in this order: the preference, then the server date, then the local date.
		if (!preferences.optimizeLongPolling()) {
			return true;
		}
		//if optimization and server sent no sync date then we sync, assumming server momentarily glitched
		else if (serverSentDate == null) {
			return true;
		}
		//if everything kosher but no last sync date then we sync, assuming this is first time sync
		else if (lastSyncDate == null) {
			return true;
		}
		//if everything kosher compare server sent and last sync date to decide
		else {
			// Equal dates give false, so there is no sync. For example, last sync 10:00 and server
			// 10:05 give true.
			return STDataManager.stringDateToDate(lastSyncDate).before(STDataManager.stringDateToDate(serverSentDate));
		}

	}

	public void destroy() {
		//kill the looper thread as well

		EPOCLogger.d("polling: destroy called");
		// If no looper exists, getLooper starts one first, and it is then interrupted at once.
		synchronized (lock) {
			getLooper().interrupt();
			// Clearing looper also ends the run loop at its next check, even when sleep or wait has
			// cleared the interrupt flag.
			looper = null;
			keepLooping = false;
			lock.notifyAll();
		}
	}

}
