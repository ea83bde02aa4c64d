/*
 * Feeds two message-sync responses straight into NetReqSyncMessages.processResponse and checks
 * what STDataManager stores. No network is involved: the login response, too, is handed in as a
 * literal string. Login, user load and PIN creation must run first, in that order, because the PIN
 * step is what leaves the database open for the sync to write into. The first delta adds a thread
 * with three messages and the second deletes it. The test then checks that the thread is fully
 * gone from the store.
 */
package com.melsanex.stm.data.sqllite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melsanex.epocfilemanager.EPOCFileManager;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STMessageSegment;
import com.melsanex.stm.io.net.auth.NetReqLogin;
import com.melsanex.stm.io.net.messages.NetReqSyncMessages;
import com.melsanex.stm.service.STSecurityManager;
import com.melsanex.stm.user.STUser;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class STDataManagerTest {

	/** The user and the folder it loads from are statics that outlive this test's application: forget both, as a new process would. */
	@After
	public void forgetUser() {
		STUser.setCurrentUser(null);
		EPOCFileManager.setContext(null);
	}

	// A delta as the server sends it to user 31 ("1f"): one thread with Sam Lee (32), three messages.
	private static final String DELTA = "{'data':{'errcode':0,'nextDeltaBasisDate':'2024-05-02T10:00:00.000+0000',"
			+ "'threads':[{'id':1001,'subject':'Room 4','createdBy':32,'messageCount':3,"
			+ "'lastMessageId':1103,'lastMessageDate':'2024-05-02T09:02:00.000+0000','lastMessageShortBody':'Thanks',"
			+ "'lastNormalMessageId':1103,'lastNormalMessageDate':'2024-05-02T09:02:00.000+0000','lastNormalMessageShortBody':'Thanks',"
			+ "'participantSelf':{'id':2001,'userId':31,'lastMessageIdRead':1102,'unsubscribed':false,'unread':true,'notificationOn':true},"
			+ "'participants':[{'id':2001,'userId':31,'lastMessageIdRead':1102,'unsubscribed':false},"
			+ "{'id':2002,'userId':32,'lastMessageIdRead':1103,'unsubscribed':false}],"
			+ "'messages':[{'id':1101,'sender':32,'sentDate':'2024-05-02T09:00:00.000+0000','body':[{'type':'text','text':'Can you see the patient?'}]},"
			+ "{'id':1102,'sender':31,'sentDate':'2024-05-02T09:01:00.000+0000','body':[{'type':'text','text':'On my way'}]},"
			+ "{'id':1103,'sender':32,'sentDate':'2024-05-02T09:02:00.000+0000','body':[{'type':'text','text':'Thanks'}]}]}],"
			+ "'deletedThreads':[],"
			+ "'participantUserDetails':[{'id':32,'userId':32,'firstName':'Sam','lastName':'Lee','wipeEnabled':false,'retainDays':0,'roles':[]}]}}";

	@Test
	public void syncedThreadIsStoredAndDeletedThreadRemoved() throws Exception {
		// Signed in as the server's user 31, with a PIN, as the start, login and PIN creation leave it.
		STAppControl.getInstance().getPreferenceManager().setDeviceId("device-1");
		// processResponse stores the session from this literal as a real login would; extUserId
		// "1f" is user 31, whom the delta uses for self.
		new NetReqLogin("doc@app.example", "Passw0rd!").processResponse(
				"{\"data\":{\"errcode\":0,\"auth_data\":{\"token\":\"t31\",\"extUserId\":\"1f\",\"email\":\"doc@app.example\",\"username\":\"doc@app.example\"}}}");
		// Loads the user that the login response just saved.
		STUser.initSingeltonUserFromLoad();
		STSecurityManager security = STAppControl.getInstance().getSecurityManager();
		String pin = security.getHashedPin("1234");
		// Initializing the security manager with the hashed PIN and setting it as the new PIN
		// opens the message store checked below.
		security.initialize(pin);
		security.setNewPin(pin, 365);
		STDataManager db = STAppControl.getInstance().getDatabase();
		assertTrue(db.isDbOpened());

		// Single quotes become double quotes to make valid JSON; this is safe only because no text
		// in DELTA contains an apostrophe. A return of 0 means the sync was applied.
		assertEquals(0, new NetReqSyncMessages().processResponse(DELTA.replace('\'', '"')));
		// The delta's nextDeltaBasisDate is saved as the basis for the next sync.
		assertEquals("2024-05-02T10:00:00.000+0000", STAppControl.getInstance().getPreferenceManager().getLastMessageSyncDate());
		assertEquals("Room 4", db.getMessageThread(1001).getSubject());
		assertEquals(3, db.getMessageThreadSize(1001, false));
		// Segments are read from the "message_fragment" table by message id; 1101 has one text
		// segment.
		ArrayList<STMessageSegment> first = db.getMessageSegmentsForMessage("message_fragment", 1101);
		assertEquals("Can you see the patient?", first.get(0).getSegmentText());
		// The name is built from the sender's participantUserDetails entry, first name then last
		// name.
		assertEquals("Sam Lee", db.getMessageSenderName(1001, 1101, false));
		// Self has not read 1103: one unread thread; Sam has read everything.
		assertEquals(1, db.getUnreadMessageCount());
		// Self read up to 1102 while the thread's last message is 1103, so the thread counts as
		// unread.
		assertTrue(db.hasUnreadMessageInThread(1001));

		// No threads to add; thread 1001 appears only under deletedThreads.
		String deleted = "{'data':{'errcode':0,'nextDeltaBasisDate':'2024-05-03T10:00:00.000+0000','threads':[],'deletedThreads':[{'id':1001}]}}";
		assertEquals(0, new NetReqSyncMessages().processResponse(deleted.replace('\'', '"')));
		// After deletion, lookups on 1001 give null, 0 and false rather than throwing.
		assertNull(db.getMessageThread(1001));
		assertEquals(0, db.getMessageThreadSize(1001, false));
		assertFalse(db.hasUnreadMessageInThread(1001));
	}
}
