/*
 * Fetches colleague records changed since a basis date, optionally with a wait-for-event date, and
 * passes the response to the database layer. The basis comes from a constructor argument or from
 * the last colleague sync date in preferences, and makeUrl replaces an empty basis with the epoch.
 * On success processResponse stores the server's next basis date, broadcasts a refresh when the
 * database reports success, and returns Integer 0. Every handled failure returns null after
 * recording the mapped app code. Sync logging is on only while no colleague sync date is saved.
 */
package com.melsanex.stm.io.net.colleagues;

import android.content.Intent;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocweb.EPOCURLBuilder;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.prefs.STPreferences;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.util.STMUtil;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * NetReqSyncColleagues Network Message to retrieve colleague data
 */
public class NetReqSyncColleagues extends NetReqColleagues {

	/**
	 * Action, "getDeltaColleagues".
	 */
	private static final String ACTION = "getDeltaColleagues";

	/**
	 * Delta basis date request param name.
	 */
	private static final String PARAM_DELTABASISDATE = "deltaBasisDate";

	/**
	 * Wait for event date
	 */
	private static final String PARAM_WAITFORDATE = "waitForEventDate";

	/**
	 * This is the basis date sent to the server, and processResponse also compares it with the
	 * epoch string to build the second argument it gives the database.
	 */
	private String mNextBasis;
	/**
	 * May be null; it is still passed to setValue for the waitForEventDate parameter.
	 */
	private String mEventDate;

	/**
	 * Instantiates a new net req sync colleagues.
	 * 
	 * @param nextBasis
	 *            the next basis
	 */
	public NetReqSyncColleagues(String nextBasis, String eventDate) {
		mNextBasis = nextBasis;
		mEventDate = eventDate;
	}

	/**
	 * Instantiates a new net req sync colleagues.
	 * 
	 * @param nextBasis
	 *            the next basis
	 */
	public NetReqSyncColleagues(String nextBasis) {
		mNextBasis = nextBasis;
		mEventDate = null;
	}

	/**
	 * Instantiates a new net req sync colleagues.
	 */
	public NetReqSyncColleagues() {
		STPreferences preferences = new STPreferences();
		mNextBasis = preferences.getLastColleagueSyncDate();
		mEventDate = null;
	}

	@Override
	public URL makeUrl() throws JSONException {

		URL target = null;

		try {
			EPOCURLBuilder url = URLBuilderWithAction(ACTION);

			if (mNextBasis == null || mNextBasis.length() == 0) {
				mNextBasis = "1970-01-01T00:00:00.000+0000";
			}

			url.setValue(mEventDate, PARAM_WAITFORDATE);

			STPreferences preferences = STAppControl.getInstance()
					.getPreferenceManager();
			// When the debug service-error flag is on and a sync date already exists, the basis
			// goes under a different parameter name, so deltaBasisDate is not sent.
			if (preferences.isDebugColleagueSyncServiceError()
					&& preferences.getLastColleagueSyncDate() != null) {
				url.setValue(mNextBasis, "xXxXxXxXx");
			} else {
				url.setValue(mNextBasis, PARAM_DELTABASISDATE);
			}

			target = url.url();
		} catch (EPOCException e) {
			EPOCLogger.e(getClass().getName() + ": Cannot build url", e);
			target = null;
		}

		return target;
	}

	@Override
	public Object processResponse(String responseString) {

		STPreferences preferenceManager = STAppControl.getInstance()
				.getPreferenceManager();
		STDataManager database = STAppControl.getInstance().getDatabase();

		boolean processSuccess = false;
		int errCode = 1;

		// Add some timing stuff
		try {
			// A debug preference simulates a malformed response to exercise the JSON-error branch
			// below.
			if (preferenceManager.isDebugColleagueSyncError()) {
				throw new JSONException(
						"Simulated json exception in colleague sync.");
			}
			JSONObject responseJSON = new JSONObject(responseString);

			JSONObject responseDataJSON = responseJSON.getJSONObject("data");
			errCode = responseDataJSON.getInt("errcode");
			if (errCode == 0) {
				if (responseDataJSON != null) {
					String nextBasisDate = responseDataJSON
							.getString("nextDeltaBasisDate");

					STAppControl.getInstance().logTime(
							"NetReqSyncColleagues begin");
					// No transaction is begun in this method. The finally block still ends one if
					// the database call left it open.
					processSuccess = database.processColleagueResponseJSON(
							responseJSON, mNextBasis
									.equals("1970-01-01T00:00:00.000+0000"));
					STAppControl.getInstance().logTime(
							"NetReqSyncColleagues end");
					// The date is saved only after processing returns without throwing, so a
					// failed apply retries the same delta next time.
					preferenceManager.setLastColleagueSyncDate(nextBasisDate);

				}
			}

		} catch (JSONException e) {
			errCode = ERROR_CODE_JSON_FORMAT;
			EPOCLogger
					.e("NetReqSyncColleagues",
							"Json format error while processing response in processResponse()",
							e);
		} catch (EPOCException e) {
			// TODO error handling for database error
			errCode = 1;
			EPOCLogger.e("NetReqSyncColleagues",
					"Error while processing response in processResponse()", e);
		} finally {
			if (database.isInTransaction()) {
				try {
					database.endTransaction(false);
				} catch (EPOCException eep) {
					EPOCLogger.e("NetReqSyncColleagues",
							"failed to end DB transaction", eep);
				}
			}
		}

		// processSuccess stays false on every error path, so the refresh is broadcast only after a
		// completed apply that reported success.
		if (processSuccess) {
			EPOCLogger.d("SYNC", "Broadcasting colleague data refresh.");
			STMUtil.sendBroadcast(new Intent("colleagueDataRefresh"));
		}

		// The raw code is mapped for the app error state, but the return value still tests the raw
		// code.
		setAppErrorCode(toAppCode(errCode));
		return (errCode == 0) ? new Integer(errCode) : null;
	}

	@Override
	protected boolean enableSyncLogging() {
		STPreferences preferences = STAppControl.getInstance()
				.getPreferenceManager();
		// Logging is on only while no last colleague sync date is stored.
		return preferences.getLastColleagueSyncDate() == null;
	}

	@Override
	protected String getSyncType() {
		return "colleagues";
	}
}
