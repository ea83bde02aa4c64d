package com.melsanex.stm.reactmodule.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.melsanex.stm.R;
import com.melsanex.stm.TestSession;
import com.melsanex.stm.ui.LoginActivity;
import com.melsanex.stm.user.STUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.host.AppHost;
import standin.server.StandInServer;

/** Plays the JS side of the React log-in screen: reset a password, a wrong and a right log-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginNativeBridgeModuleTest {

	@Test
	public void resetAndLoginRunAgainstTheServerAndReportToJs() throws Exception {
		StandInServer server = StandInServer.start();
		server.reset();
		ReactContext react = openReactLogIn();

		react.getNativeModule(ResetPasswordNativeBridgeModule.class).performResetPassword("sam.lee@app.example");
		AppHost.run(8000);
		assertNotNull(server.lastCode("sam.lee@app.example"));
		assertEquals("[Pair{popScreen {}}]", react.getSentEvents().toString());

		LoginNativeBridgeModule module = react.getNativeModule(LoginNativeBridgeModule.class);
		module.performLogin(TestSession.EMAIL, "wrong", false);
		AppHost.run(8000);
		assertTrue(react.getSentEvents().toString().endsWith("Pair{onLoginFinish {onLoginFinish=NO}}]"));
		module.performLogin(TestSession.EMAIL, TestSession.PASSWORD, false);
		Activity next = AppHost.run(15000);
		assertEquals(TestSession.EMAIL, STUser.getCurrentUser().getemail());
		assertTrue(next + "", !(next instanceof LoginActivity));
	}

	/** From the start screen to the log-in activity, where the React log-in screen would be resumed; its React context. */
	private static ReactContext openReactLogIn() throws Exception {
		TestSession.click(AppHost.start(), R.id.login);
		TestSession.click(AppHost.run(5000), R.id.use_atext_or_epoc_btn);
		Activity login = AppHost.run(5000);
		assertEquals(LoginActivity.class, login.getClass());
		ReactInstanceManager host = ((ReactApplication) login.getApplication()).getReactNativeHost().getReactInstanceManager();
		host.onHostResume(login);
		return host.getCurrentReactContext();
	}

	/** A user who has not accepted the terms logs in from the React screen, accepts them, and the log-in goes on. */
	@Test
	public void termsAcceptedAtReactLogIn() throws Exception {
		StandInServer server = StandInServer.start();
		server.reset();
		openReactLogIn().getNativeModule(LoginNativeBridgeModule.class).performLogin("new@app.example", TestSession.PASSWORD, false);
		AppHost.run(8000);
		Dialog terms = TestSession.dialog();
		TestSession.tap(terms.findViewById(R.id.checkmark));
		TestSession.tap(terms.findViewById(R.id.continue_btn));
		AppHost.run(20000);
		assertEquals("1", server.user("new@app.example").getString("eulaAccept"));
	}
}
