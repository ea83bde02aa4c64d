/*
 * Covers the settings screens. The React Account screen is driven through its native module. The
 * help screen mails the log from app storage. The native list changes a colleague setting. Debug
 * settings switch the environment, a mock location feeds the directory search, and the
 * notification switch decides whether a push is shown. Intents started for other apps are read
 * back from AppHost.EXTERNAL by index in the order they were started. Server-side effects are read
 * from the StandInServer's user record.
 */
package com.melsanex.stm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.widget.EditText;

import com.facebook.react.ReactApplication;
import com.melsanex.stm.R;
import com.melsanex.stm.ServerUser;
import com.melsanex.stm.TestSession;
import com.melsanex.stm.bus.STBusShowMsgThreadFragment;
import com.melsanex.stm.reactmodule.account.MyAccountNativeBridgeModule;
import com.melsanex.stm.ui.custom.STListLayout;
import com.melsanex.stm.util.STMUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.host.AppHost;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** The Settings screen is the React "Account" screen; this plays its JS side. */
	@Test
	public void accountScreenShowsProfileOpensTermsAndPrivacyAndExportsTheLog() throws Exception {
		Activity main = TestSession.signIn();
		TestSession.drawer(main, R.id.drawer_settings);
		AppHost.run(3000);
		// The module is taken from the current React context, where the JS side would reach it.
		MyAccountNativeBridgeModule account = ((ReactApplication) main.getApplication()).getReactNativeHost().getReactInstanceManager()
				.getCurrentReactContext().getNativeModule(MyAccountNativeBridgeModule.class);

		account.openUserProfile();
		Activity profile = AppHost.run(8000);
		// The screen text is passed as the failure message, so a failing run shows what the
		// profile displayed.
		assertTrue(AppHost.screenText(profile), AppHost.screenText(profile).contains("Dana Reyes\nBasic Info"));
		profile.finish();
		AppHost.run(3000);

		// Each of the four calls starts one external intent, and they land in EXTERNAL in call
		// order: terms, privacy, feedback mail, notification channel settings.
		account.openTermsScreen();
		account.openPrivacyPolicyScreen();
		account.openSendFeedbackScreen();
		account.openNotificationScreen();
		AppHost.run(3000);
		assertEquals(Uri.parse(main.getString(R.string.prod_epoc_toc)), AppHost.EXTERNAL.get(0).getData());
		assertEquals(Uri.parse(main.getString(R.string.prod_epoc_privacy)), AppHost.EXTERNAL.get(1).getData());
		Intent mail = AppHost.EXTERNAL.get(2);
		assertEquals(main.getString(R.string.support_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The log goes out as a content URI under files/temp, and the file must actually exist at
		// that path in the app's files directory.
		assertEquals("content://com.melsanex.stm.provider/files/temp/logcat.txt", mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		assertTrue(new File(main.getFilesDir(), "temp/logcat.txt").exists());
		// The notification settings intent names the channel by the package name.
		assertEquals(main.getPackageName(), AppHost.EXTERNAL.get(3).getStringExtra(Settings.EXTRA_CHANNEL_ID));
	}

	/** No drawer tile opens Help: the test sends the event a drawer tile sends. */
	@Test
	public void helpScreenMailsTheLogKeptInTheAppsOwnFiles() throws Exception {
		Activity main = TestSession.signIn();
		((STBaseFragmentActivity) main).getFragmentBus().send(new STBusShowMsgThreadFragment(MsgThreadActivity.SCREEN_HELP));
		AppHost.run(3000);
		TestSession.click(main, R.id.help_email_support);
		AppHost.run(3000);
		assertEquals(main.getString(R.string.support_email), AppHost.EXTERNAL.get(0).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// Here the log is written to the app's files directory and not to external storage. Its
		// URI has no temp segment, unlike the Account screen's.
		assertTrue(new File(main.getFilesDir(), "logcat.txt").exists());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "STM/logcat.txt").exists());
		Uri log = AppHost.EXTERNAL.get(0).getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://com.melsanex.stm.provider/logcat.txt", log.toString());
		// Opening and closing a stream shows the content resolver can open the attached URI.
		main.getContentResolver().openInputStream(log).close();
	}

	/** Sam's login reply turns the React Account screen off, so Settings is the native list. */
	@Test
	public void nativeSettingsSendTheColleagueNotificationChangeAndShowTheProfile() throws Exception {
		Activity main = TestSession.signIn("sam.lee@app.example");
		TestSession.drawer(main, R.id.drawer_settings);
		AppHost.run(5000);
		// Tapping the colleague notification checkbox leaves ceColleagueNotification false on the
		// server.
		TestSession.click(main, R.id.sets_coll_notification_checkbox);
		AppHost.run(3000);
		assertFalse(StandInServer.start().user("sam.lee@app.example").getBoolean("ceColleagueNotification"));
		TestSession.click(main, R.id.my_profile_cell);
		Activity profile = AppHost.run(8000);
		assertTrue(AppHost.screenText(profile), AppHost.screenText(profile).contains("Sam Lee\nBasic Info"));
	}

	/** From the log-in screen's Debug Settings (shown because server_selection is true). */
	@Test
	public void debugSettingsSwitchTheEnvironmentAndTheUrlsFollow() throws Exception {
		StandInServer.start().reset();
		TestSession.click(AppHost.start(), R.id.login);
		// Goes from the intro to the log-in screen, where the Debug Settings button appears.
		TestSession.click(AppHost.run(5000), R.id.use_atext_or_epoc_btn);
		Activity login = AppHost.run(5000);
		// Before any change, URL index 4 resolves to the production proxy string.
		assertEquals(login.getString(R.string.prod_proxy_service_url), STMUtil.getUrl(4));
		TestSession.click(login, R.id.debug_settings_button);
		Activity debug = AppHost.run(5000);
		// Taps the second row of the environment list. Once debug settings are left, indexes 4 and
		// 6 resolve to the staging strings.
		TestSession.tap(((STListLayout) debug.findViewById(R.id.debug_sets_envlist)).getChildAt(1));
		debug.finish();
		AppHost.run(3000);
		assertEquals(login.getString(R.string.stg_proxy_service_url), STMUtil.getUrl(4));
		assertEquals(login.getString(R.string.stg_epoc_toc), STMUtil.getUrl(6));
	}

	/**
	 * The mock location screen feeds the directory's searches. Only GlobalSettingsFragment opens it (when
	 * Settings is not the React screen), so the test starts it as that list does.
	 */
	@Test
	public void mockLocationIsUsedByTheDirectorySearch() throws Exception {
		Activity main = TestSession.signIn();
		// The mock location screen is started for a result, the way the settings list opens it.
		main.startActivityForResult(new Intent(main, SettingsMockLocationActivity.class), 77);
		Activity mock = AppHost.run(3000);
		// Longitude is entered before latitude, and the button saves the point.
		TestSession.type(mock, R.id.mock_longitude, "-71.06");
		TestSession.type(mock, R.id.mock_latitude, "42.36");
		TestSession.click(mock, R.id.mock_location_btn);
		AppHost.run(3000);

		TestSession.drawer(main, R.id.drawer_provider_directory);
		Activity search = AppHost.run(8000);
		EditText query = (EditText) search.findViewById(com.melsanex.directory.R.id.searchText);
		TestSession.type(query, "Cardiology");
		// Fires the keyboard's search action directly, as pressing search on the keyboard would.
		query.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		// Sam Lee practises in Cambridge, 1.25 miles from the mocked point.
		String results = AppHost.screenText(AppHost.run(8000));
		assertTrue(results, results.contains("Sam Lee\nCardiology\nSTM\n1.25mi"));
	}

	/**
	 * The notification settings screen decides whether a push is shown. The app opens it only below API
	 * 26 (above, the system's settings of its channel), so the test starts it as the settings screen would.
	 */
	@Test
	public void notificationSettingDecidesWhetherAPushIsShown() throws Exception {
		Activity main = TestSession.signIn();
		main.startActivity(new Intent(main, SettingsNotificationsActivity.class));
		Activity settings = AppHost.run(3000);
		NotificationManager notifications = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The first tap turns receiving off, so the next push posts nothing. The second tap turns
		// it back on, and one notification appears.
		TestSession.click(settings, R.id.setting_receive_notifications_cell);
		pushMessageFromSam("Are you on call?");
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
		TestSession.click(settings, R.id.setting_receive_notifications_cell);
		pushMessageFromSam("Please call back");
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
	}

	private static void pushMessageFromSam(String text) throws Exception {
		// A colleague adds a text message to thread 1000 on the server, which records a push for
		// it.
		new ServerUser("sam.lee@app.example").call("securemessaging", "addMessageToThread", new JSONObject().put("threadId", "1000")
				.put("body", new JSONArray().put(new JSONObject().put("type", "text").put("text", text))));
		List<JSONObject> pushes = StandInServer.start().pushes();
		// The newest recorded push is the one this message produced.
		JSONObject push = pushes.get(pushes.size() - 1);
		Map<String, String> data = new HashMap<>();
		// Push data is handed over as string values, so each JSON value is converted with
		// toString.
		for (String key : push.keySet()) {
			data.put(key, push.get(key).toString());
		}
		// The app receives the data as an incoming push, and 5000 ms of running lets it decide
		// whether to post a notification.
		AppHost.push(data);
		AppHost.run(5000);
	}
}
