/*
 * Tests of the conversation list. They check what sign-in's initial sync shows, a new thread
 * arriving by long poll, and later messages and a deletion arriving by delta syncs that each move
 * the stored last sync date forward. They also test the paged list, switched on through a config
 * flag, when loading fails and when it is scrolled during a refresh. Failures are set up with
 * StandInServer.setFailingAction, and each test waits with AppHost.runUntil until the screen or
 * list shows the expected state.
 */
package com.melsanex.stm.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melsanex.stm.R;
import com.melsanex.stm.ServerUser;
import com.melsanex.stm.TestSession;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.prefs.STPreferences;
import com.melsanex.stm.data.sqllite.STDataManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;

import standin.host.AppHost;
import standin.server.StandInServer;

/** The conversations list: the initial sync fills it, the long poll and delta syncs keep it current. */
@RunWith(RobolectricTestRunner.class)
public class MsgThreadFragmentTest {

	private static Date lastSync() {
		// Parses the last message sync date stored in preferences, which each delta sync advances.
		return STDataManager.stringDateToDate(STAppControl.getInstance().getPreferenceManager().getLastMessageSyncDate());
	}

	@Test
	public void listFillsFromInitialSyncAndNewThreadArrivesByLongPoll() throws Exception {
		Activity main = TestSession.signIn();
		String start = AppHost.screenText(main);
		// After sign-in the list holds only the seed conversation, so the title reads "Chats (1)".
		assertTrue(start, start.contains("Patient in room 4") && start.contains("Chats (1)") && start.contains("New Chat"));
		// The title reads clearly on the toolbar (WCAG's contrast for normal text).
		int toolbar = ((ColorDrawable) main.findViewById(R.id.toolbar).getBackground()).getColor();
		// The title's text color against the toolbar's background color must reach a contrast
		// ratio of at least 4.5.
		assertTrue(ColorUtils.calculateContrast(((TextView) main.findViewById(R.id.toolbar_title)).getCurrentTextColor(), toolbar) >= 4.5);

		// Sam starts a conversation with Dana from his own device.
		new ServerUser("sam.lee@app.example").call("securemessaging", "createThread", new JSONObject()
				.put("participants", new JSONArray().put(31)).put("subject", "Lab results")
				.put("body", new JSONArray().put(new JSONObject().put("type", "text").put("text", "Potassium is 5.9"))));
		// The long poll has to bring the new thread within 30 seconds, which raises the count to
		// two.
		assertTrue(AppHost.runUntil(() -> AppHost.screenText(main).contains("Chats (2)"), 30000));
		String screen = AppHost.screenText(main);
		assertTrue(screen.contains("Potassium is 5.9"));
		// The newer thread is listed above the seed conversation.
		assertTrue(screen.indexOf("Lab results") < screen.indexOf("Patient in room 4"));
	}

	@Test
	public void laterChangesArriveByDeltaSyncsUntilTheThreadIsDeleted() throws Exception {
		Activity main = TestSession.signIn();
		Date initial = lastSync();
		ServerUser dana = new ServerUser(TestSession.EMAIL);
		JSONObject thread = dana.thread("Patient in room 4");
		STDataManager db = STAppControl.getInstance().getDatabase();
		// The seed thread holds 4 messages in the local database after the initial sync.
		assertEquals(4, db.getMessageThreadSize(thread.getInt("id"), false));

		new ServerUser("sam.lee@app.example").say("Patient in room 4", "Room 4 is ready now");
		assertTrue(AppHost.runUntil(() -> AppHost.screenText(main).contains("Room 4 is ready now"), 30000));
		Date delta = lastSync();
		// Receiving Sam's message was a delta sync, so the stored date moved past the initial one,
		// and the thread grew to 5 messages.
		assertTrue(delta.after(initial));
		assertEquals(5, db.getMessageThreadSize(thread.getInt("id"), false));

		// Dana deletes the conversation on her other device.
		dana.call("securemessaging", "deleteAndUnsubscribeThreads", new JSONObject().put("threads", new JSONArray()
				.put(new JSONObject().put("threadId", thread.getInt("id")).put("lastMessageId", thread.getInt("lastMessageId")))));
		assertTrue(AppHost.runUntil(() -> !AppHost.screenText(main).contains("Patient in room 4"), 30000));
		// The delta sync removed the thread from the local database as well as from the screen.
		assertNull(db.getMessageThread(thread.getInt("id")));
		assertTrue(lastSync().after(delta));
	}

