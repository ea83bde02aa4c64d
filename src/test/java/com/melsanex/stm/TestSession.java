package com.melsanex.stm;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsanex.stm.ui.MsgThreadActivity;
import com.melsanex.stm.ui.custom.STFormEditField;

import org.robolectric.shadows.ShadowDialog;

import standin.host.AppHost;
import standin.server.StandInServer;

/** Brings a seeded user from the app's start to the main screen: intro, log in, PIN creation. */
public final class TestSession {
	public static final String EMAIL = "doc@app.example";
	public static final String PASSWORD = "Passw0rd!";
	public static final String PIN = "1234";

	private TestSession() {
	}

	/** Fresh server and app, the seeded doctor signed in with PIN 1234; returns the main screen. */
	public static Activity signIn() throws Exception {
		return signIn(EMAIL);
	}

	/** The same for another seeded user (all have the same password). */
	public static Activity signIn(String email) throws Exception {
		StandInServer.start().reset();
		Activity screen = logIn(AppHost.start(), email, PASSWORD);
		for (int i = 0; i < 6 && !(screen instanceof MsgThreadActivity); i++) {
			screen = pass(screen);
		}
		if (!(screen instanceof MsgThreadActivity)) {
			throw new AssertionError("stopped at " + screen + "\n" + AppHost.screenText(screen));
		}
		return screen;
	}

	/** From the intro: Log in, the app's own account option, then the e-mail and password form. */
	public static Activity logIn(Activity intro, String email, String password) {
		click(intro, R.id.login);
		click(AppHost.run(5000), R.id.use_atext_or_epoc_btn);
		Activity login = AppHost.run(5000);
		type(login, R.id.act_login_userid, email);
		type(login, R.id.act_login_password, password);
		click(login, R.id.login_btn);
		return AppHost.run(20000);
	}

	/** Answers what the routing asks on this screen (a dialog's OK, PIN option, PIN creation) and runs on. */
	private static Activity pass(Activity screen) {
		Dialog dialog = dialog();
		if (dialog != null && dialog.findViewById(R.id.dialog_positive) != null) {
			dialog.findViewById(R.id.dialog_positive).performClick();
		} else if (screen.findViewById(R.id.pin_opt_create_stm) != null) {
			click(screen, R.id.pin_opt_create_stm);
		} else if (screen.findViewById(R.id.numpad_1) != null) {
			typePin(screen, PIN);
			AppHost.run(3000);
			typePin(AppHost.top(), PIN);
		}
		return AppHost.run(20000);
	}

	/** Taps the digits on the PIN pad shown on the screen. */
	public static void typePin(Activity screen, String pin) {
		for (char c : pin.toCharArray()) {
			click(screen, screen.getResources().getIdentifier("numpad_" + c, "id", screen.getPackageName()));
		}
		AppHost.run(1000);
	}

	/** The dialog showing now, or null. */
	public static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The texts of the dialog showing now ("" if none). */
	public static String dialogText() {
		StringBuilder out = new StringBuilder();
		if (dialog() != null) {
			texts(dialog().getWindow().getDecorView(), out);
		}
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (view instanceof TextView) {
			out.append(((TextView) view).getText()).append('\n');
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts(((ViewGroup) view).getChildAt(i), out);
		}
	}

	public static void click(Activity screen, int id) {
		View v = screen.findViewById(id);
		if (v == null) {
			throw new AssertionError("no view " + screen.getResources().getResourceEntryName(id) + " on " + screen + "\n" + AppHost.screenText(screen));
		}
		v.performClick();
	}

	public static void type(Activity screen, int id, String text) {
		View v = screen.findViewById(id);
		TextView field = v instanceof STFormEditField ? ((STFormEditField) v).getTextField() : (TextView) v;
		field.setText(text);
	}
}
