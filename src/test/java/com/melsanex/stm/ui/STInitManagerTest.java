/*
 * Follows the init-state routing for a user the server holds with unconfirmed information. That
 * user accepts the terms at log in, fills in the confirm account screen, and verifies the e-mail
 * with a wrong code and then the right one. The user then creates a PIN and completes provider
 * verification through an address search and an identity quiz. Further tests send a user without
 * an NPI to a notice when inviting, and check that the verified notice survives its activity being
 * stopped. The helpers find views by walking the view tree rather than by fixed ids.
 */
package com.melsanex.stm.ui;

import static com.melsanex.stm.TestSession.click;
import static com.melsanex.stm.TestSession.dialogText;
import static com.melsanex.stm.TestSession.type;
import static com.melsanex.stm.TestSession.typePin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melsanex.stm.R;
import com.melsanex.stm.TestSession;
import com.melsanex.stm.ui.custom.STFormEditField;
import com.melsanex.stm.ui.fragment.LnQuestionsFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import standin.host.AppHost;
import standin.server.StandInServer;

/** Onboarding as the init state routes it: confirm account, verify e-mail, provider verification. */
@RunWith(RobolectricTestRunner.class)
public class STInitManagerTest {

	/**
	 * Depth-first search for the first ListView under v. The search does not descend into a
	 * ListView, and a leaf that is not a ListView yields null. Called on the decor view, it finds
	 * the records list without an id.
	 */
	private static ListView list(View v) {
		for (int i = 0; v instanceof ViewGroup && !(v instanceof ListView) && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView found = list(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return v instanceof ListView ? (ListView) v : null;
	}

	/** Taps the quiz answer with this text. */
	private static void answer(Activity screen, String text) {
		// Taps every row whose item_name text matches exactly, and tapping nothing if no row
		// matches. The 5000 ms run afterwards lets the next question or the result appear.
		ViewGroup answers = screen.findViewById(R.id.ln_questions);
		for (int i = 0; i < answers.getChildCount(); i++) {
			if (((TextView) answers.getChildAt(i).findViewById(R.id.item_name)).getText().toString().equals(text)) {
				TestSession.tap(answers.getChildAt(i));
			}
		}
		AppHost.run(5000);
	}

	@Test
	public void newUserConfirmsAccountVerifiesEmailThenVerifiesAsProvider() throws Exception {
		StandInServer server = StandInServer.start();
		server.reset();
		Activity screen = TestSession.logIn(AppHost.start(), "new@app.example", TestSession.PASSWORD);
		// The new user has not accepted the terms, so the sheet is accepted before routing goes
		// on.
		RegisterActivityTest.acceptTerms(screen);

		screen = AppHost.run(10000);
		assertEquals(ConfirmAccountActivity.class, screen.getClass());
		// The confirm screen comes prefilled with the first name from the server's record.
		assertEquals("Alex", ((STFormEditField) screen.findViewById(R.id.confinfo_firstname)).getText());
		click(screen, R.id.conf_info_specialty);
		// Specialty row 1 is stored as primarySpecialtyId 2, as checked below.
		RegisterActivityTest.pick(AppHost.run(3000), 1);
		click(AppHost.run(3000), R.id.continue_btn);

		screen = AppHost.run(10000);
		assertEquals(VerifyEmailActivity.class, screen.getClass());
		Activity verify = screen;
		// Same trick as for the PIN: type 1111 if the mailed code is 0000, otherwise 0000, so the
		// code always differs.
		typePin(verify, server.lastCode("new@app.example").equals("0000") ? "1111" : "0000");
		assertTrue(AppHost.runUntil(() -> AppHost.screenText(verify).contains("That code doesn't match."), 5000));
		assertFalse(server.user("new@app.example").getBoolean("emailVerified"));
		// A condition that never holds simply runs the app for 2500 ms before the right code is
		// entered.
		AppHost.runUntil(() -> false, 2500);
		screen = RegisterActivityTest.verifyEmailAndCreatePin(verify, "new@app.example");
		JSONObject user = server.user("new@app.example");
		assertTrue(user.getBoolean("informationConfirmed"));
		assertEquals(2, user.getInt("primarySpecialtyId"));
		assertTrue(user.getBoolean("emailVerified"));
		assertEquals(MsgThreadActivity.class, screen.getClass());

		// A new group without colleagues offers the invite, which needs provider verification.
		TestSession.drawer(screen, R.id.drawer_groups);
		AppHost.run(5000);
		TestSession.menu(screen, R.id.new_group);
		click(AppHost.run(10000), R.id.invite_button);
		screen = AppHost.run(10000);
		assertEquals(NpiActivity.class, screen.getClass());
		// Address, zip and date of birth feed the provider search, which must find exactly one
		// record.
		type(screen, R.id.ln_address, "88 Mission Street");
		type(screen, R.id.ln_zip, "94105");
		type(screen, R.id.ln_dob, "06/21/1985");
		click(screen, R.id.positive_button);
		AppHost.run(10000);
		assertTrue(AppHost.screenText(screen).contains("1 record found"));
		// The records list is found by walking the window's view tree.
		ListView records = list(screen.getWindow().getDecorView());
		TestSession.pick(records, 1);
		click(screen, R.id.positive_button);
		AppHost.run(10000);
		// Three quiz answers follow, each matching a row's text exactly. After the last one, the
		// verified notice is showing.
		answer(screen, "88 Mission Street");
		answer(screen, "San Francisco");
		answer(screen, "Bay Family Clinic");
		assertTrue(dialogText().contains("You are verified!"));
		// Runs the app for 2500 ms while the verified notice is up, before the return to the
		// message thread is checked.
		AppHost.runUntil(() -> false, 2500);

		assertEquals(MsgThreadActivity.class, AppHost.run(10000).getClass());
		user = server.user("new@app.example");
		assertEquals("1457392810", user.getString("npi"));
		assertTrue(user.getBoolean("verified"));
	}

	@Test
	public void userWithoutNpiAskingToInviteIsToldToCheckBackSoon() throws Exception {
		StandInServer.start().reset();
		// A registered nurse (no specialty, no NPI) starts a chat and taps the manual invite row.
		Activity screen = RegisterActivityTest.registerToEmailVerification("ann.lee@clinic.org", 2, -1);
		screen = RegisterActivityTest.verifyEmailAndCreatePin(screen, "ann.lee@clinic.org");
		TestSession.menu(screen, R.id.msgthread_start_conv);
		screen = AppHost.run(10000);
		((TextView) TestSession.reachable(screen.findViewById(R.id.newmsg_to1))).append("Zed"); // typed at the cursor
		AppHost.run(5000);
		ListView suggestions = screen.findViewById(R.id.suggestions);
		// The manual invite row is the last suggestion, at adapter count minus one.
		TestSession.pick(suggestions, suggestions.getAdapter().getCount() - 1);

		Activity notice = AppHost.run(5000);
		assertEquals(CheckBackSoonActivity.class, notice.getClass());
		click(notice, R.id.ok_button);
		// OK closes the notice and returns to the new-message screen it was opened from.
		assertEquals(screen, AppHost.run(5000));
	}

	/** The notice after the identity quiz waits while the app is in the background, then ends once it is back. */
	@Test
	public void verifiedNoticeOutlastsTheAppGoingToTheBackground() throws Exception {
		TestSession.signIn();
		// Builds NpiActivity directly and shows the verified notice under the tag the final
		// assertion looks up.
		ActivityController<NpiActivity> npi = Robolectric.buildActivity(NpiActivity.class).setup();
		new LnQuestionsFragment.LnDialogFragment().show(npi.get().getFragmentManager(), "VerificationCompleteAlert");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Sends the activity to the background, saving its state, then lets 3 s pass while it is
		// stopped.
		npi.pause().stop().saveInstanceState(new Bundle());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		npi.restart().resume();
		// After restart and resume the notice is still there, so the time spent stopped did not
		// end it.
		assertTrue(dialogText().contains("You are verified!"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Three seconds after resuming, the notice fragment is gone.
		assertNull(npi.get().getFragmentManager().findFragmentByTag("VerificationCompleteAlert"));
	}
}
