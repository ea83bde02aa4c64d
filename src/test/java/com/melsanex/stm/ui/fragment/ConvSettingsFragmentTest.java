package com.melsanex.stm.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.melsanex.stm.Chats;
import com.melsanex.stm.R;
import com.melsanex.stm.ServerUser;
import com.melsanex.stm.TestSession;
import com.melsanex.stm.ui.ColleaguePickerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.host.AppHost;

/** Conversation settings: add a participant, set the topic, notifications off, leave, delete. */
@RunWith(RobolectricTestRunner.class)
public class ConvSettingsFragmentTest {

	@Test
	public void eachSettingReachesTheServer() throws Exception {
		Activity main = TestSession.signIn();
		// Dana starts a conversation with Sam on her other device, without a topic.
		ServerUser dana = new ServerUser(TestSession.EMAIL);
		dana.call("securemessaging", "createThread", new JSONObject().put("participants", new JSONArray().put(32)).put("subject", "")
				.put("body", new JSONArray().put(new JSONObject().put("type", "text").put("text", "Quick question about a refill"))));
		ListView list = main.findViewById(R.id.msgthread_list);
		// Two rows means the seed conversation plus the one just created, once a sync has brought
		// it in.
		assertTrue(AppHost.runUntil(() -> list.getAdapter().getCount() == 2, 30000));
		// The conversation has no topic yet, so it is opened by the empty title.
		Activity conversation = Chats.open(main, "");
		TestSession.menu(conversation, R.id.msglist_settings_menu);
		AppHost.run(3000);

		EditText topic = conversation.findViewById(R.id.frag_conv_sets_topic);
		topic.requestFocus();
		TestSession.type(topic, "Refill for Mr. Doe");
		// Focus leaves the topic field before the next click; the server lookup by the new topic
		// below only succeeds if the topic was sent.
		topic.clearFocus();
		TestSession.click(conversation, R.id.frag_conv_sets_notification);
		AppHost.run(3000);
		JSONObject thread = dana.thread("Refill for Mr. Doe");
		// The thread is found under its new topic, and the user's own participant entry shows
		// notifications off.
		assertFalse(thread.getJSONObject("participantSelf").getBoolean("notificationOn"));

		TestSession.click(conversation, R.id.frag_conv_sets_add_layout);
		AppHost.run(2000);
		String notice = TestSession.dialogText();
		assertTrue(notice, notice.contains("The people you add join this conversation"));
		// Accepting the notice is what opens the colleague picker.
		Chats.tapInDialog(R.id.dialog_positive);
		Activity picker = AppHost.top();
		assertTrue(picker instanceof ColleaguePickerActivity);
		ListView colleagues = picker.findViewById(R.id.colllist_list);
		// The picker offers two colleagues, and row 0 is the one added.
		assertEquals(2, colleagues.getAdapter().getCount());
		TestSession.pick(colleagues, 0); // Priya Nair
		AppHost.run(5000);
		// Three participants are the user, the first recipient and the colleague just picked.
		assertEquals(3, dana.thread("Refill for Mr. Doe").getJSONArray("participants").length());

		TestSession.click(conversation, R.id.frag_conv_sets_leave_layout);
		AppHost.run(1000);
		Chats.tapInDialog(R.id.dialog_positive);
		// After leaving, the thread is still returned for this user but is marked unsubscribed.
		assertTrue(dana.thread("Refill for Mr. Doe").getJSONObject("participantSelf").getBoolean("unsubscribed"));

		TestSession.click(conversation, R.id.frag_conv_sets_delete_layout);
		AppHost.run(1000);
		Chats.tapInDialog(R.id.dialog_positive);
		AppHost.run(5000);
		// Once deleted, the server no longer returns the thread for this user, and the screen on
		// top no longer shows its topic.
		assertNull(dana.thread("Refill for Mr. Doe"));
		assertFalse(AppHost.screenText(AppHost.top()).contains("Refill"));
	}
}
