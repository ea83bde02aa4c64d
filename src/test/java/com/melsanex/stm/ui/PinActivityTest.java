/*
 * Exercises PIN handling against the StandInServer: creating a PIN after log in, the inactivity
 * lock, the stored count of wrong attempts, and changing and then turning off the PIN from the
 * passcode settings. The tests check the screen the app ends on. Where a passcode is saved, they
 * also check that the hash in the server's user record equals the hash held by the current STUser.
 */
package com.melsanex.stm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.melsanex.stm.R;
import com.melsanex.stm.TestSession;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.reactmodule.account.MyAccountNativeBridgeModule;
import com.melsanex.stm.user.STUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.host.AppHost;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PinActivityTest {

	/** A new PIN must be entered twice alike; the saved one is the server's passcode too. */
	@Test
	public void createPinRefusesMismatch() throws Exception {
		StandInServer server = StandInServer.start();
		server.reset();
		// The seeded user lands on the PIN options after log in, and the test chooses to create a
		// PIN there.
		TestSession.click(TestSession.logIn(AppHost.start(), TestSession.EMAIL, TestSession.PASSWORD), R.id.pin_opt_create_stm);
		Activity pin = AppHost.run(10000);
		TestSession.typePin(pin, "1234");
		// The confirmation 5678 is tapped on numpad buttons found by their id name numpad_<digit>,
		// so it cannot match the first entry 1234.
		for (char digit : "5678".toCharArray()) {
			TestSession.click(pin, pin.getResources().getIdentifier("numpad_" + digit, "id", pin.getPackageName()));
		}
		assertTrue(AppHost.screenText(pin).contains("PINs did not match"));
		// A mismatched pair must not reach the server, so no passcode field exists yet.
		assertFalse(server.user(TestSession.EMAIL).has("passcode"));

		// After the mismatch the flow starts over. The test enters 1234, then confirms it on
		// whichever activity is now on top.
		TestSession.typePin(AppHost.run(3000), "1234");
		AppHost.run(3000);
		TestSession.typePin(AppHost.top(), "1234");
		// This polls for up to 10000 ms until a dialog with a positive button is showing, and the
		// assertion fails if none appears.
		assertTrue(AppHost.runUntil(() -> TestSession.dialog() != null && TestSession.dialog().findViewById(R.id.dialog_positive) != null, 10000));
		TestSession.tap(TestSession.dialog().findViewById(R.id.dialog_positive));
		assertEquals(MsgThreadActivity.class, AppHost.run(20000).getClass());
		JSONObject passcode = server.user(TestSession.EMAIL).getJSONObject("passcode");
		assertTrue(passcode.getBoolean("active"));
		assertEquals(STUser.getCurrentUser().getPinhash(), passcode.getString("hash"));
	}

	/** Fifteen minutes without a touch lock the app behind the PIN screen. */
	@Test
	public void inactivityReopensPinScreen() throws Exception {
		TestSession.signIn();
		// Advancing the main looper's clock by 15 minutes with no input has to bring up the PIN
		// lock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
		Activity pin = AppHost.run(5000);
		assertEquals(PinActivity.class, pin.getClass());
		TestSession.typePin(pin, TestSession.PIN);
		assertEquals(MsgThreadActivity.class, AppHost.run(10000).getClass());
	}

	/** Wrong PINs an earlier launch stored still count: one more makes the third. */
	@Test
	public void storedWrongPinsStillCount() throws Exception {
		TestSession.signIn();
		// The stored count is set to 2, as if an earlier launch had recorded two wrong PINs.
		STAppControl.getInstance().getPreferenceManager().setPinAttempts(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
		Activity pin = AppHost.run(5000);
		assertEquals(PinActivity.class, pin.getClass());
		TestSession.typePin(pin, "9999");
		// One wrong PIN on top of the stored 2 gives 3, which shows the count was read back rather
		// than restarted from 0.
		assertEquals(3, STAppControl.getInstance().getPreferenceManager().getPinAttempts());
	}

	/** From the passcode settings: change the PIN, then turn it off; the server's passcode follows. */
	@Test
	public void changeThenTurnOffPin() throws Exception {
		StandInServer server = StandInServer.start();
		Activity main = TestSession.signIn();
		// This is the hash of the PIN that signIn set up. It is kept to prove the change replaces
		// it.
		String first = server.user(TestSession.EMAIL).getJSONObject("passcode").getString("hash");
		TestSession.drawer(main, R.id.drawer_settings);
		// The native module call below stands for the JS side of the React Account screen, which
		// is absent here and would otherwise tap the passcode row.
		AppHost.run(3000);
		((ReactApplication) AppHost.app()).getReactNativeHost().getReactInstanceManager().getCurrentReactContext()
				.getNativeModule(MyAccountNativeBridgeModule.class).openPasscodeScreen();
		Activity settings = AppHost.run(5000);
		assertEquals(PinSettingsActivity.class, settings.getClass());

		TestSession.click(settings, R.id.setting_change_pin_cell);
		Activity change = AppHost.run(5000);
		assertEquals(NewChangePinActivity.class, change.getClass());
		// The change flow takes the current PIN first, then the new PIN 5678 twice.
		TestSession.typePin(change, TestSession.PIN);
		TestSession.typePin(change, "5678");
		AppHost.run(2000);
		TestSession.typePin(change, "5678");
		AppHost.run(5000);
		TestSession.tap(TestSession.dialog().findViewById(R.id.dialog_positive));
		JSONObject passcode = server.user(TestSession.EMAIL).getJSONObject("passcode");
		assertFalse(first.equals(passcode.getString("hash")));
		assertEquals(STUser.getCurrentUser().getPinhash(), passcode.getString("hash"));

		settings = AppHost.run(3000);
		assertEquals(PinSettingsActivity.class, settings.getClass());
		TestSession.click(settings, R.id.setting_pin_preference);
		// Turning the PIN off first asks for a certification, then asks for the current PIN, which
		// is now 5678.
		TestSession.click(AppHost.run(5000), R.id.button_yes_i_certify);
		TestSession.typePin(AppHost.run(5000), "5678");
		AppHost.run(5000);
		assertFalse(server.user(TestSession.EMAIL).getJSONObject("passcode").getBoolean("active"));
		// Once the PIN is off, the server's passcode is inactive and the user's PIN preference
		// reads 2.
		assertEquals(2, STUser.getCurrentUser().getPinPref());
	}
}
