package com.melsanex.stm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melsanex.stm.R;
import com.melsanex.stm.TestSession;
import com.melsanex.stm.application.STAppControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import standin.host.AppHost;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

	@Test
	public void newUserStartReachesIntro() throws Exception {
		StandInServer.start().reset();
		// The server is reset before the start, so the user is unknown and the app shows the intro
		// screen.
		assertEquals(IntroActivity.class, AppHost.start().getClass());
	}

	/** The build_type "prod" turns the app's own logcat output off. */
	@Test
	public void productionBuildWritesNoLogcat() throws Exception {
		StandInServer.start().reset();
		AppHost.start();
		// Any line logged under this tag by the start-up just above would make the list non-empty.
		assertTrue(ShadowLog.getLogsForTag("Melsanex").isEmpty());
	}

	/** A signed-in user who left the app: new terms first, then the PIN (a wrong one refused), then the main screen. */
	@Test
	public void signedInUserStartAsksNewTermsThenPin() throws Exception {
		// The back press leaves the app, and after three seconds no screen is on top, so the next
		// start is a return rather than a resume.
		TestSession.signIn().onBackPressed();
		AppHost.run(3000);
		assertNull(AppHost.top());
		// Ten seconds of queued and delayed main-thread work run out before the app is started
		// again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

		Activity startup = AppHost.start();
		assertTrue(TestSession.dialogText().contains("Update to our Terms"));
		// Accepting the terms dialog lets start-up go on to the PIN screen.
		TestSession.tap(TestSession.dialog().findViewById(R.id.dialog_positive));
		Activity pin = AppHost.run(10000);
		assertEquals(PinActivity.class, pin.getClass());

		TestSession.typePin(pin, "9999");
		// The wrong PIN is refused and counted, so the stored attempt count is one and the PIN
		// screen stays on top.
		assertEquals(1, STAppControl.getInstance().getPreferenceManager().getPinAttempts());
		assertEquals(PinActivity.class, AppHost.run(3000).getClass());
		// TestSession.PIN is the PIN the sign-in set, so this entry opens the conversations.
		TestSession.typePin(AppHost.top(), TestSession.PIN);
		assertEquals(MsgThreadActivity.class, AppHost.run(10000).getClass());
	}

	/** The new terms open once at the start, not again when the start screen resumes. */
	@Test
	public void newTermsOpenOnce() throws Exception {
		TestSession.signIn().onBackPressed();
		AppHost.run(3000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

		FragmentActivity startup = (FragmentActivity) AppHost.start();
		// Counts the fragments tagged "PolicyUpdate" once the start screen has resumed; a second
		// copy added on resume would make the count two.
		int shown = 0;
		for (Fragment fragment : startup.getSupportFragmentManager().getFragments()) {
			shown += "PolicyUpdate".equals(fragment.getTag()) ? 1 : 0;
		}
		assertEquals(1, shown);
	}
}
