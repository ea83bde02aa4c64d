/*
 * Drives the forced-update dialog under Robolectric, with AppHost as the device and StandInServer
 * as the backend: one test narrows the allowed versions before a fresh start, the other calls
 * KillSwitchHandler directly.
 */
package com.melsanex.stm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.melsanex.stm.R;
import com.melsanex.stm.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.host.AppHost;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class KillSwitchHandlerTest {

	/** A user under the upgrade rollout starts the app after the server dropped its version: the forced update blocks the way. */
	@Test
	public void excludedVersionForcesUpdate() throws Exception {
		TestSession.signIn("priya.nair@app.example").onBackPressed();
		AppHost.run(3000);
		// Ten virtual seconds let the first session's delayed main-looper tasks run before the
		// server changes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		StandInServer.start().setAllowedVersions("4.9.0");

		Activity startup = AppHost.start();
		Dialog update = TestSession.dialog();
		assertTrue(TestSession.dialogText().contains("Update Required"));
		update.onBackPressed();
		// Back must leave the forced update on screen.
		assertTrue(update.isShowing());
		TestSession.tap(update.findViewById(R.id.fullscreen_negative_btn));
		// The same top activity and a single EXTERNAL intent show that the tap sent the upgrade
		// intent outside the app rather than opening an app screen.
		assertEquals(startup, AppHost.run(5000));
		assertEquals(1, AppHost.EXTERNAL.size());
		assertTrue(AppHost.EXTERNAL.get(0).getDataString().endsWith("/upgrade"));
	}

	/** The forced update says why under its title. */
	@Test
	public void forcedUpdateShowsItsMessage() throws Exception {
		StandInServer.start().reset();
		// Code 3 is the case this test expects to raise the forced update; the following second of
		// host time lets the dialog show.
		new KillSwitchHandler(AppHost.start()).handleKillSwitch(3);
		AppHost.run(1000);
		assertTrue(TestSession.dialogText().contains("Update Required\nThe current app version you are using is obsolete."));
	}
}
