package com.melsanex.directory.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.melsanex.directory.DirectorySetup;
import com.melsanex.directory.R;
import com.melsanex.directory.data.Named;
import com.melsanex.directory.data.adapters.FilterableMultiSelectAdaptor.SelectableItem;
import com.melsanex.stm.TestSession;

import standin.host.AppHost;
import standin.host.EssentialsHost;
import standin.server.StandInServer;

/** The directory as the other host app opens it: the pager's search, favourites and profile setup. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryPagerActivityTest {

	@Before
	public void setUp() {
		PDLaunchActivityTest.freshProcess();
	}

	private static Activity openDirectory(String email) throws Exception {
		EssentialsHost.launchDirectory(TestSession.signIn(email));
		assertTrue(AppHost.runUntil(() -> AppHost.top() instanceof DirectoryPagerActivity, 10000));
		return AppHost.run(2000);
	}

	private static void tap(View view) {
		TestSession.tap(view);
		AppHost.run(2000);
	}

	private static void type(Activity screen, int id, String text) {
		TestSession.type(screen, id, text);
		AppHost.run(2000);
	}

	/** Scrolls to the row and taps it. */
	private static void tapRow(ListView list, int position) {
		list.setSelection(position);
		AppHost.run(500);
		TestSession.pick(list, position);
		AppHost.run(2000);
	}

	/** Taps the row of the item named so. */
	private static void tapRow(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof SelectableItem) {
				item = ((SelectableItem<?>) item).getWrappedItem();
			}
			if (name.equals(item instanceof Named ? ((Named) item).getDisplayName() : item)) {
				tapRow(list, i);
				return;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	/** Types into the picker's search box and picks the item named so. */
	private static void pick(int box, String typed, String name) {
		type(AppHost.top(), box, typed);
		tapRow((ListView) AppHost.top().findViewById(R.id.list), name);
	}

	private static ListView dialogList(Activity screen, String tag) {
		DialogFragment dialog = (DialogFragment) ((PDBaseActivity) screen).getSupportFragmentManager().findFragmentByTag(tag);
		return dialog.getView().findViewById(R.id.dialog_list);
	}

	private static void tapTab(Activity pager, String title) {
		ViewGroup tabs = pager.findViewById(R.id.pager_title_strip);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			if (tabs.getChildAt(i) instanceof TextView && title.contentEquals(((TextView) tabs.getChildAt(i)).getText())) {
				tap(tabs.getChildAt(i));
			}
		}
	}

	/** Searches by last name and the other fields filled; returns the results once Sam Lee is among them. */
	private static ListView search(Activity pager, String lastName) {
		type(pager, R.id.lastName, lastName);
		tap(pager.findViewById(R.id.searchButton));
		assertTrue(AppHost.runUntil(() -> AppHost.screenText(AppHost.top()).contains("Sam Lee\nCardiology"), 10000));
		return AppHost.top().findViewById(R.id.results_list);
	}

	/** Opens the first result: row 0 is the header for reporting an issue with the results. */
	private static Activity openFirst(ListView results) {
		tapRow(results, 1);
		assertTrue(AppHost.runUntil(() -> AppHost.top() instanceof ProfileViewActivity
				&& AppHost.screenText(AppHost.top()).contains("Cambridge Heart"), 10000));
		return AppHost.top();
	}

	@Test
	public void searchByNameSpecialtyAndPlaceShowsTheMatchesAndOpensAProfile() throws Exception {
		Activity pager = openDirectory(TestSession.EMAIL);
		tap(pager.findViewById(R.id.specialty_view));
		pick(R.id.searchBox, "card", "Cardiology");
		tap(pager.findViewById(R.id.location_view));
		pick(R.id.searchView, "021", "02139");
		assertTrue(AppHost.screenText(pager).contains("Cardiology\n02139"));
		// "L" alone would find Lopez too: a paediatrician in New York.
		ListView results = search(pager, "L");
		assertEquals(1, results.getCount() - results.getHeaderViewsCount() - results.getFooterViewsCount());
		openFirst(results).onBackPressed();
		AppHost.run(2000).onBackPressed();
		AppHost.run(2000);

		// The search is kept among the recent ones and runs again from there.
		tapTab(pager, "Recent");
		assertTrue(AppHost.screenText(pager).contains("\"L\"\nSpecialty\nCardiology\nLocation\n02139"));
		tapRow((ListView) pager.findViewById(R.id.recents_list), 0);
		assertTrue(AppHost.runUntil(() -> AppHost.top() instanceof SmartSearchSingleFieldActivity
				&& AppHost.screenText(AppHost.top()).contains("Sam Lee\nCardiology"), 10000));
		results = AppHost.top().findViewById(R.id.results_list);
		assertEquals(1, results.getCount() - results.getHeaderViewsCount() - results.getFooterViewsCount());
	}

	/** The directory database reopened, as a screen brought back with it open does: the next search is kept among the recent ones. */
	@Test
	public void searchAfterTheDatabaseIsReopenedIsKeptAmongTheRecentOnes() throws Exception {
		Activity pager = openDirectory(TestSession.EMAIL);
		DirectorySetup.getInstance().reopenDirectoryDb();
		search(pager, "Lee");
		AppHost.top().onBackPressed();
		AppHost.run(2000);
		tapTab(pager, "Recent");
		assertTrue(AppHost.screenText(pager).contains("\"Lee\""));
	}

	@Test
	public void favouriteAddedFromAProfileIsListedAndDeletedInTheFavouritesTab() throws Exception {
		Activity pager = openDirectory(TestSession.EMAIL);
		Activity profile = openFirst(search(pager, "Lee"));
		tap(profile.findViewById(R.id.favorite_btn));
		AppHost.runUntil(() -> profile.findViewById(R.id.favorite_btn).isEnabled(), 10000);
		profile.onBackPressed();
		AppHost.run(2000).onBackPressed();
		AppHost.run(2000);
		tapTab(pager, "Favorites");
		assertTrue(AppHost.runUntil(() -> AppHost.screenText(pager).contains("Lee, Sam\nCardiology"), 10000));
		assertEquals("[\"P1002:1\"]", String.valueOf(StandInServer.start().user(TestSession.EMAIL).optJSONArray("favorites")));

		tap(pager.findViewById(R.id.editButton));
		Activity edit = AppHost.top();
		tapRow((ListView) edit.findViewById(R.id.fav_list), 0);
		tap(edit.findViewById(R.id.delete_layout));
		assertTrue(AppHost.runUntil(() -> AppHost.top() == pager && AppHost.screenText(pager).contains("No favorites yet"), 10000));
		assertEquals("[]", String.valueOf(StandInServer.start().user(TestSession.EMAIL).optJSONArray("favorites")));
	}

	/** Turning the phone rebuilds the pager around the tabs it had: a specialty picked afterwards shows in its search. */
	@Test
	public void specialtyPickedAfterThePagerIsRebuiltOnRotationIsShown() throws Exception {
		Activity pager = openDirectory(TestSession.EMAIL);
		pager.recreate();
		Activity rebuilt = AppHost.run(2000);
		assertTrue(rebuilt instanceof DirectoryPagerActivity && rebuilt != pager);
		tap(rebuilt.findViewById(R.id.specialty_view));
		// The picker lists the specialties in use once the server has answered.
		assertTrue(AppHost.runUntil(() -> AppHost.top().findViewById(R.id.searchBox).isShown(), 10000));
		pick(R.id.searchBox, "card", "Cardiology");
		assertEquals("Cardiology", ((TextView) rebuilt.findViewById(R.id.specialty_view)).getText().toString());
	}

	/** Opens My Profile from the pager and taps Set Up Profile; returns the screen that follows. */
	private static Activity setUpProfile(String email) throws Exception {
		tap(openDirectory(email).findViewById(R.id.menu_item_profile));
		assertTrue(AppHost.runUntil(() -> AppHost.top() instanceof SetupSplashActivity, 10000));
		tap(AppHost.top().findViewById(R.id.setup_profile_btn));
		return AppHost.top();
	}

	/** Waits for the setup screen to show its answer button and fill in its data, then taps the button. */
	private static void answer(Class<? extends Activity> screen, int button) {
		assertTrue(AppHost.runUntil(() -> screen.isInstance(AppHost.top()) && AppHost.top().findViewById(button).isShown(), 10000));
		tap(AppHost.run(2000).findViewById(button));
	}

	/** A physician not yet verified as one, without a directory profile. */
	@Test
	public void physicianWithoutAProfileIsVerifiedAndCreatesOne() throws Exception {
		Activity verify = setUpProfile("lena.ortiz@app.example");
		assertTrue(verify instanceof SetupVerifyPhysicianActivity);
		type(verify, R.id.lastname, "Ortiz");
		tap(verify.findViewById(R.id.country));
		pick(R.id.searchBox, "united s", "United States of America");
		tap(verify.findViewById(R.id.state));
		tapRow(dialogList(verify, "select_state"), "Massachusetts");
		tap(verify.findViewById(R.id.school));
		pick(R.id.searchBox, "harv", "Harvard Medical School");
		tap(verify.findViewById(R.id.gradyear));
		tapRow(dialogList(verify, "grad_year"), "2005");
		tap(verify.findViewById(R.id.dob));
		DatePickerDialog date = (DatePickerDialog) ((DialogFragment) ((PDBaseActivity) verify).getSupportFragmentManager().findFragmentByTag("date_picker")).getDialog();
		date.getDatePicker().updateDate(1979, 10, 2);
		tap(date.getButton(DialogInterface.BUTTON_POSITIVE));
		tap(verify.findViewById(R.id.menu_item));

		answer(SetupEpocDataActivity.class, R.id.button_yes);
		assertTrue(AppHost.runUntil(() -> AppHost.top() instanceof MyProfileActivity
				&& AppHost.screenText(AppHost.top()).contains("Neurology"), 10000));
		JSONObject user = StandInServer.start().user("lena.ortiz@app.example");
		assertEquals("1720394856", user.getString("npi"));
		assertTrue(user.getJSONObject("profile").getBoolean("hasProfile"));
	}

	/** The date of birth picked after the screen turned while the picker was open is taken. */
	@Test
	public void dateOfBirthPickedAfterTurningTheScreenIsShown() throws Exception {
		Activity verify = setUpProfile("lena.ortiz@app.example");
		tap(verify.findViewById(R.id.dob));
		verify.recreate();
		Activity turned = AppHost.run(2000);
		assertTrue(turned != verify);
		DatePickerDialog date = (DatePickerDialog) ((DialogFragment) ((PDBaseActivity) turned).getSupportFragmentManager().findFragmentByTag("date_picker")).getDialog();
		date.getDatePicker().updateDate(1979, 10, 2);
		tap(date.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("11-02-1979", ((TextView) turned.findViewById(R.id.dob)).getText().toString());
	}

	/** A verified physician who is neither her public record nor her account data makes a profile of her own. */
	@Test
	public void physicianDecliningTheFoundDataCreatesHerOwnProfile() throws Exception {
		assertTrue(setUpProfile("priya.nair@app.example") instanceof SetupPublicDataActivity);
		answer(SetupPublicDataActivity.class, R.id.button_no);
		answer(SetupEpocDataActivity.class, R.id.button_no);
		Activity create = AppHost.top();
		assertTrue(create instanceof CreateProfileActivity);
		// The new profile is saved hidden, and both screens say so.
		String hidden = create.getString(R.string.directory_optout_dialog_status_private);
		assertTrue(AppHost.screenText(create).contains(hidden));
		type(create, R.id.firstname, "Priya");
		type(create, R.id.lastname, "Nair");
		type(create, R.id.zip, "02139");
		tap(create.findViewById(R.id.save_btn));
		assertTrue(AppHost.runUntil(() -> AppHost.top() instanceof MyProfileActivity
				&& AppHost.screenText(AppHost.top()).contains("Practice\n02139"), 10000));
		assertTrue(!AppHost.top().findViewById(R.id.progress).isShown());
		assertTrue(AppHost.screenText(AppHost.top()).contains(hidden));
		// This host shows the name in a web view above the profile's sections.
		WebView name = AppHost.top().findViewById(R.id.name_and_badge);
		assertTrue(name.isShown() && shadowOf(name).getLastLoadDataWithBaseURL().data.contains("Priya Nair"));
	}

	/** A physician who claims her public record: My Profile says it is hidden, and the directory no longer lists it. */
	@Test
	public void physicianClaimingHerPublicRecordHasItHiddenAsMyProfileSays() throws Exception {
		assertTrue(setUpProfile("priya.nair@app.example") instanceof SetupPublicDataActivity);
		answer(SetupPublicDataActivity.class, R.id.button_yes);
		assertTrue(AppHost.runUntil(() -> AppHost.top() instanceof MyProfileActivity
				&& !AppHost.top().findViewById(R.id.progress).isShown(), 10000));
		assertTrue(AppHost.screenText(AppHost.top()).contains(AppHost.top().getString(R.string.directory_optout_dialog_status_private)));
		AppHost.top().onBackPressed();
		Activity pager = AppHost.run(2000);
		type(pager, R.id.lastName, "Nair");
		tap(pager.findViewById(R.id.searchButton));
		assertTrue(AppHost.runUntil(() -> AppHost.top() instanceof SmartSearchSingleFieldActivity, 10000));
		assertFalse(AppHost.screenText(AppHost.run(3000)).contains("Priya Nair"));
	}
}
