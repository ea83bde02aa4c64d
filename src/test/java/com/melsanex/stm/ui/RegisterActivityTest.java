/*
 * Walks registration through the app's own screens. Part one of the form takes e-mail, password
 * and names. Part two takes an occupation, an optional specialty picked from lookup lists, and a
 * zip code. The terms sheet follows, then e-mail verification and PIN creation. The static helpers
 * are shared with STInitManagerTest, and the tests check both the screen reached and the user
 * record the StandInServer stored.
 */
package com.melsanex.stm.ui;

import static com.melsanex.stm.TestSession.click;
import static com.melsanex.stm.TestSession.dialogText;
import static com.melsanex.stm.TestSession.type;
import static com.melsanex.stm.TestSession.typePin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.melsanex.stm.R;
import com.melsanex.stm.TestSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.net.URLEncoder;

import standin.host.AppHost;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

	/** Picks a row of the lookup list on the screen. */
	static void pick(Activity lookup, int position) {
		// Rows are addressed by list position; in the tests below, specialty position 2 is stored
		// as primarySpecialtyId 3, and occupation position 3 is stored as occupationId 4.
		ListView list = lookup.findViewById(R.id.lookup_results);
		TestSession.pick(list, position);
	}

	/** Ticks and accepts the terms sheet the screen shows. */
	static void acceptTerms(Activity screen) {
		// The terms are a fragment tagged TOS inside the screen rather than a Dialog, so its view
		// is found through the support fragment manager. The checkmark is tapped before continue,
		// because continue starts out disabled.
		View sheet = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("TOS").getView();
		TestSession.tap(sheet.findViewById(R.id.checkmark));
		TestSession.tap(sheet.findViewById(R.id.continue_btn));
	}

	/** From the intro to part one of the form. */
	private static Activity partOne() {
		// The intro screen leads to signup, and the create button there opens part one.
		click(AppHost.start(), R.id.signup);
		click(AppHost.run(5000), R.id.create_btn);
		return AppHost.run(3000);
	}

	private static Activity fillPartOne(Activity screen, String email, String lastName) {
		type(screen, R.id.reg_email, email);
		type(screen, R.id.reg_password, "Newpass123");
		type(screen, R.id.reg_firstname, "Kim");
		type(screen, R.id.reg_lastname, lastName);
		return screen;
	}

	/** Registers Kim Park with the occupation (and specialty, unless -1) at these lookup rows. */
	static Activity registerToEmailVerification(String email, int occupation, int specialty) {
		Activity screen = fillPartOne(partOne(), email, "Park");
		click(screen, R.id.continue_btn);
		screen = AppHost.run(10000);
		click(screen, R.id.reg_degree);
		pick(AppHost.run(3000), occupation);
		screen = AppHost.run(10000);
		// The specialty field must be shown exactly when a specialty position is passed. A value
		// of -1 is used for an occupation that shows no specialty field.
		assertEquals(specialty >= 0, screen.findViewById(R.id.reg_specialty).isShown());
		if (specialty >= 0) {
			click(screen, R.id.reg_specialty);
			pick(AppHost.run(3000), specialty);
			screen = AppHost.run(5000);
		}
		type(screen, R.id.reg_zip, "02115");
		click(screen, R.id.continue_btn);
		AppHost.run(3000);
		// The terms sheet appears on the part-two screen after continue. Once it is accepted, the
		// server holds the new user with eulaAccept set, and the screen reached next is returned.
		acceptTerms(screen);
		return AppHost.run(20000);
	}

	/** Enters the mailed code and creates PIN 1234; returns the screen reached. */
	static Activity verifyEmailAndCreatePin(Activity screen, String email) {
		// Types the code the server last recorded for this e-mail address.
		typePin(screen, StandInServer.start().lastCode(email));
		click(AppHost.run(10000), R.id.pin_opt_create_stm);
		typePin(AppHost.run(5000), "1234");
		AppHost.run(3000);
		// The confirming entry goes to whichever activity is now on top.
		typePin(AppHost.top(), "1234");
		AppHost.run(5000);
		// Dismisses the dialog that follows PIN creation, after which the message thread opens.
		TestSession.tap(TestSession.dialog().findViewById(R.id.dialog_positive));
		return AppHost.run(20000);
	}

	@Test
	public void registerCreatesAccountThenLoginTermsEmailAndWelcome() throws Exception {
		StandInServer server = StandInServer.start();
		server.reset();
		// Uses occupation row 0 and specialty row 2.
		Activity screen = registerToEmailVerification("kim.park@clinic.org", 0, 2);
		JSONObject user = server.user("kim.park@clinic.org");
		assertEquals("Park", user.getString("lastName"));
		assertEquals(3, user.getInt("primarySpecialtyId"));
		assertEquals("1", user.getString("eulaAccept"));
		assertTrue(user.getBoolean("informationConfirmed"));
		assertEquals(VerifyEmailActivity.class, screen.getClass());

		screen = verifyEmailAndCreatePin(screen, "kim.park@clinic.org");
		assertEquals(MsgThreadActivity.class, screen.getClass());
		// After the first arrival, the message thread shows the welcome overlay containing the
		// user's first name.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.welcome_overlay).getVisibility());
		assertTrue(AppHost.screenText(screen).contains("Kim"));
		assertTrue(server.user("kim.park@clinic.org").getBoolean("emailVerified"));
	}

	@Test
	public void officeStaffRegistersWithoutSpecialty() throws Exception {
		StandInServer server = StandInServer.start();
		server.reset();
		// Occupation row 3 shows no specialty field, hence the -1.
		assertEquals(VerifyEmailActivity.class, registerToEmailVerification("kim.park@office.org", 3, -1).getClass());
		assertEquals(4, server.user("kim.park@office.org").getInt("occupationId"));
	}

	@Test
	public void partOneRefusesEmptyFieldInvalidAndTakenEmail() throws Exception {
		StandInServer.start().reset();
		// The account is created directly through the server's createuser request, before the form
		// is used, so the address typed later is already taken.
		String create = "https://app.example:8443/userprofile?action=useraccount&subaction=createuser&data=" + URLEncoder.encode(
				"{email:'taken@clinic.org',password:'Passw0rd1',confirmPassword:'Passw0rd1',firstName:'Ty',lastName:'Ken',practiceZip:'02115'}", "UTF-8");
		new URL(create).openStream().close();

		Activity screen = fillPartOne(partOne(), "kim.park@clinic.org", "");
		// With the last name left empty, continue stays disabled.
		assertFalse(screen.findViewById(R.id.continue_btn).isEnabled());

		type(screen, R.id.reg_lastname, "Park");
		// An address with no dot after the @ is refused with the invalid-email dialog.
		type(screen, R.id.reg_email, "kim.park@clinic");
		click(screen, R.id.continue_btn);
		AppHost.run(10000);
		assertTrue(dialogText().contains(screen.getString(R.string.reg_invalid_email)));

		type(screen, R.id.reg_email, "taken@clinic.org");
		click(screen, R.id.continue_btn);
		// A taken address keeps the user on part one, and the taken-address dialog is shown.
		assertEquals(screen, AppHost.run(10000));
		assertTrue(dialogText().contains(screen.getString(R.string.reg_email_taken)));
	}
}
