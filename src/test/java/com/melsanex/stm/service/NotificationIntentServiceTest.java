package com.melsanex.stm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.google.firebase.messaging.FirebaseMessaging;
import com.melsanex.stm.Chats;
import com.melsanex.stm.R;
import com.melsanex.stm.ServerUser;
import com.melsanex.stm.TestSession;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.ui.ConversationActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.host.AppHost;
import standin.server.StandInServer;

/** Push: the token reaches the server, a message push posts a notification that opens its thread, voice reply, badge. */
@RunWith(RobolectricTestRunner.class)
public class NotificationIntentServiceTest {

	@Test
	public void pushedMessageNotifiesAnswersByVoiceAndOpensItsThread() throws Exception {
		Activity main = TestSession.signIn();
		ServerUser sam = new ServerUser("sam.lee@app.example");
		sam.say("Patient in room 4", "Are you coming?");
		// The server pushed the message to the token the app registered.
		List<JSONObject> pushes = StandInServer.start().pushes();
		JSONObject push = pushes.get(pushes.size() - 1);
		assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), push.getString("deviceToken"));
		assertEquals(31, push.getInt("userId"));

		main.finish();
		AppHost.run(2000);
		deliverNewestPush();
		NotificationManager manager = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Sam Lee: Are you coming?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The badge: the unread thread and Omar's connection request.
		Cursor badge = AppHost.app().getContentResolver().query(Uri.parse("content://com.melsanex.stm.provider/BADGE_COUNT"), null, null, null, null);
		badge.moveToFirst();
		assertEquals(2, badge.getInt(0));

		// A reply spoken on a wearable is sent to the thread.
		NotificationCompat.Action voice = new NotificationCompat.WearableExtender(notification).getActions().get(0);
		Bundle spoken = new Bundle();
		spoken.putCharSequence(voice.getRemoteInputs()[0].getResultKey(), "On my way");
		Intent reply = new Intent();
		RemoteInput.addResultsToIntent(voice.getRemoteInputs(), reply, spoken);
		voice.getActionIntent().send(AppHost.app(), 0, reply);
		AppHost.run(5000);
		JSONObject newest = sam.thread("Patient in room 4").getJSONArray("messages").getJSONObject(0);
		assertEquals("On my way", newest.getJSONArray("body").getJSONObject(0).getString("text"));

		// Tapping the notification opens the thread, past the new terms the start shows once.
		notification.contentIntent.send();
		AppHost.run(8000);
		Dialog terms = ShadowDialog.getLatestDialog();
		if (terms != null && terms.isShowing()) {
			Chats.tapInDialog(R.id.dialog_positive);
		}
		Activity screen = AppHost.run(8000);
		assertTrue(screen instanceof ConversationActivity);
		assertTrue(AppHost.screenText(screen).contains("Patient in room 4"));
	}

	/** A message while the user is busy makes no sound, though the sounding channel already exists. */
	@Test
	public void pushWhileBusyIsSilent() throws Exception {
		Activity main = TestSession.signIn();
		// The user chose a sound for alerts.
		STAppControl.getInstance().getPreferenceManager().setAlertSoundUri(Settings.System.DEFAULT_NOTIFICATION_URI);
		ServerUser sam = new ServerUser("sam.lee@app.example");
		NotificationManager manager = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		sam.say("Patient in room 4", "Are you coming?");
		deliverNewestPush();
		Notification sounding = shadowOf(manager).getAllNotifications().get(0);
		assertNotNull(manager.getNotificationChannel(sounding.getChannelId()).getSound());

		// The user is busy for an hour; the drawer fetches that status when it opens.
		new ServerUser(TestSession.EMAIL).call("colleague", "setBusyUntil", new JSONObject().put("busyForMinutes", "60"));
		TestSession.drawer(main, R.id.drawer_availability);
		AppHost.run(5000);
		sam.say("Patient in room 4", "Never mind");
		deliverNewestPush();
		Notification busy = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Sam Lee: Never mind", busy.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNull(manager.getNotificationChannel(busy.getChannelId()).getSound());
	}

	private static void deliverNewestPush() throws Exception {
		List<JSONObject> pushes = StandInServer.start().pushes();
		JSONObject push = pushes.get(pushes.size() - 1);
		Map<String, String> data = new HashMap<>();
		for (String key : new String[] {"alert", "epocPayload"}) {
			data.put(key, push.getString(key));
		}
		AppHost.push(data);
		AppHost.run(5000);
	}
}
