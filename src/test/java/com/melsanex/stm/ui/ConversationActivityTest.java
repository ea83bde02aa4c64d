package com.melsanex.stm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.melsanex.stm.Chats;
import com.melsanex.stm.R;
import com.melsanex.stm.ServerUser;
import com.melsanex.stm.TestSession;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STMessageThread;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.ui.custom.ImageBubbleView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import standin.host.AppHost;

/** Reading a thread: its messages show, the server learns it was read, a photo opens in the viewer. */
@RunWith(RobolectricTestRunner.class)
public class ConversationActivityTest {

	@Test
	public void openedThreadShowsMessagesIsMarkedReadAndOpensItsPhoto() throws Exception {
		Activity main = TestSession.signIn();
		Activity conversation = Chats.open(main, "Patient in room 4");
		assertEquals(Arrays.asList("Can you take a look at the patient in room 4 this afternoon?", "Yes, I will stop by after clinic."),
				Chats.bubbles(conversation));

		// Dana has now read up to the last message, as Sam's device sees it.
		AppHost.run(3000);
		JSONObject thread = new ServerUser("sam.lee@app.example").thread("Patient in room 4");
		JSONArray participants = thread.getJSONArray("participants");
		for (int i = 0; i < participants.length(); i++) {
			if (participants.getJSONObject(i).getInt("userId") == 31) {
				assertEquals(thread.getInt("lastMessageId"), participants.getJSONObject(i).getInt("lastMessageIdRead"));
			}
		}
		assertEquals(0, STAppControl.getInstance().getDatabase().getUnreadMessageCount());

		ListView messages = conversation.findViewById(R.id.msglist_list);
		for (int i = 0; i < messages.getChildCount(); i++) {
			View bubble = messages.getChildAt(i).findViewById(R.id.bubble);
			if (bubble instanceof ImageBubbleView) {
				TestSession.tap(bubble);
			}
		}
		Activity viewer = AppHost.run(8000);
		assertTrue(viewer instanceof PhotoViewerActivity);
		// The full size photo came down from the server: the 64 x 48 picture Sam sent.
		String file = viewer.getIntent().getStringExtra("photofile");
		assertEquals(64, STAppControl.getInstance().getPhotoManager().decodeEncryptedPhoto(file, false).getWidth());
		viewer.finish();
		AppHost.run(2000);
		conversation.finish();
		assertFalse(AppHost.screenText(AppHost.run(5000)).contains("Chats (1)"));
	}

	/** A thread the person has left is no longer told of arriving messages: the database keeps none of its pages. */
	@Test
	public void leftThreadStopsListeningForNewMessages() throws Exception {
		Activity conversation = Chats.open(TestSession.signIn(), "Patient in room 4");
		conversation.finish();
		AppHost.run(3000);
		Field listeners = STDataManager.class.getDeclaredField("newMessageListeners");
		listeners.setAccessible(true);
		assertEquals(Collections.emptyList(), listeners.get(STAppControl.getInstance().getDatabase()));
	}

	/** The person leaves the app while the thread is still loading and comes back: the thread shows. */
	@Test
	public void threadLeftWhileLoadingShowsOnReturn() throws Exception {
		Activity main = TestSession.signIn();
		int threadId = -1;
		for (STMessageThread thread : STAppControl.getInstance().getDatabase().getMessageThreads()) {
			if ("Patient in room 4".equals(thread.getSubject())) {
				threadId = thread.getThreadId();
			}
		}
		// The loads wait until the test lets them run, so the screen is left before they end.
		PausedExecutorService loads = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(loads);
		ActivityController<ConversationActivity> conversation = Robolectric.buildActivity(ConversationActivity.class,
				new Intent(main, ConversationActivity.class).putExtra("xtraMmsgThreadId", threadId)).setup();
		conversation.pause().stop().saveInstanceState(new Bundle());
		loads.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		conversation.restart().resume();
		for (int i = 0; i < 3; i++) {
			loads.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		}
		ViewPager pager = conversation.get().findViewById(R.id.msglist_pager);
		assertTrue(pager.getAdapter().getCount() > 0);
		assertEquals("Patient in room 4", conversation.get().getTitle().toString());
	}
}
