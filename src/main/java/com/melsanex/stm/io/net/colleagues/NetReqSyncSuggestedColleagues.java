/*
 * Fetches suggested colleagues changed since a basis date, which comes from the constructor or
 * from the last suggested-colleague sync date in preferences, and uses the epoch when it is empty.
 * On success processResponse applies the response in a transaction and stores the server's next
 * basis date. When the database reports success, it also broadcasts the same colleague refresh
 * that the colleague sync sends. It records the mapped app error code and returns Integer 0 on
 * success or null on any handled failure.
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

public class NetReqSyncSuggestedColleagues extends NetReqColleagues {

    private final static String ACTION = "getDeltaSuggestedColleagues";

    private static final String PARAM_DELTABASISDATE = "deltaBasisDate";

    private String mNextBasis;

    public NetReqSyncSuggestedColleagues(String nextBasis) {
        mNextBasis = nextBasis;
    }

    public NetReqSyncSuggestedColleagues() {
        // Reads a new STPreferences instance, not the app preference manager that processResponse
        // uses.
        STPreferences preferences = new STPreferences();
        mNextBasis = preferences.getLastSuggestedColleagueSyncDate();
    }

    @Override
    public URL makeUrl() throws JSONException {
        URL target = null;

        try {
            EPOCURLBuilder url = URLBuilderWithAction(ACTION);

            if (mNextBasis == null || mNextBasis.length() == 0) {
                // The fallback is written back to the field, so the same date is reused later.
                mNextBasis = "1970-01-01T00:00:00.000+0000";
            }

            url.setValue(mNextBasis, PARAM_DELTABASISDATE);

            target = url.url();
        }
        catch (EPOCException e) {
            // A builder failure is logged without the exception, and makeUrl returns null.
            EPOCLogger.e(getClass().getName() + ": Cannot build url");
            target = null;
        }

        return target;
    }

    @Override
    public Object processResponse(String responseString) {

        STPreferences preferenceManager = STAppControl.getInstance().getPreferenceManager();
        STDataManager database = STAppControl.getInstance().getDatabase();

        boolean processSuccess = false;
        int errCode = 1;
        try {
            JSONObject responseJSON = new JSONObject(responseString);

            JSONObject responseDataJSON = responseJSON.getJSONObject("data");
            errCode = responseDataJSON.getInt("errcode");
            if (errCode == 0) {
                // The next basis is read before the transaction, so a missing date fails without
                // touching the database.
                String nextBasisDate = responseDataJSON.getString("nextDeltaBasisDate");

                if (responseDataJSON != null) {
                    database.beginTransaction();

                    // The result only decides the broadcast below; the sync date is saved even
                    // when it is false.
                    processSuccess = database.processSuggestedColleagueResponseJSON(responseJSON);
                    database.endTransaction(true);
                    preferenceManager.setLastSuggestedColleagueSyncDate(nextBasisDate);

                }
                preferenceManager.setLastSuggestedColleagueSyncDate(nextBasisDate);
            }
        }
        catch (JSONException e) {
            EPOCLogger.e("NetReqSyncSuggestedColleagues", "Json format error while processing response in processResponse", e);
            errCode = ERROR_CODE_JSON_FORMAT;
        }
        catch (EPOCException e) {
            // TODO error handling for database error
            EPOCLogger.e("NetReqSyncSuggestedColleagues", "Json while processing response in processResponse", e);
            // A database failure keeps code 1, which is then mapped like the other failure codes.
            errCode = 1;
        }
        finally {
            // A transaction an exception left open is ended with false instead of the true used
            // after a successful apply.
            if (database.isInTransaction()) {
                try {
                    database.endTransaction(false);
                }
                catch (EPOCException eep) {
                    EPOCLogger.e("failed to end DB transaction");
                }
            }
        }

        // processSuccess is set only after processing returns, so no broadcast is sent on the
        // error paths.
        if (processSuccess) {
            EPOCLogger.d("SYNC", "Broadcasting colleague data refresh.");
            STMUtil.sendBroadcast(new Intent("colleagueDataRefresh"));
        }

        setAppErrorCode(toAppCode(errCode));
        return (errCode == 0) ? new Integer(errCode) : null;
    }

}
