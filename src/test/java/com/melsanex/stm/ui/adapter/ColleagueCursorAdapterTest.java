/*
 * Builds a signed-in user without a server: a login reply is processed directly, the stored user
 * is loaded, a PIN is set and a colleague sync reply is written to the database. The test then
 * checks which colleagues each flag set given to getConnectedColleaguesCursor returns. It also
 * checks how ColleagueCursorAdapter places a header row and the pending and blocked action rows
 * around the colleague rows. After each test, forgetUser clears the static user and file-manager
 * context.
 */
package com.melsanex.stm.ui.adapter;

import static org.junit.Assert.assertEquals;

import com.melsanex.epocfilemanager.EPOCFileManager;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STColleague;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.io.net.auth.NetReqLogin;
import com.melsanex.stm.io.net.colleagues.NetReqSyncColleagues;
import com.melsanex.stm.service.STSecurityManager;
import com.melsanex.stm.user.STUser;

import net.sqlcipher.Cursor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColleagueCursorAdapterTest {

	// A first colleague sync for user 31: one colleague in each state the lists tell apart.
	private static final String DELTA = "{'data':{'errcode':0,'nextDeltaBasisDate':'2024-05-02T10:00:00.000+0000','colleagues':["
			+ "{'id':101,'userId':32,'firstName':'Sam','lastName':'Lee','initialized':true},"
			+ "{'id':102,'userId':33,'firstName':'Priya','lastName':'Nair','initialized':true,'blockedByColleague':true},"
			+ "{'id':103,'userId':34,'firstName':'Omar','lastName':'Haddad','initialized':true,'pending':true},"
			+ "{'id':104,'userId':36,'firstName':'Noah','lastName':'Brooks','initialized':true,'blocked':true},"
			+ "{'id':105,'userId':37,'firstName':'Uma','lastName':'Patel','initialized':false}],"
			+ "'deletedColleagues':[],'enterpriseDetails':[]}}";

	@After
	public void forgetUser() {
		// Both are statics that outlive this test's application, so they are cleared as a new
		// process would find them.
		STUser.setCurrentUser(null);
		EPOCFileManager.setContext(null);
	}

	@Test
	public void listsSplitColleaguesByStateWithHeaderAndActionRows() throws Exception {
		STAppControl.getInstance().getPreferenceManager().setDeviceId("device-1");
		new NetReqLogin("doc@app.example", "Passw0rd!").processResponse(
				"{\"data\":{\"errcode\":0,\"auth_data\":{\"token\":\"t31\",\"extUserId\":\"1f\",\"email\":\"doc@app.example\",\"username\":\"doc@app.example\"}}}");
		// Loads the user that the processed login reply stored and makes it the current user.
		STUser.initSingeltonUserFromLoad();
		STSecurityManager security = STAppControl.getInstance().getSecurityManager();
		// The security manager is initialised and then given PIN "1234" before the database is
		// fetched below.
		security.initialize(security.getHashedPin("1234"));
		security.setNewPin(security.getHashedPin("1234"), 365);
		// The sync is processed as a first one, from the epoch, and returns 0 for this reply.
		assertEquals(0, new NetReqSyncColleagues("1970-01-01T00:00:00.000+0000").processResponse(DELTA.replace('\'', '"')));
		STDataManager db = STAppControl.getInstance().getDatabase();

		// The colleague list (flags 5) keeps accepted, initialized, unblocked colleagues, even one who blocked us;
		// the sent invitations (8) hold the pending and uninitialized, the blocked list (16) the blocked.
		assertEquals("Priya Sam", names(db.getConnectedColleaguesCursor(null, null, null, 5)));
		// Omar is pending and Uma is uninitialized, so both count as sent invitations under flags
		// 8.
		assertEquals("Omar Uma", names(db.getConnectedColleaguesCursor(null, null, null, 8)));
		// Only Noah has blocked set, so he alone is on the blocked list.
		assertEquals("Noah", names(db.getConnectedColleaguesCursor(null, null, null, 16)));
		// Adding flag 2 gives 5 | 2 = 7, and Priya, who has blockedByColleague, drops out, leaving
		// only Sam.
		assertEquals("Sam", names(db.getConnectedColleaguesCursor(null, null, null, 5 | 2)));

		// The adapter starts with no cursor, and updateList then gives it the colleague rows.
		ColleagueCursorAdapter adapter = new ColleagueCursorAdapter(RuntimeEnvironment.getApplication(), null);
		adapter.updateList(db.getConnectedColleaguesCursor(null, null, null, 5));
		// With no header or action rows, the count is just the two colleagues and position 0 is a
		// colleague row.
		assertEquals(2, adapter.getCount());
		assertEquals(ColleagueCursorAdapter.VIEW_TYPE_COLLEAGUE, adapter.getItemViewType(0));

		// With requests or suggestions above it the list gets a header; pending and blocked rows come last.
		adapter.setShowSection(true);
		adapter.setHasPending(true);
		adapter.setHasBlocked(true);
		// 5 rows = 1 header + 2 colleagues + 1 pending row + 1 blocked row.
		assertEquals(5, adapter.getCount());
		assertEquals(ColleagueCursorAdapter.VIEW_TYPE_SEPARATOR, adapter.getItemViewType(0));
		// Position 1 is the first colleague because the header takes position 0, so getItem
		// returns the cursor moved to Priya.
		assertEquals("Priya", STColleague.objectFromCursor((Cursor) adapter.getItem(1)).getFirstName());
		assertEquals(ColleagueCursorAdapter.ACTION_TYPE_VIEW_PENDING, adapter.getActionType(3));
		assertEquals(ColleagueCursorAdapter.ACTION_TYPE_VIEW_BLOCKED, adapter.getActionType(4));
		adapter.setHasPending(false);
		// Without the pending row, the blocked row moves up to position 3, right after the header
		// and the two colleagues.
		assertEquals(ColleagueCursorAdapter.ACTION_TYPE_VIEW_BLOCKED, adapter.getActionType(3));
	}

	/**
	 * Reads every remaining row and joins the first names with single spaces, giving "" for an
	 * empty cursor. It closes the cursor, so callers must not use it afterwards.
	 */
	private static String names(Cursor c) throws Exception {
		StringBuilder out = new StringBuilder();
		while (c.moveToNext()) {
			out.append(out.length() == 0 ? "" : " ").append(STColleague.objectFromCursor(c).getFirstName());
		}
		c.close();
		return out.toString();
	}
}
