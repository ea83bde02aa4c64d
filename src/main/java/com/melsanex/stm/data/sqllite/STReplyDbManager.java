/*
 * Keeps the local quick-text (reply) table in step with the server and serves it to the UI.
 * syncQuickText reads a bit-flag state from preferences. While that state is 0 or has bit 1 set,
 * it asks the server to create a seed; on success it stores DB_SEED_CREATED, resets the reply
 * database and calls itself again, which then takes the sync branch. A successful sync stores
 * DB_STATE_SYNCED, broadcasts "quickTextDataRefresh" and sends one delete request for each locally
 * deleted reply. processQuickTextResponseJSON applies server data to the table, and the query
 * methods return cursors or STReply objects read from the same five columns.
 */
package com.melsanex.stm.data.sqllite;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.melsanex.epocdataaccess.DataManager;
import com.melsanex.epocdataaccess.SqlLiteHelper;
import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocexception.EPOCJSONException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STReply;
import com.melsanex.stm.data.prefs.STPreferences;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.messages.NetReqCreateQtSeed;
import com.melsanex.stm.io.net.messages.NetReqDeleteQuickText;
import com.melsanex.stm.io.net.messages.NetReqSyncQuickText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STReplyDbManager extends DataManager {

    /**
     * Bit values for the quick-text state kept in preferences; syncQuickText tests only the
     * DB_STATE_NOT_INITIALIZED bit.
     */
    public static final int DB_STATE_NOT_INITIALIZED = 1;
    public static final int DB_SEED_CREATED = 2;
    public static final int DB_STATE_SYNCED = 4;

    /**
     * initialize
     *
     */
    public void init() {
       syncQuickText();
   }

    public void syncQuickText() {
        int quickTextDbState = STAppControl.getInstance().getPreferenceManager().getQuickTextDbState();

        // Examples: a state of 0 (never stored), 1 or 3 requests a seed; a state of 2 or 4 gives 2
        // & 1 = 0 or 4 & 1 = 0 and goes straight to sync.
        if(quickTextDbState==0 || (quickTextDbState & DB_STATE_NOT_INITIALIZED) ==DB_STATE_NOT_INITIALIZED) {
            new NetReqCreateQtSeed().setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
                @Override
                public void onSuccess(NetworkRequest req, Object resp) {
                    // The state is stored before the reset and the recursive call, so that call
                    // reads 2, fails the bit test and runs the sync branch instead of requesting
                    // another seed.
                    STAppControl.getInstance().getPreferenceManager().setQuickTextDbState(DB_SEED_CREATED);
                    STAppControl.getInstance().getReplyDatabase().resetDatabase();
                    syncQuickText();
                }

                @Override
                public boolean onError(NetworkRequest req, STError error) {
                    //have to set state to 1 otherwise it wont try to create a seed ever again
                    STPreferences prefs = STAppControl.getInstance().getPreferenceManager();
                    EPOCLogger.e("Failed creating QT seed");
                    prefs.setQuickTextDbState(DB_STATE_NOT_INITIALIZED);
                    return false;
                }
            }).send();
        } else {
            new NetReqSyncQuickText().setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
                @Override
                public void onSuccess(NetworkRequest req, Object resp) {
                    STAppControl.getInstance().getPreferenceManager().setQuickTextDbState(DB_STATE_SYNCED);
                    EPOCLogger.d(">>----> Broadcast: quickTextDataRefresh");
                    // Listeners for this action reload quick texts; setDeleted and
                    // setMarkedDeleted send the same action.
                    STAppControl.getInstance().getContext().sendBroadcast(new Intent("quickTextDataRefresh"));

                    // Local deletions are pushed only after a successful sync, so a failed sync
                    // also postpones them.
                    syncDeletedQuickTexts();
                }

                @Override
                public boolean onError(NetworkRequest req, STError error) {
                    return STAppControl.getInstance().handleError(error, req);
                }
            }).send();
        }

    }

    private void syncDeletedQuickTexts(){
        try{
            // Reads through the app's reply database; a null or empty array sends nothing.
            STReply[] deletedReplys = STAppControl.getInstance().getReplyDatabase().getDeletedReplies();
            if(deletedReplys!=null && deletedReplys.length>0){
                EPOCLogger.d("Deleting "+deletedReplys.length + " quick replies from the server.");
                for(STReply reply:deletedReplys){
                   // Each request carries only the reply ID and has no response listener, so
                   // nothing here clears the local DELETED flag or row after the server answers.
                   new NetReqDeleteQuickText(reply.getId()).send();
                }
            }
        }catch (EPOCException e){
            // Query failures are only logged; the sync has already stored DB_STATE_SYNCED and
            // broadcast by this point.
            EPOCLogger.e("STReplyDbManager", "Error syncing deleted replies", e);
        }

    }

    /**
     * Creates the SqlLiteHelper for the quick text database.
     *
     * @return the helper for the reply database
     */
    @Override
    protected SqlLiteHelper createSqlLiteHelper() {
        return new STReplySqliteHelper();
    }

    /**
     * Returns null when the inherited getTableCursor throws; otherwise the caller owns the cursor
     * and must close it.
     */
    public Cursor getReplies() {
          Cursor replyCursor = null;
          try {
              replyCursor =
                      getTableCursor("reply", "REPLY_TEXT");

          } catch (EPOCException e) {
              EPOCLogger.e("STReplyDbManager", "Error fetching replies", e);
          }

          return replyCursor;
      }

   public STReply[] getDeletedReplies() throws EPOCDBException {
        STReply[] reply = null;
        // Rows come newest ID first, so index 0 holds the largest ID.
        Cursor cursor = rawQuery("select _id, ID, REPLY_TEXT, DELETED, MARKED_DELETED from reply where DELETED == 1 order by ID DESC", null);

        int i = 0;

        // Returns null, not an empty array, when there are no rows or when rawQuery returned null
        // because no database is open.
        if (cursor != null && cursor.getCount() > 0) {
            // The array is sized from getCount before iterating, and moveToNext starts before the
            // first row, so each row fills exactly one slot.
            reply = new STReply[cursor.getCount()];
            while (cursor.moveToNext()) {
                reply[i] = STReply.objectFromCursor(cursor);
                ++i;
            }
        }
        if (cursor != null) cursor.close();

        return reply;
    }

    public void setDeleted(int id, boolean deleted){
        // The ID is written into the clause directly; for id 7 the clause is ID=7.
        String whereClause = "ID="+id;
        ContentValues cValues = new ContentValues();
        // Android binds a boolean as 1 or 0, which is what the DELETED == 1 and DELETED != 1
        // filters compare against.
        cValues.put("DELETED", deleted);
        db.update("reply", cValues, whereClause, null);
        // Sent after the update so that listeners re-query and see the new flag.
        STAppControl.getInstance().getContext().sendBroadcast(new Intent("quickTextDataRefresh"));
    }

    public void setMarkedDeleted(int id, boolean deleted){
        String whereClause = "ID="+id;
        ContentValues cValues = new ContentValues();
        // Same update as setDeleted but on MARKED_DELETED, which none of the queries in this class
        // filter on.
        cValues.put("MARKED_DELETED", deleted);
        db.update("reply", cValues, whereClause, null);
        STAppControl.getInstance().getContext().sendBroadcast(new Intent("quickTextDataRefresh"));
    }

    public Cursor getMatchingRepliesCursor(String query) throws EPOCDBException {
        Cursor cursor;
        // A null or empty query falls through to the second branch and returns every row not
        // marked deleted.
        if (query != null && !query.equals("")) {

            // Prefix match: query "he" becomes pattern "he%". SQLite LIKE ignores ASCII case by
            // default, so "Hello" matches too. Rows whose DELETED is NULL are left out because
            // NULL != 1 is not true.
            cursor = rawQuery("select _id, ID, REPLY_TEXT, DELETED, MARKED_DELETED from reply where REPLY_TEXT like LOWER(?) AND DELETED != 1 order by ID DESC", new String[]{query + "%"});
        } else {
            cursor = rawQuery("select _id, ID, REPLY_TEXT, DELETED, MARKED_DELETED from reply where DELETED != 1 order by ID DESC", null);
        }

        // May be null if no database is open; the caller closes the cursor.
        return cursor;
    }

    public STReply getMatchingReply(String query) throws EPOCDBException {
        STReply reply = null;
        if (query != null && !query.equals("")) {

            // Exact, case-sensitive match. When several rows have the same text, the one with the
            // highest ID is returned, because only the first row is read.
            Cursor cursor = rawQuery("select _id, ID, REPLY_TEXT, DELETED, MARKED_DELETED from reply where REPLY_TEXT = ? AND DELETED != 1 order by ID DESC", new String[]{query});
            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();
                reply = STReply.objectFromCursor(cursor);
            }
            if (null != cursor) cursor.close();
        }
        // Null for an empty query, for no match, or when no database is open.
        return reply;
    }

    private void deleteQt(int id) throws EPOCException{
        // Removes the row whose ID equals id, using the inherited helper to build the clause.
        this.deleteRecord("reply", this.buildWhereClauseForColumn("ID", String.valueOf(id)));
    }


    /**
     * Make a query.
     *
     * @param sql the SQL statement to be executed. Multiple statements separated by semicolons are not supported.
     * @return the resulting cursor, or null if there is no database
     */
    @Override
    public Cursor rawQuery(String sql, String[] selectionArgs) throws EPOCDBException {
        Cursor cursor = null;
        // When no database is open, no query runs and null is returned; callers in this class
        // either check for null or pass it on.
        if (this.db != null) {
            try {
                cursor = this.db.rawQuery(sql, selectionArgs);
            } catch (Exception e) {
                // Any failure, including a malformed SQL string, is rethrown with the SQL text
                // attached.
                throw new EPOCDBException(
                        e,
                        "Error quering Reply database with : " + sql,
                        0,
                        this.getClass().getName(),
                        "rawQuery"
                );
            }
        }
        return cursor;
    }


    public int processQuickTextResponseJSON(JSONObject jsonObject) throws EPOCException {
        int numQuickTexts = 0;
        int numDeletedQuickTexts = 0;
        try {
            // The data object is required, and its absence throws JSONException; the two arrays
            // are optional and skipped when missing.
            JSONObject data = jsonObject.getJSONObject("data");
            JSONArray quickText = data.optJSONArray("quickText");
            JSONArray deletedQuickText = data.optJSONArray("deletedQuickText");

            if(quickText!=null) {
                numQuickTexts = quickText.length();
                EPOCLogger.d("Received " + numQuickTexts + " quick texts.");
                for (int i = 0; i < numQuickTexts; i++) {
                    STReply reply = STReply.objectFromJSON(quickText.getJSONObject(i));
                    // Each entry is converted with STReply.objectFromJSON and stored through the
                    // inherited insertData.
                    this.insertData(reply);
                }
            }

            if(deletedQuickText!=null){
                numDeletedQuickTexts = deletedQuickText.length();
                EPOCLogger.d("Need to delete " + numDeletedQuickTexts + " quick texts.");
                for (int j = 0; j < numDeletedQuickTexts; j++) {
                    // Deleted entries need only their id field. A missing id throws and stops the
                    // loop, and entries before it have already been applied.
                    this.deleteQt(deletedQuickText.getJSONObject(j).getInt("id"));
                }
            }

        } catch (JSONException e1) {
            // JSON errors are logged and rethrown as EPOCJSONException; errors raised by
            // insertData or deleteQt propagate as EPOCException.
            EPOCLogger.e("Exception: " + e1, e1);
            throw new EPOCJSONException(
                    e1,
                    0,
                    this.getClass().getName(),
                    "processQuickTextResponseJSON"
            );
        }


        // Total items handled: 3 quick texts and 2 deletions return 5, and absent arrays count as
        // 0.
        return numQuickTexts+numDeletedQuickTexts;
    }

}
