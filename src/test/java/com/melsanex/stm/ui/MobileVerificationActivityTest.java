/*
 * Drives phone verification end to end. A signed-in session opens contact editing through the
 * directory bridge, and the verification screen gets a PIN texted to the typed number. A wrong PIN
 * is refused, and the right one returns to the main screen and marks the server's user record as
 * phone-verified. The test learns which PIN to type from the server's record of the last code it
 * sent to that number.
 */
package com.melsanex.stm.ui;

import static com.melsanex.stm.TestSession.click;
import static com.melsanex.stm.TestSession.typePin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.melsanex.directory.integration.PDBridge;
import com.melsanex.stm.R;
import com.melsanex.stm.ServerUser;
import com.melsanex.stm.TestSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.host.AppHost;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MobileVerificationActivityTest {

	@Test
	public void contactInfoEditVerifiesPhoneByTextedPin() throws Exception {
		Activity main = TestSession.signIn();
		StandInServer server = StandInServer.start();
		// The directory opens contact editing through the host's operations (e-mail, then phone).
		PDBridge.getInstance().getNewSimpleStmOperations().launchContactInfoEdit((FragmentActivity) main, 7, TestSession.EMAIL, "");
		Activity screen = AppHost.run(5000);
		assertEquals(MobileVerificationActivity.class, screen.getClass());
		typePin(screen, "6175550177");
		click(screen, R.id.verify_btn);
		AppHost.run(8000);
		// This is the code the server issued for the number. Until it is entered, phoneVerified
		// stays false.
		String pin = server.lastCode("6175550177");
		assertFalse(server.user(TestSession.EMAIL).getBoolean("phoneVerified"));

		// This guarantees a PIN unlike the real one: if the server sent 0000 the test types 1111,
		// otherwise it types 0000.
		typePin(screen, pin.equals("0000") ? "1111" : "0000");
		click(screen, R.id.verify_btn);
		AppHost.run(8000);
		assertTrue(AppHost.screenText(screen).contains(screen.getString(R.string.mv_wrong_pin)));

		typePin(screen, pin);
		// A message that comes in meanwhile leaves the verify button as it was.
		new ServerUser("sam.lee@app.example").say("Patient in room 4", "Are you coming?");
		// Running the app here delivers the incoming message before the verify tap, so the tap
		// acts on the button state left after the message.
		AppHost.run(8000);
		click(screen, R.id.verify_btn);
		// A correct PIN finishes the verification screen, so the top activity is again the main
		// screen the test began on.
		assertEquals(main, AppHost.run(8000));
		JSONObject user = server.user(TestSession.EMAIL);
		assertEquals("6175550177", user.getString("phone"));
		assertTrue(user.getBoolean("phoneVerified"));
	}
}
