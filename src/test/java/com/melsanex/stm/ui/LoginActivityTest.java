package com.melsanex.stm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.melsanex.stm.R;
import com.melsanex.stm.TestSession;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.user.STUserAuthorization;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.host.AppHost;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/** The seeded doctor is stored as the signed-in user and, initialized without a PIN yet, is sent to the PIN options. */
	@Test
	public void logInStoresUserAndRoutesByInitState() throws Exception {
		StandInServer.start().reset();
		Activity next = TestSession.logIn(AppHost.start(), TestSession.EMAIL, TestSession.PASSWORD);
		assertEquals(PinOptionsActivity.class, next.getClass());
		assertTrue(STUser.getCurrentUser().authenticated());
		assertEquals(TestSession.EMAIL, STUserAuthorization.loadUserAuthorization().getDictionary().get("email"));
	}

	/** A refused password shows the app's login error and clears the password; an empty field keeps log in off. */
	@Test
	public void wrongPasswordIsRefused() throws Exception {
		StandInServer.start().reset();
		Activity login = TestSession.logIn(AppHost.start(), TestSession.EMAIL, "wrong");
		assertEquals(LoginActivity.class, login.getClass());
		assertEquals("Login failed. Please try again.", ShadowToast.getTextOfLatestToast());
		assertNull(STUser.getCurrentUser());
		assertFalse(login.findViewById(R.id.login_btn).isEnabled());
		TestSession.type(login, R.id.act_login_password, TestSession.PASSWORD);
		assertTrue(login.findViewById(R.id.login_btn).isEnabled());
	}

	/** A user who has not accepted the terms gets them at log in; accepting is sent to the server and the routing goes on. */
	@Test
	public void termsAcceptedAtLogIn() throws Exception {
		StandInServer server = StandInServer.start();
		server.reset();
		Activity login = TestSession.logIn(AppHost.start(), "new@app.example", TestSession.PASSWORD);
		Dialog terms = TestSession.dialog();
		assertFalse(terms.findViewById(R.id.continue_btn).isEnabled());
		TestSession.tap(terms.findViewById(R.id.checkmark));
		TestSession.tap(terms.findViewById(R.id.continue_btn));
		Activity next = AppHost.run(20000);
		assertEquals("1", server.user("new@app.example").getString("eulaAccept"));
		assertEquals(ConfirmAccountActivity.class, next.getClass());
	}
}