	@Test
	public void pagedListThatFailsToLoadOffersATryAgain() throws Exception {
		Activity main = TestSession.signIn();
		// The paged list comes with a server toggle that the seed leaves off.
		new STPreferences().getConfig().edit().putBoolean("ENABLE_ATEXT_ANDROID_PAGINATION", true).commit();
		// The server fails every getThreadList call until this is cleared.
		StandInServer.start().setFailingAction("getThreadList");
		// Switching to colleagues and back to chats makes the chats list load again with the
		// pagination flag now on.
		TestSession.drawer(main, R.id.drawer_colleagues);
		TestSession.drawer(main, R.id.drawer_chats);
		assertTrue(AppHost.runUntil(() -> TestSession.dialogText().contains("Could not connect to the server"), 20000));
		// The progress bar is hidden once the error dialog shows.
		assertFalse(main.findViewById(R.id.progress_bar).isShown());

		// The failure is cleared before Try Again is tapped, so the retry succeeds and the list
		// fills.
		StandInServer.start().setFailingAction(null);
		TestSession.tap(TestSession.dialog().findViewById(R.id.dialog_positive));
		assertTrue(AppHost.runUntil(() -> AppHost.screenText(main).contains("Patient in room 4"), 20000));
		assertFalse(main.findViewById(R.id.progress_bar).isShown());
	}

	@Test
	public void pagedListScrolledWhileItRefreshesComesBackWhole() throws Exception {
		Activity main = TestSession.signIn();
		ServerUser sam = new ServerUser("sam.lee@app.example");
		// Twelve new threads plus the seed conversation make the 13 rows expected after the
		// refresh.
		for (int i = 1; i <= 12; i++) {
			sam.call("securemessaging", "createThread", new JSONObject().put("participants", new JSONArray().put(31)).put("subject", "Topic " + i)
					.put("body", new JSONArray().put(new JSONObject().put("type", "text").put("text", "Note " + i))));
		}
		new STPreferences().getConfig().edit().putBoolean("ENABLE_ATEXT_ANDROID_PAGINATION", true).commit();
		TestSession.drawer(main, R.id.drawer_colleagues);
		TestSession.drawer(main, R.id.drawer_chats);
		assertTrue(AppHost.runUntil(() -> AppHost.screenText(main).contains("Topic 12"), 20000));
		// Three more seconds let the remaining pages finish loading before the refresh.
		AppHost.run(3000);

		// A refresh empties the list until the reply comes; a push up in that time scrolls it.
		ListView list = main.findViewById(R.id.msgthread_list);
		SwipeRefreshLayout pull = main.findViewById(R.id.pullToRefresh);
		refresh(pull);
		// At this point the shared thread list is empty, waiting for the refresh's reply.
		assertEquals(0, STAppControl.getChatThreadListManagerInstance().getSortedChatThreadListArray().size());
		TestSession.drag(list, 100, 400, 0, -300);
		// The list must come back with all 13 threads and the spinner must stop, despite the
		// scroll made while it was empty.
		assertTrue(AppHost.runUntil(() -> list.getCount() == 13 && !pull.isRefreshing(), 20000));

		// A refresh that fails stops the spinner and offers a Try Again.
		StandInServer.start().setFailingAction("getThreadList");
		refresh(pull);
		assertTrue(AppHost.runUntil(() -> TestSession.dialogText().contains("Could not connect to the server"), 20000));
		assertFalse(pull.isRefreshing());
	}

	/** A pull down from the top: the refresh starts once the spinner settles, which the display's next frames end (the host draws none). */
	private static void refresh(SwipeRefreshLayout pull) {
		// Drags 300 px down from y = 400 to pull the list, which sets the layout refreshing.
		TestSession.drag(pull, 100, 400, 0, 300);
		assertTrue(pull.isRefreshing());
		for (int i = 0; i < pull.getChildCount(); i++) {
			if (pull.getChildAt(i).getAnimation() != null) {
				// Each child that still has an animation gets its protected onAnimationEnd called
				// by reflection, since no frame will end it.
				ReflectionHelpers.callInstanceMethod(pull.getChildAt(i), "onAnimationEnd");
			}
		}
	}
}
