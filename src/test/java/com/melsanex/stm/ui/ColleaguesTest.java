/*
 * Drives the colleague screens under Robolectric against StandInServer and checks both what the
 * screens show and what the server now holds. Each test signs a user in, opens the colleague list
 * from the drawer, and acts on rows, menus and dialogs through TestSession, letting AppHost run
 * the app after each step. ServerUser calls play other members who change server state, or read
 * the signed-in user's records back through delta syncs from the epoch. The static helpers at the
 * end flatten views to text and find rows by their text, and GroupsTest reuses them. forgetUser
 * runs after every test, so each sign-in starts with no current user.
 */
package com.melsanex.stm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.melsanex.epocfilemanager.EPOCFileManager;
import com.melsanex.stm.R;
import com.melsanex.stm.ServerUser;
import com.melsanex.stm.TestSession;
import com.melsanex.stm.enums.Availability;
import com.melsanex.stm.io.net.colleagues.NetReqColleaguesSearch;
import com.melsanex.stm.io.net.colleagues.NetReqCombinedColleagueSearch;
import com.melsanex.stm.user.STUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.host.AppHost;
import standin.host.HostContacts;
import standin.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColleaguesTest {

	/**
	 * Used by the tests that need Priya's colleagues; the other tests sign in as
	 * TestSession.EMAIL.
	 */
	private static final String PRIYA = "priya.nair@app.example";

	/**
	 * The current user and the file manager context are static, so without this reset a later test
	 * could start with this test's user still set.
	 */
	@After
	public void forgetUser() {
		STUser.setCurrentUser(null);
		EPOCFileManager.setContext(null);
	}

	/** Priya has more than ten colleagues, so her list offers the search box. */
	@Test
	public void listSearchAndDetails() throws Exception {
		// Before any search, the full list must already hold these three colleagues.
		Activity main = openColleagues(PRIYA);
		String list = listText(main, R.id.colllist_list);
		assertTrue(list, list.contains("Dana Reyes") && list.contains("Sam Lee") && list.contains("Nurse Ten"));

		EditText search = (EditText) main.findViewById(R.id.searchText);
		search.requestFocus();
		// Typing into the focused search field starts the search; AppHost.run then gives the
		// request time to reach the server and the answer time to reach the search list.
		TestSession.type(search, "lee");
		AppHost.run(8000);
		// texts puts each visible TextView on its own line, so "Sam Lee\nCardiology" means the
		// name and the department sit next to each other in one row.
		assertTrue(listText(main, R.id.colllist_searchlist).contains("Sam Lee\nCardiology"));
		TestSession.type(search, "kim");
		AppHost.run(8000);
		String found = listText(main, R.id.colllist_searchlist);
		// The search list must hold both the no-match note and Grace Kim's row.
		assertTrue(found, found.contains("No colleagues matching") && found.contains("Grace Kim"));
		// Clearing the search brings back the main list, so the next pickRow can find Sam on
		// colllist_list.
		TestSession.click(main, R.id.clear_button_searchText);
		AppHost.run(3000);

		Activity details = pickRow(main, R.id.colllist_list, "Sam Lee");
		assertEquals(ColleagueDetailsActivity.class, details.getClass());
		assertTrue(AppHost.screenText(details).contains("Sam Lee"));
	}

	/** A keyboard leaves a space after the word: the search runs on "lee" and its answer is shown. */
	@Test
	public void searchTextEndingWithSpace() throws Exception {
		Activity main = openColleagues(PRIYA);
		EditText search = (EditText) main.findViewById(R.id.searchText);
		search.requestFocus();
		TestSession.type(search, "lee ");
		AppHost.run(8000);
		// The search list is visible and the progress bar hidden, so the search for "lee "
		// finished instead of staying in its loading state.
		assertTrue(main.findViewById(R.id.colllist_searchlist).isShown() && !main.findViewById(R.id.colllist_progressbar).isShown());
		String found = listText(main, R.id.colllist_searchlist);
		// Dana Reyes missing shows the list holds the search answer, not every colleague.
		assertTrue(found, found.contains("Sam Lee") && !found.contains("Dana Reyes"));
		TestSession.click(main, R.id.clear_button_searchText);
		AppHost.run(3000);
		assertEquals(ColleagueDetailsActivity.class, pickRow(main, R.id.colllist_list, "Sam Lee").getClass());
	}

	/** The search with its provider search goes through the broker; its address carries no session token. */
	@Test
	public void brokeredSearchKeepsTheTokenOutOfTheUrl() throws Exception {
		TestSession.signIn();
		NetReqCombinedColleagueSearch search = NetReqCombinedColleagueSearch.newCombinedSearch(
				new NetReqColleaguesSearch("lee", 1, NetReqColleaguesSearch.ACTION_ALL), "lee");
		// The address of the combined search is built from the signed-in user's session, so the
		// session token must not appear anywhere in its query string.
		String query = search.makeUrl().getQuery();
		assertFalse(query, query.contains(STUser.getCurrentUser().gettoken()));
	}

	@Test
	public void connectionRequestsAcceptedAndDismissed() throws Exception {
		Activity main = openColleagues();
		// A different account sends a connection request to member 31; AppHost.run then lets the
		// change reach the open list.
		new ServerUser("new@app.example").call("colleague", "connectFromUserList",
				new JSONObject().put("userList", new JSONArray().put(new JSONObject().put("connectUserId", 31))));
		AppHost.run(8000);
		ListView list = (ListView) main.findViewById(R.id.colllist_list);
		// row returns the laid-out child view, so its accept button is the one actually on screen.
		TestSession.tap(row(list, "Omar Haddad").findViewById(R.id.accept));
		AppHost.run(8000);
		TestSession.tap(row(list, "Alex Morgan").findViewById(R.id.dismiss));
		AppHost.run(8000);

		// After the accept, the server's record for member 34 must no longer be pending.
		JSONObject omar = colleague(new ServerUser(TestSession.EMAIL), 34);
		assertFalse(omar.getBoolean("pending"));
		// The delta from the epoch returns every request the server still lists; exactly one must
		// remain, from member 35, with status 2.
		JSONArray requests = delta(new ServerUser(TestSession.EMAIL), "getDeltaConnectionRequests").getJSONArray("connectionRequests");
		assertEquals(1, requests.length());
		assertEquals(35, requests.getJSONObject(0).getInt("requestUserId"));
		assertEquals(2, requests.getJSONObject(0).getInt("requestStatus"));
		assertTrue(shows(main, "Omar Haddad"));
		String shown = listText(main, R.id.colllist_list);
		// Alex's row and the requests header are both gone, so the list shows no open requests.
		assertTrue(shown, !shown.contains("Alex Morgan") && !shown.contains("Colleague Requests"));
	}

	/** Sam blocked Priya from his phone; she blocks him back, finds him again by search and unblocks him. */
	@Test
	public void blockAndUnblock() throws Exception {
		Activity main = openColleagues(PRIYA);
		ServerUser sam = new ServerUser("sam.lee@app.example");
		// Sam's own record of member 33 supplies the record id, not the user id, as colleagueId;
		// the block is set from Sam's side.
		sam.call("securemessaging", "setBlockedStatusComplete", new JSONObject().put("colleagueId", colleague(sam, 33).getInt("id")).put("blocked", "true"));
		AppHost.run(8000);

		Activity details = pickRow(main, R.id.colllist_list, "Sam Lee");
		// Blocking goes overflow menu, then the action sheet under ColleagueActionsTag, then the
		// confirm dialog.
		TestSession.menu(details, R.id.overflow);
		AppHost.run(1000);
		pickAction(details, "ColleagueInfoFragment.ColleagueActionsTag", R.string.block_button_block);
		TestSession.tap(dialog(details, "ColleagueInfoFragment.BlockColleagueConfirmTag").getDialog().findViewById(R.id.dialog_positive));
		AppHost.run(8000);
		// Priya's record of member 32 must now be marked blocked on the server.
		assertTrue(colleague(new ServerUser(PRIYA), 32).getBoolean("blocked"));
		details.onBackPressed();
		AppHost.run(5000);
		// The list refreshes asynchronously, so this polls for up to 10000 ms until Sam's row is
		// gone.
		assertTrue(AppHost.runUntil(() -> !listText(main, R.id.colllist_list).contains("Sam Lee"), 10000));

		// A blocked colleague no longer appears in the main list, so he is reached through search.
		EditText search = (EditText) main.findViewById(R.id.searchText);
		search.requestFocus();
		TestSession.type(search, "sam");
		AppHost.run(8000);
		details = pickRow(main, R.id.colllist_searchlist, "Sam Lee");
		// On a blocked colleague's details screen the toolbar's unblock item shows the label
		// "Unblock" as its action view.
		View unblock = ((Toolbar) details.findViewById(R.id.toolbar)).getMenu().findItem(R.id.unblock).getActionView();
		assertEquals("Unblock", ((TextView) unblock).getText().toString());
		TestSession.menu(details, R.id.unblock);
		AppHost.run(1000);
		// Unblock confirms through the same dialog tag that blocking used.
		TestSession.tap(dialog(details, "ColleagueInfoFragment.BlockColleagueConfirmTag").getDialog().findViewById(R.id.dialog_positive));
		AppHost.run(8000);
		assertFalse(colleague(new ServerUser(PRIYA), 32).getBoolean("blocked"));
	}

	@Test
	public void suggestionListedAndDismissed() throws Exception {
		Activity main = openColleagues();
		ListView list = (ListView) main.findViewById(R.id.colllist_list);
		TestSession.tap(row(list, "Grace Kim").findViewById(R.id.dismiss));
		AppHost.run(8000);
		// After the dismiss, the suggestions delta from the epoch must be empty on the server.
		assertEquals(0, delta(new ServerUser(TestSession.EMAIL), "getDeltaSuggestedColleagues").getJSONArray("suggestedColleagues").length());
		assertTrue(AppHost.runUntil(() -> !listText(main, R.id.colllist_list).contains("Grace Kim"), 10000));
	}

	@Test
	public void inviteManuallyAndFromContacts() throws Exception {
		Activity main = openColleagues();
		TestSession.menu(main, R.id.msgthread_colleagues_menu);
		// AppHost.run returns the activity on top, here the invite screen opened by the menu item.
		Activity invite = AppHost.run(5000);
		TestSession.type(invite, R.id.to_field, "ravi.shah@clinic.example");
		TestSession.click(invite, R.id.invite_btn);
		AppHost.run(8000);
		// A manual invite counts as sent once the server's outbox holds mail to that address.
		assertTrue(outboxHas("ravi.shah@clinic.example"));

		// The contacts picker needs READ_CONTACTS granted before HostContacts' entries can be
		// listed.
		shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
		HostContacts.add("Lena", "Ortiz", "lena.ortiz@clinic.example", "6175550177");
		HostContacts.add("Marta", "Silva", "marta.silva@clinic.example", "6175550188");
		TestSession.menu(main, R.id.msgthread_colleagues_menu);
		invite = AppHost.run(5000);
		TestSession.click(invite, R.id.add_from_contacts_btn);
		Activity picker = AppHost.run(5000);
		String people = listText(picker, R.id.list);
		assertTrue(people, people.contains("Lena Ortiz") && people.contains("Marta Silva"));
		pickRow(picker, R.id.list, "Lena Ortiz");
		// The dialog tagged "dd" lists the ways to reach the chosen contact; its decor view is
		// searched like a screen.
		View methods = dialog(picker, "dd").getDialog().getWindow().getDecorView();
		pickRow(methods, R.id.list, "lena.ortiz@clinic.example");
		TestSession.tap(methods.findViewById(R.id.positive_button));
		AppHost.run(3000);
		TestSession.click(invite, R.id.invite_btn);
		AppHost.run(8000);
		assertTrue(outboxHas("lena.ortiz@clinic.example"));

		// The list gains a Sent Invitations row once the invites are recorded.
		assertTrue(shows(main, "Sent Invitations"));
		Activity pending = pickRow(main, R.id.colllist_list, "Sent Invitations");
		// Lowercased so the match does not depend on case: Ravi is listed by address, Lena by
		// name.
		String invited = listText(pending, R.id.colllist_list).toLowerCase();
		assertTrue(invited, invited.contains("ravi.shah@clinic.example") && invited.contains("lena ortiz"));
	}

	/**
	 * Scans every mail in the server's outbox; optString yields an empty string when "to" is
	 * missing, so such mail never matches.
	 */
	private static boolean outboxHas(String to) {
		for (JSONObject mail : StandInServer.start().outbox()) {
			if (mail.optString("to").equals(to)) {
				return true;
			}
		}
		return false;
	}

	/** Dana is busy for two hours; Sam's busy hour shows in her list. */
	@Test
	public void availabilityBusyForTwoHours() throws Exception {
		Activity main = TestSession.signIn();
		TestSession.drawer(main, R.id.drawer_availability);
		AppHost.run(1000);
		// The availability sheet's item ids are Availability ordinals, so HR_2.ordinal() selects
		// the two-hour choice.
		pickAction(main, "AvailabilityFragment", Availability.HR_2.ordinal());
		AppHost.run(5000);
		// busyUntil is an absolute time in ms, so subtracting now gives how much of the busy time
		// is left.
		long busyFor = StandInServer.start().user(TestSession.EMAIL).getLong("busyUntil") - System.currentTimeMillis();
		// Two hours are 7,200,000 ms; the lower bound of 7,140,000 allows up to one minute to pass
		// between the server setting the value and this check.
		assertTrue(busyFor > 119 * 60000 && busyFor <= 120 * 60000);
		assertEquals("Busy for 2 hours", ((TextView) main.findViewById(R.id.drawer_availability)).getText().toString());

		// Sam marks himself busy for 60 minutes from his own account; the drawer switch then loads
		// the list with his busy state.
		new ServerUser("sam.lee@app.example").call("colleague", "setBusyUntil", new JSONObject().put("busyForMinutes", "60"));
		TestSession.drawer(main, R.id.drawer_colleagues);
		AppHost.run(5000);
		assertTrue(shows(main, "Sam Lee\nCardiology\nBusy"));
	}

	private static Activity openColleagues() throws Exception {
		return openColleagues(TestSession.EMAIL);
	}

	private static Activity openColleagues(String email) throws Exception {
		Activity main = TestSession.signIn(email);
		TestSession.drawer(main, R.id.drawer_colleagues);
		// Returns the top activity once the colleague screen has opened.
		return AppHost.run(10000);
	}

	/** What the server answers the user's delta sync from the start. */
	static JSONObject delta(ServerUser who, String action) throws Exception {
		// The action names which delta to fetch; GroupsTest uses this for groups as well.
		return who.call("colleague", action, new JSONObject().put("deltaBasisDate", "1970-01-01T00:00:00.000+0000"));
	}

	/** The user's colleague record for that member, as the server holds it. */
	private static JSONObject colleague(ServerUser who, int userId) throws Exception {
		// Returns the first record whose userId matches, or null when there is none; callers then
		// read fields from it directly.
		JSONArray all = delta(who, "getDeltaColleagues").getJSONArray("colleagues");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).optInt("userId") == userId) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	/** Runs until the colleague list shows the text (its syncs run when the server announces changes). */
	private static boolean shows(Activity main, String text) {
		// Polls for up to 15000 ms, so a sync that lands late still passes.
		return AppHost.runUntil(() -> listText(main, R.id.colllist_list).contains(text), 15000);
	}

	/**
	 * Builds every adapter row afresh with getView(i, null, list), so rows scrolled off screen
	 * count too, unlike row.
	 */
	static String listText(Activity a, int listId) {
		ListView list = (ListView) a.findViewById(listId);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row adds its visible texts, one per line; for example a row with name and
			// department adds "Sam Lee\nCardiology\n".
			out.append(texts(list.getAdapter().getView(i, null, list)));
		}
		return out.toString();
	}

	/** Taps the row showing the text; returns the screen on top afterwards. */
	static Activity pickRow(Activity a, int listId, String text) {
		// Searches the whole window, so the row can also sit inside a view hierarchy reached from
		// the activity.
		return pickRow(a.getWindow().getDecorView(), listId, text);
	}

	/**
	 * Picks the first row whose text contains the given text; the error carries the whole screen's
	 * text so a failure shows what was there.
	 */
	static Activity pickRow(View screen, int listId, String text) {
		ListView list = (ListView) screen.findViewById(listId);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (texts(v).contains(text)) {
				TestSession.pick(list, i);
				return AppHost.run(5000);
			}
		}
		throw new AssertionError("no row " + text + "\n" + texts(screen));
	}

	/** The row on screen showing the text. */
	static View row(ListView list, String text) {
		// Only looks at laid-out children, so the view returned is attached and its buttons can be
		// tapped, which a view fresh from getView would not be.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** Picks the action with that text from the action sheet shown under the tag. */
	static void pickAction(Activity a, String tag, int textId) {
		// Matches on the adapter's item id, which must equal the given id: a string resource id
		// for most sheets, an ordinal for the availability sheet.
		ListView sheet = (ListView) dialog(a, tag).getDialog().findViewById(R.id.list);
		for (int i = 0; i < sheet.getAdapter().getCount(); i++) {
			if (sheet.getAdapter().getItemId(i) == textId) {
				TestSession.pick(sheet, i);
				AppHost.run(1000);
				return;
			}
		}
		throw new AssertionError("no action " + textId);
	}

	/**
	 * Returns null when no fragment has that tag; the activity must be a FragmentActivity, or the
	 * cast fails.
	 */
	static DialogFragment dialog(Activity a, String tag) {
		return (DialogFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * Walks the tree depth first and writes each visible TextView's text followed by a newline;
	 * visibility is checked on each TextView itself.
	 */
	static String texts(View v) {
		StringBuilder out = new StringBuilder();
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
			out.append(((TextView) v).getText()).append('\n');
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			out.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return out.toString();
	}
}
