/*
 * Fetches colleague connection requests changed since a basis date, applies them to the local
 * database in one transaction, and then advances the stored basis to the server's next date. The
 * no-argument constructor reads the basis from preferences, and makeUrl falls back to the epoch
 * when the basis is empty. processResponse records an app error code on every handled outcome and
 * broadcasts a refresh only when the database reports a change. It returns Integer 0 on success
 * and null when the server code is nonzero or parsing or the database fails.
 */
package com.melsanex.stm.io.net.colleagues;

import android.content.Intent;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.prefs.STPreferences;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.ui.error.ErrorCode;
import com.melsanex.stm.util.STMUtil;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NetReqSyncColleagueRequests extends NetReqColleagues {
    public static final String JSON_COLLEAGUE_REQUESTS = "connectionRequests";
    public static final String JSON_DELETED_COLLEAGUE_REQUESTS = "deletedConnectionRequests";

    private final static String ACTION = "getDeltaConnectionRequests";

    private static final String PARAM_DELTABASISDATE = "deltaBasisDate";

    private String mNextBasis;

    public NetReqSyncColleagueRequests(String nextBasis) {
        mNextBasis = nextBasis;
    }

    public NetReqSyncColleagueRequests() {
        STPreferences preferences = new STPreferences();
        mNextBasis = preferences.getLastColleagueRequestSyncDate();
    }

    @Override
    public URL makeUrl() throws JSONException {
        if (mNextBasis == null || mNextBasis.length() == 0) {
            // The fallback is written back to the field, so a repeated makeUrl call sends the same
            // date.
            mNextBasis = "1970-01-01T00:00:00.000+0000";
        }

        putStringData(PARAM_DELTABASISDATE, mNextBasis);

        return buildCollUrl(ACTION);
    }

    @Override
    public Object processResponse(String responseString) {

        boolean broadcast = false;
        Integer errCode = null;

        STDataManager database = STAppControl.getInstance().getDatabase();

        try {
            JSONObject responseJSON = new JSONObject(responseString);

            JSONObject responseDataJSON = responseJSON.getJSONObject("data");
            errCode = responseDataJSON.getInt("errcode");
            // Set the error code and don't process the rest of the response
            if (errCode != 0) {
                setAppErrorCode(ErrorCode.Colleague.toAppCode(errCode));
                return null;
            }
            // Any nonzero server code has already returned, so from here errCode is 0, and the
            // errCode and responseDataJSON checks below always pass.
            setAppErrorCode(0);

            // The next basis date is read before the transaction starts, so a missing
            // nextDeltaBasisDate throws JSONException and leaves the database untouched.
            String nextBasisDate = responseDataJSON.getString("nextDeltaBasisDate");

            STPreferences preferenceManager = STAppControl.getInstance().getPreferenceManager();
            if (errCode == 0) {
                if (responseDataJSON != null) {
                    database.beginTransaction();
                    broadcast = database.processColleagueRequestResponseJSON(responseJSON);
                    database.endTransaction(true);

                    // The sync date is saved only after the commit call returns. If processing
                    // throws, the old date stays and the next sync asks for the same delta again.
                    preferenceManager.setLastColleagueRequestSyncDate(nextBasisDate);
                }
            }

        }
        catch (JSONException e) {
            EPOCLogger.e("NetReqSyncColleagueRequests", "Json format error while processing response in processResponse()", e);
            errCode = null;
            setAppErrorCode(ERROR_CODE_JSON_FORMAT);
        }
        catch (EPOCException e) {
            EPOCLogger.e("NetReqSyncColleagueRequests", "Error while processing response in processResponse()", e);
            errCode = null;
            // A database failure is recorded as app code 1, and null is returned so the caller
            // sees a failure.
            setAppErrorCode(1);
        }
        finally {
            // A transaction left open by an exception is ended with false, the opposite of the
            // true passed after a successful apply.
            if (database.isInTransaction()) {
                try {
                    database.endTransaction(false);
                }
                catch (EPOCException eep) {
                    EPOCLogger.e("NetReqSyncColleagueRequests", "failed to end DB transaction", eep);
                }
            }
        }

        // The broadcast is sent after the finally block, and only when
        // processColleagueRequestResponseJSON returned true.
        if (broadcast) {
            STMUtil.sendBroadcast(new Intent("colleagueDataRefresh"));
        }

        return errCode;
    }

}
