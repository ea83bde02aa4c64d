/*
 * Walks password recovery end to end against StandInServer. forgot goes from the intro screen
 * through log in to a reset request for one address, and the two tests follow the two answers the
 * server gives. For an account with security questions, the answers are checked and a code sent by
 * e-mail opens a new password. For one without, a temporary password leads on to terms, a new
 * password, e-mail confirmation and the choice of questions. Each test resets the server first so
 * that attempt counts and codes start fresh, and it checks the stored password and answers as well
 * as the screens.
 */
package com.melsanex.stm.ui;

import static com.melsanex.stm.TestSession.click;
import static com.melsanex.stm.TestSession.dialogText;
import static com.melsanex.stm.TestSession.type;
import static com.melsanex.stm.TestSession.typePin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.melsanex.stm.R;
import com.melsanex.stm.TestSession;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.host.AppHost;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CreatePasswordActivityTest {

	/**
	 * Answers 1 and 3 are fixed and only the second varies; the tests pass "smith" for a wrong set
	 * and "Baker" for the right one.
	 */
	private static void answers(Activity screen, String second) {
		type(screen, R.id.security_answer_1, "rex");
		type(screen, R.id.security_answer_2, second);
		type(screen, R.id.security_answer_3, "springfield");
		click(screen, R.id.continue_btn);
		AppHost.run(8000);
	}

	/** From the intro's log in to "forgot password", asking a reset for this e-mail address. */
	private static Activity forgot(String email) {
		// Each click is followed by AppHost.run, whose top activity is the next screen to act on.
		click(AppHost.start(), R.id.login);
		click(AppHost.run(5000), R.id.use_atext_or_epoc_btn);
		Activity screen = AppHost.run(5000);
		click(screen, R.id.forgot_password_text);
		type(AppHost.run(5000), R.id.email_reset_edittext, email);
		// Returns the log-in screen; the caller waits for the server's answer, which decides the
		// next screen.
		click(screen, R.id.reset_btn);
		return screen;
	}

	@Test
	public void forgotPasswordByQuestionsAndCodeSetsNewPasswordForLogin() throws Exception {
		StandInServer server = StandInServer.start();
		// Resetting clears earlier attempts and codes, so the counts checked below start from the
		// server's fresh state.
		server.reset();
		Activity screen = forgot("doc@app.example");

		screen = AppHost.run(8000);
		assertEquals(CreatePasswordActivity.class, screen.getClass());
		assertTrue(AppHost.screenText(screen).contains("1. What was the name of your first pet?"));
		// A wrong second answer must bring up the incorrect-answers dialog.
		answers(screen, "smith");
		assertTrue(dialogText().contains(screen.getString(R.string.security_answer_incorrect_answers_title)));
		// The server keeps its count of tries in resetAttempts, and it must read 2 here.
		assertEquals(2, server.user("doc@app.example").getInt("resetAttempts"));

		answers(screen, "Baker");
		// The code is announced with the local part masked to its first letter.
		assertTrue(AppHost.screenText(screen).contains("A security code was sent to d***@app.example."));
		// lastCode reads the code the server sent, so no mail has to be parsed.
		typePin(screen, server.lastCode("doc@app.example"));
		click(screen, R.id.continue_btn);
		AppHost.run(8000);
		type(screen, R.id.new_password_edittext, "Fresh2pass");
		type(screen, R.id.confirm_password_edittext, "Fresh2pass");
		click(screen, R.id.continue_btn);
		AppHost.run(8000);
		// The server must now hold the new password for the account.
		assertEquals("Fresh2pass", server.user("doc@app.example").getString("password"));

		click(screen, R.id.login_btn);
		click(AppHost.run(8000), R.id.use_atext_or_epoc_btn);
		screen = AppHost.run(5000);
		type(screen, R.id.act_login_userid, "doc@app.example");
		type(screen, R.id.act_login_password, "Fresh2pass");
		click(screen, R.id.login_btn);
		// Any screen but the log-in screen counts as a successful log in with the new password.
		assertNotEquals(LoginActivity.class, AppHost.run(20000).getClass());
	}

	@Test
	public void withoutQuestionsTemporaryPasswordLeadsToCreatePasswordEmailAndQuestions() throws Exception {
		StandInServer server = StandInServer.start();
		server.reset();
		// This account has no security questions, so the server answers the reset with a temporary
		// password by e-mail.
		Activity screen = forgot("sam.lee@app.example");
		AppHost.run(8000);
		assertTrue(dialogText().contains(screen.getString(R.string.recovery_email_sent)));
		TestSession.tap(TestSession.dialog().findViewById(R.id.dialog_positive));
		AppHost.run(5000);
		type(screen, R.id.act_login_userid, "sam.lee@app.example");
		// The temporary password is whatever code the server last sent to this address.
		type(screen, R.id.act_login_password, server.lastCode("sam.lee@app.example"));
		click(screen, R.id.login_btn);
		AppHost.run(10000);
		// A temporary log in first requires accepting the terms, through RegisterActivityTest's
		// helper.
		RegisterActivityTest.acceptTerms(screen);

		screen = AppHost.run(10000);
		assertEquals(CreatePasswordActivity.class, screen.getClass());
		type(screen, R.id.new_password_edittext, "Fresh2pass");
		// The confirm field is one letter short, so the mismatch dialog must appear before any
		// request is sent.
		type(screen, R.id.confirm_password_edittext, "Fresh2pas");
		click(screen, R.id.continue_btn);
		AppHost.run(1000);
		assertTrue(dialogText().contains(screen.getString(R.string.pwd_not_match_title)));
		type(screen, R.id.confirm_password_edittext, "Fresh2pass");
		click(screen, R.id.continue_btn);
		AppHost.run(10000);
		// After the password is set, the next step shows the account's e-mail address for
		// confirmation.
		assertTrue(AppHost.screenText(screen).contains("sam.lee@app.example"));
		click(screen, R.id.continue_btn);
		AppHost.run(10000);
		// Question i is picked by index i from its picker, then answered with the matching word
		// from the array.
		int[] questions = {R.id.security_question_1, R.id.security_question_2, R.id.security_question_3};
		int[] answers = {R.id.security_answer_1, R.id.security_answer_2, R.id.security_answer_3};
		for (int i = 0; i < 3; i++) {
			click(screen, questions[i]);
			RegisterActivityTest.pick(AppHost.run(3000), i);
			AppHost.run(3000);
			type(screen, answers[i], new String[] {"buddy", "jones", "denver"}[i]);
		}
		click(screen, R.id.continue_btn);
		AppHost.run(10000);
		click(screen, R.id.login_btn);

		// After the questions, log in leads on to the PIN options screen.
		assertEquals(PinOptionsActivity.class, AppHost.run(10000).getClass());
		JSONObject user = server.user("sam.lee@app.example");
		assertEquals("Fresh2pass", user.getString("password"));
		// The server stores the answers keyed by question number as a JSON object.
		assertEquals("{\"1\":\"buddy\",\"2\":\"jones\",\"3\":\"denver\"}", user.getJSONObject("securityAnswers").toString());
	}
}
