/*
 * Fetches groups and their members changed since the given basis date and applies them to the
 * database inside a transaction. It then stores the server's next basis as the last group sync
 * date and broadcasts a group refresh. makeUrl uses the epoch for an empty basis and returns null
 * when the URL cannot be built. processResponse records the mapped app error code and returns
 * Integer 0 on success or null otherwise. Sync logging is on only until a group sync date has been
 * saved.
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

public class NetReqSyncGroups extends NetReqColleagues {

    private final static String ACTION = "getDeltaGroupsAndMembers";

    private static final String PARAM_DELTABASISDATE = "deltaBasisDate";

    private String mNextBasis;

    public NetReqSyncGroups(String nextBasis) {
        mNextBasis = nextBasis;
    }

    @Override
    public URL makeUrl() throws JSONException {

        URL target = null;

        try {
            EPOCURLBuilder url = URLBuilderWithAction(ACTION);

            if (mNextBasis == null || mNextBasis.length() == 0) {
                // The fallback is stored in the field, so later calls reuse the same date.
                mNextBasis = "1970-01-01T00:00:00.000+0000";
            }

            url.setValue(mNextBasis, PARAM_DELTABASISDATE);

            target = url.url();
        }
        catch (EPOCException e) {
            EPOCLogger.e(getClass().getName() + ": Cannot build url");
            target = null;
        }

        return target;
    }

    @Override
    public Object processResponse(String responseString) {

        STDataManager database = STAppControl.getInstance().getDatabase();
        STPreferences preferenceManager = STAppControl.getInstance().getPreferenceManager();

        int errCode = 1;
        try {
            // A debug switch fakes a malformed response to exercise the JSON-error branch.
            if (preferenceManager.isDebugGroupsSyncError()) {
                throw new JSONException("Simulated json exception in groups sync.");
            }
            JSONObject responseJSON = new JSONObject(responseString);

            JSONObject responseDataJSON = responseJSON.getJSONObject("data");
            errCode = responseDataJSON.getInt("errcode");

            // The begin timing mark is logged for a nonzero errcode too. The end mark is skipped
            // only when an exception is thrown.
            STAppControl.getInstance().logTime("NetReqSyncGroups begin");
            if (errCode == 0) {
                // The next basis is read first, so a missing field aborts before the transaction
                // begins.
                String nextBasisDate = responseDataJSON.getString("nextDeltaBasisDate");
                EPOCLogger.d("GROUPS", "No Error Code:");
                database.beginTransaction();
                database.processGroupResponseJSON(responseJSON);

                database.endTransaction(true);

                // The date is saved and the broadcast sent only after the commit call returns.
                // Unlike the colleague syncs, the broadcast does not depend on what the database
                // call returned.
                preferenceManager.setLastGroupSyncDate(nextBasisDate);
                STMUtil.sendBroadcast(new Intent("groupeDataRefresh"));
            }
            STAppControl.getInstance().logTime("NetReqSyncGroups end");
        }
        catch (JSONException e) {
            // Parse failures, including the simulated one, are not logged here; they only become
            // the JSON-format code.
            errCode = ERROR_CODE_JSON_FORMAT;
        }
        catch (EPOCException e) {
            // TODO error handling for database error
            errCode = 1;
        }
        finally {
            // A transaction left open by an exception is ended with false, unlike the true used on
            // success.
            if (database.isInTransaction()) {
                try {
                    database.endTransaction(false);
                }
                catch (EPOCException e) {
                    EPOCLogger.e("failed to end DB transaction");
                }
            }
        }

        // Return the error code
        setAppErrorCode(toAppCode(errCode));
        return (errCode == 0) ? new Integer(errCode) : null;
    }

    @Override
    protected boolean enableSyncLogging() {
        STPreferences preferences = STAppControl.getInstance().getPreferenceManager();
        // Logging is on only while no group sync date is stored.
        return preferences.getLastGroupSyncDate() == null;
    }

    @Override
    protected String getSyncType() {
        return "groups";
    }

}
