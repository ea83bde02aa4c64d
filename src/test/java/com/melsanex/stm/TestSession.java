package com.melsanex.stm;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.test.platform.app.InstrumentationRegistry;

import com.melsanex.stm.ui.MsgThreadActivity;
import com.melsanex.stm.ui.custom.STFormEditField;
import com.melsanex.stm.ui.custom.ToolTipOverlay;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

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
			tap(dialog.findViewById(R.id.dialog_positive));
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
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			out.append(((TextView) view).getText()).append('\n');
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts(((ViewGroup) view).getChildAt(i), out);
		}
	}

	public static void click(Activity screen, int id) {
		tap(find(screen, id));
	}

	public static void type(Activity screen, int id, String text) {
		type(find(screen, id), text);
	}

	private static <V extends View> V find(Activity screen, int id) {
		V v = screen.findViewById(id);
		if (v == null) {
			throw new AssertionError("no view " + screen.getResources().getResourceEntryName(id) + " on " + screen + "\n" + AppHost.screenText(screen));
		}
		return v;
	}

	/** Taps the tile of the main screen's drawer, opening the drawer first with the toolbar's navigation button. */
	public static void drawer(Activity main, int tile) {
		if (!find(main, tile).isShown()) {
			click(main, R.id.toolbar_navicon);
			frames(main);
		}
		click(main, tile);
		frames(main);
	}

	/** Draws the screen for a while as the display does: a drawer slides as it is drawn (the host draws no frames). */
	private static void frames(Activity screen) {
		View root = screen.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 15; i++) {
			root.draw(canvas);
			AppHost.run(50);
		}
	}

	/** Types into the field in place of its text, as a person does: it must be shown and enabled. */
	public static void type(View v, String text) {
		TextView field = v instanceof STFormEditField ? ((STFormEditField) v).getTextField() : (TextView) v;
		touch(reachable(field)).setText(text);
	}

	/** Taps the view as a person does: it must be shown and enabled. */
	public static void tap(View v) {
		touch(reachable(v)).performClick();
	}

	/**
	 * A touch puts the screen (and the windows it opens) in touch mode, as on a phone: focus goes only where a tap puts
	 * it. A tooltip over the screen takes every touch: the first one taps it away.
	 */
	private static <V extends View> V touch(V v) {
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		ReflectionHelpers.callInstanceMethod(v.getViewRootImpl(), "ensureTouchMode", ReflectionHelpers.ClassParameter.from(boolean.class, true));
		ViewGroup content = v.getRootView().findViewById(android.R.id.content);
		for (int i = content == null ? 0 : content.getChildCount() - 1; i >= 0; i--) {
			if (content.getChildAt(i) instanceof ToolTipOverlay) {
				long now = SystemClock.uptimeMillis();
				content.getChildAt(i).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
				content.getChildAt(i).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
				AppHost.run(1000);
			}
		}
		return v;
	}

	/** A finger's drag from (x, y) in the view by (dx, dy) pixels, in ten moves; (0, 0) is a tap. */
	public static void drag(View view, float x, float y, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x + i * dx / 10f, y + i * dy / 10f, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	/** Taps the row at this position: the list must be shown and enabled, and the row enabled. */
	public static void pick(ListView list, int position) {
		touch(reachable(list));
		if (position >= list.getCount() || !list.getAdapter().isEnabled(position)) {
			throw new AssertionError("no row " + position + " to tap in " + list + "\n" + screenText(list));
		}
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row != null ? row : list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
	}

	/** Taps the item of the screen's toolbar menu: it must be offered, shown and enabled. */
	public static void menu(Activity screen, int id) {
		Toolbar bar = touch(reachable(find(screen, R.id.toolbar)));
		MenuItem item = bar.getMenu().findItem(id);
		if (item == null || !item.isVisible() || !item.isEnabled()) {
			throw new AssertionError("no menu item " + screen.getResources().getResourceEntryName(id) + " to tap on " + screen + "\n" + AppHost.screenText(screen));
		}
		if (item.getActionView() != null) {
			tap(item.getActionView());
		} else {
			bar.getMenu().performIdentifierAction(id, 0);
		}
	}

	/** The view, if a person can reach it: shown and enabled; else the test fails with the screen's texts. */
	public static <V extends View> V reachable(V v) {
		if (!v.isShown() || !v.isEnabled()) {
			throw new AssertionError((v.isShown() ? "disabled " : "hidden ") + v + "\n" + screenText(v));
		}
		return v;
	}

	private static String screenText(View v) {
		StringBuilder out = new StringBuilder();
		texts(v.getRootView(), out);
		return out.toString();
	}
}
