/*
 * Signs a user in, logs out through the settings screen's toolbar menu and its confirmation
 * dialog, and checks both sides afterwards. The server's push-token list for the account and the
 * app's "messages" database are checked before and after the log-out. The current user and the
 * stored authorization are checked only after it. AppHost.run advances the app for the given
 * milliseconds and hands back the activity in front, which is how the final screen is found.
 */
package com.melsanex.stm.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.melsanex.stm.R;
import com.melsanex.stm.TestSession;
import com.melsanex.stm.ui.IntroActivity;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.user.STUserAuthorization;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.host.AppHost;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class STAppControlTest {

	/** Log out from the settings: the push token is unregistered, local data wiped, and the app starts over at the intro. */
	@Test
	public void logOutUnregistersWipesAndRestarts() throws Exception {
		Activity main = TestSession.signIn();
		StandInServer server = StandInServer.start();
		// Asserting exactly one registered token first is what lets the later count of 0 show that
		// log-out removed it.
		assertEquals(1, server.user(TestSession.EMAIL).getJSONArray("pushTokens").length());
		assertTrue(Arrays.asList(AppHost.app().databaseList()).contains("messages"));
		TestSession.drawer(main, R.id.drawer_settings);
		// Lets the settings screen load so its toolbar menu holds the log-out item looked up next.
		AppHost.run(3000);
		View logOut = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.profile_logout).getActionView();
		assertEquals("Log Out", ((TextView) logOut).getText().toString());
		TestSession.menu(main, R.id.profile_logout);
		AppHost.run(1000);
		// Log-out waits for confirmation; only the positive button in the shown dialog goes on.
		TestSession.tap(TestSession.dialog().findViewById(R.id.dialog_positive));

		// Up to 20 seconds for the unregister call, the wipe and the restart before the front
		// activity is read.
		assertEquals(IntroActivity.class, AppHost.run(20000).getClass());
		assertEquals(0, server.user(TestSession.EMAIL).getJSONArray("pushTokens").length());
		assertNull(STUser.getCurrentUser());
		assertNull(STUserAuthorization.loadUserAuthorization());
		assertFalse(Arrays.asList(AppHost.app().databaseList()).contains("messages"));
	}
}
