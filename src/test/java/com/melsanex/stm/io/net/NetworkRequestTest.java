package com.melsanex.stm.io.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.melsanex.directory.net.DirectoryResponse;
import com.melsanex.directory.net.DirectoryWebServiceManager;
import com.melsanex.epocfilemanager.EPOCFileManager;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STMessage;
import com.melsanex.stm.data.model.STMessageSegment;
import com.melsanex.stm.data.model.STMessageThread;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.io.net.auth.NetReqLogin;
import com.melsanex.stm.io.net.messages.NetReqGetParameters;
import com.melsanex.stm.io.net.messages.NetReqReply;
import com.melsanex.stm.io.net.messages.NetReqSyncMessages;
import com.melsanex.stm.service.STSecurityManager;
import com.melsanex.stm.user.STUser;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.host.AppHost;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkRequestTest {

	private final Object[] answer = new Object[1];

	/** The user and the folder it loads from are statics that outlive this test's application: forget both, as a new process would. */
	@After
	public void forgetUser() {
		STUser.setCurrentUser(null);
		EPOCFileManager.setContext(null);
	}

	/** Sends the request as the app does; the host runs the service and the main looper until the listener hears back. */
	private Object send(NetworkRequest request) {
		answer[0] = null;
		request.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
			@Override
			public void onSuccess(NetworkRequest r, Object response) {
				answer[0] = response;
			}

			@Override
			public boolean onError(NetworkRequest r, STError error) {
				answer[0] = error;
				return true;
			}
		}).send();
		assertTrue(AppHost.runUntil(() -> answer[0] != null, 30000));
		return answer[0];
	}

	private static STMessage stored(STDataManager db, int id, boolean draft) {
		try {
			return db.getMessage(id, draft);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A request sent while the queue is halted waits until the queue goes on. */
	@Test
	public void haltedQueueHoldsARequestUntilResumed() throws Exception {
		StandInServer.start().reset();
		boolean[] resumed = new boolean[1];
		NetworkRequest.haltQueue();
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			resumed[0] = true;
			NetworkRequest.resumeQueue();
		}, 5000);
		send(new NetReqGetParameters());
		assertTrue(resumed[0]);
	}

	/** Login, delta sync, reply and a directory search travel through WebInvocationService to the server and back into the app. */
	@Test
	public void requestsReachTheServerAndComeBack() throws Exception {
		StandInServer.start().reset();
		// The start asks the server for this device's identity.
		STAppControl.getInstance().getDeviceManager().getDeviceId(AppHost.app());
		assertTrue(AppHost.runUntil(() -> STAppControl.getInstance().getPreferenceManager().getDeviceId() != null, 20000));

		assertTrue(send(new NetReqLogin("doc@app.example", "Passw0rd!")) instanceof NetReqLogin.LoginResponse);
		assertEquals("31", STUser.initSingeltonUserFromLoad().userID());
		// Creating the PIN opens the message store.
		STSecurityManager security = STAppControl.getInstance().getSecurityManager();
		String pin = security.getHashedPin("1234");
		security.initialize(pin);
		security.setNewPin(pin, 365);
		STDataManager db = STAppControl.getInstance().getDatabase();

		assertEquals(0, send(new NetReqSyncMessages()));
		STMessageThread thread = db.getMessageThreads().get(0);
		assertEquals("Patient in room 4", thread.getSubject());
		assertEquals(4, db.getMessageThreadSize(thread.getThreadId(), false));

		// A reply as the conversation screen sends it: stored as a draft, then sent.
		STMessageSegment text = new STMessageSegment();
		text.setIsDraft(true);
		text.setFragmentType("text");
		text.setFragmentText("Seen him, he is stable.");
		ArrayList<STMessageSegment> segments = new ArrayList<>();
		segments.add(text);
		int draft = db.createDraftReply(thread.getThreadId(), -1, segments, 1, -1);
		NetReqReply.ReplyResult sent = (NetReqReply.ReplyResult) send(new NetReqReply(thread.getThreadId(), segments, draft));
		assertEquals(0, sent.getErrorCode());
		// The sync the reply starts brings the server's copy back under the server's id, and the draft goes.
		assertTrue(AppHost.runUntil(() -> stored(db, sent.getMessageId(), false) != null, 20000));
		assertEquals(31, stored(db, sent.getMessageId(), false).getSenderId());
		assertEquals("Seen him, he is stable.", db.getMessageSegmentsForMessage("message_fragment", sent.getMessageId()).get(0).getSegmentText());
		assertEquals(5, db.getMessageThreadSize(thread.getThreadId(), false));
		assertNull(stored(db, draft, true));

		// The directory goes the same way, with the session's user and token.
		STAppControl.getInstance().initializeProviderDirectory();
		DirectoryResponse[] found = new DirectoryResponse[1];
		new DirectoryWebServiceManager((response, error) -> found[0] = (DirectoryResponse) response)
				.searchDirectorySingleField(new JSONObject("{\"query\":\"Lee\",\"pageNum\":1,\"pageSize\":20}"), false);
		assertTrue(AppHost.runUntil(() -> found[0] != null, 20000));
		JSONObject doc = found[0].getResponseObj().getJSONObject("providerResponse").getJSONObject("response").getJSONArray("docs").getJSONObject(0);
		assertEquals("Sam Lee", doc.getString("firstName") + " " + doc.getString("lastName"));
	}
}
