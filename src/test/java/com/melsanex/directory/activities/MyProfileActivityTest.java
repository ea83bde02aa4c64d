/*
 * Drives the user's own directory profile as a person would: sign in, open the profile from the
 * drawer, go through its edit screens and pickers, then check both what the server stored for the
 * user and what the profile screen shows. Every step waits until the expected screen is on top of
 * AppHost before the next tap, so each test follows one ordered path of screens. The tests share
 * static state, and setUp resets it before each one.
 */
package com.melsanex.directory.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.melsanex.directory.R;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.stm.TestSession;

import standin.host.AppHost;
import standin.server.StandInServer;

/** My directory profile opened from the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileActivityTest {

	@Before
	public void setUp() {
		// Rebuilds the PDBridge singleton, clears the monitors of PDBaseActivity and initializes
		// the provider directory again, because these statics outlast each test's application.
		PDLaunchActivityTest.freshProcess();
	}

	/**
	 * Opens the profile of the default seeded doctor, whose stored record the stored helper reads.
	 */
	private static Activity openMyProfile() throws Exception {
		return openMyProfile(TestSession.EMAIL);
	}

	/**
	 * signIn resets the server and returns the main screen, whose drawer tile opens the profile.
	 */
	private static Activity openMyProfile(String email) throws Exception {
		TestSession.drawer(TestSession.signIn(email), com.melsanex.stm.R.id.drawer_profile_icon);
		// Waiting for the "Practice Info" text as well as the class means the returned screen
		// already shows its loaded data, not just the activity.
		assertTrue(AppHost.runUntil(() -> AppHost.top() instanceof MyProfileActivity
				&& AppHost.screenText(AppHost.top()).contains("Practice Info"), 10000));
		return AppHost.top();
	}

	/** Taps the button and runs until the screen it leads to is on top. */
	private static <T extends Activity> T open(Activity screen, int button, Class<T> next) {
		TestSession.click(screen, button);
		// The message is the screen on top, so a timeout reports where navigation actually
		// stopped.
		assertTrue(String.valueOf(AppHost.top()), AppHost.runUntil(() -> next.isInstance(AppHost.top()), 10000));
		// Extra run time after the switch lets the new screen finish loading before the caller
		// reads it.
		AppHost.run(2000);
		return next.cast(AppHost.top());
	}

	/** Types into the picker's search box, checks the list narrowed to one item, and picks it. */
	private static void pick(int box, int list, String typed, String expected) {
		Activity picker = AppHost.top();
		// A box of 0 skips typing; this is for lists that are already narrowed, such as a state's
		// residencies.
		if (box != 0) {
			TestSession.type(picker, box, typed);
		}
		ListView items = picker.findViewById(list);
		// The result of this wait is not checked; the assertion below fails with the picker's
		// texts if the list did not narrow to one row.
		AppHost.runUntil(() -> items.getCount() == 1, 5000);
		AppHost.run(1000);
		assertEquals(AppHost.screenText(picker), 1, items.getCount());
		assertTrue(AppHost.screenText(picker), AppHost.screenText(picker).contains(expected));
		TestSession.pick(items, 0);
		// Waits until the picker is gone, so the caller's next tap lands on the screen it returns
		// to.
		AppHost.runUntil(() -> AppHost.top() != picker, 5000);
		AppHost.run(2000);
	}

	private static JSONObject stored() {
		// Reads only the default user; optJSONObject yields null if that user has no profile yet.
		return StandInServer.start().user(TestSession.EMAIL).optJSONObject("profile");
	}

	@Test
	public void editedBasicInfoAndPracticeAreSavedAndShown() throws Exception {
		Activity profile = openMyProfile();
		assertTrue(AppHost.screenText(profile).contains("Back Bay Internal Medicine"));

		Activity basic = open(profile, R.id.editbasic_btn, MyProfileEditBasicActivity.class);
		open(basic, R.id.add_language_cell, EditBasicLanguageActivity.class);
		pick(R.id.searchBox, R.id.list, "fre", "French");
		open(basic, R.id.secondary_specialty_add_group, SelectSpecialtyInUseActivity.class);
		pick(R.id.searchBox, R.id.list, "card", "Cardiology");
		// The test keeps tapping the earlier profile reference after saving, so it relies on the
		// save returning to that same screen.
		open(basic, R.id.save_btn, MyProfileActivity.class);

		Activity practice = open(profile, R.id.editpractice_btn, MyProfileEditPracticeActivity.class);
		open(practice, R.id.type, PracticeTypeListActivity.class);
		// The type list is a plain list without a search box; row 4 is checked below as
		// practiceTypeId 4 and shown as "Clinic".
		TestSession.pick(AppHost.top().findViewById(R.id.typeslist), 4);
		// Picking a type closes the list by itself, so the wait compares identity with the
		// practice screen instead of calling open.
		AppHost.runUntil(() -> AppHost.top() == practice, 5000);
		open(practice, R.id.add_insurance_cell, PracticeInsurancesListActivity.class);
		pick(R.id.searchBox, R.id.list, "cig", "Cigna");
		// The city search looks up city names only: digits list nothing.
		open(practice, R.id.cityState, StateCitySearchActivity.class);
		TestSession.type(AppHost.top(), R.id.searchView, "021");
		AppHost.run(3000);
		assertEquals(0, ((ListView) AppHost.top().findViewById(R.id.list)).getCount());
		pick(R.id.searchView, R.id.list, "Camb", "Cambridge, MA");
		// The zip is typed on the practice screen after the city pick; it shows up later as
		// "Cambridge, MA 02139".
		TestSession.type(practice, R.id.zip, "02139");
		// A hospital is chosen among those of the state picked first.
		open(practice, R.id.add_hospital_affiliation_cell, MyProfileEditNetworksStatesListActivity.class);
		// Row 1 of the states list sets which hospitals the search that follows offers.
		TestSession.pick(AppHost.top().findViewById(R.id.statesContainer), 1);
		AppHost.runUntil(() -> AppHost.top() instanceof AffiliationsAndResidenciesSearchActivity, 5000);
		pick(R.id.searchBox, R.id.searchItems, "Mass", "Massachusetts General Hospital");
		open(practice, R.id.save_btn, MyProfileActivity.class);

		JSONObject saved = stored();
		// The lists compare as JSON text, so order counts: each newly picked id must come after
		// the ids already there.
		assertEquals("[1,4,2]", saved.get("spokenLanguagesIdList").toString());
		assertEquals(3, saved.getInt("secondarySpecialtyId"));
		assertEquals(4, saved.getInt("practiceTypeId"));
		assertEquals("[1,4,3]", saved.get("acceptedInsuranceIdList").toString());
		assertEquals("[1,2]", saved.get("hospitalAffiliationIdList").toString());
		assertEquals("Cambridge", saved.getString("practiceCity"));
		String shown = AppHost.screenText(AppHost.top());
		for (String s : new String[] {"English, Spanish, French", "Cardiology", "Clinic", "Cambridge, MA 02139",
				"Aetna, Cigna, Medicare", "Massachusetts General Hospital"}) {
			assertTrue(s + " in\n" + shown, shown.contains(s));
		}
	}

	@Test
	public void editedNetworksAndInterestsAreSavedAndShown() throws Exception {
		Activity profile = openMyProfile();
		Activity networks = open(profile, R.id.editnetworks_btn, MyProfileEditNetworksActivity.class);
		open(networks, R.id.add_professional_organization_cell, SelectProfessionalOrganizationActivity.class);
		pick(R.id.searchBox, R.id.list, "cardio", "American College of Cardiology");
		open(networks, R.id.add_residency_cell, MyProfileEditNetworksStatesListActivity.class);
		// A different state row than in the hospital test; its residency list already holds a
		// single entry, so nothing is typed.
		TestSession.pick(AppHost.top().findViewById(R.id.statesContainer), 2);
		AppHost.runUntil(() -> AppHost.top() instanceof AffiliationsAndResidenciesSearchActivity, 5000);
		pick(0, R.id.searchItems, "", "Mount Sinai Cardiology");
		open(networks, R.id.save_btn, MyProfileActivity.class);
		Activity interests = open(profile, R.id.editinterests_btn, MyProfileEditInterestsActivity.class);
		TestSession.type(interests, R.id.clinicalInterests, "Diabetes care, obesity");
		open(interests, R.id.save_btn, MyProfileActivity.class);

		JSONObject saved = stored();
		assertEquals("[3,2]", saved.get("professionalAssociationIdList").toString());
		// residencyId is held as a string, so it is compared with "3", not 3.
		assertEquals("3", saved.getJSONArray("residencyList").getJSONObject(0).getString("residencyId"));
		assertEquals("Diabetes care, obesity", saved.getString("clinicalInterests"));
		String shown = AppHost.screenText(AppHost.top());
		for (String s : new String[] {">> American College of Cardiology", ">> Mount Sinai Cardiology", "Diabetes care, obesity"}) {
			assertTrue(s + " in\n" + shown, shown.contains(s));
		}
	}

	/** A verified physician without a profile: it is claimed with their public listing, whose practice data they import. */
	@Test
	public void claimedProfileImportsThePublicPracticeData() throws Exception {
		// A seeded user who has no profile yet, so the screen offers to import the public listing.
		Activity profile = openMyProfile("priya.nair@app.example");
		assertTrue(AppHost.runUntil(() -> profile.findViewById(R.id.import_practice_section).isShown(), 10000));
		assertTrue(AppHost.screenText(profile).contains(">> Boston Medical Center"));
		TestSession.click(profile, R.id.accept_practice_btn);
		assertTrue(AppHost.runUntil(() -> !profile.findViewById(R.id.import_practice_section).isShown()
				&& AppHost.screenText(profile).contains("Fenway Children's Clinic"), 10000));

		// getJSONObject, unlike stored's opt call, throws if accepting the listing created no
		// profile.
		JSONObject saved = StandInServer.start().user("priya.nair@app.example").getJSONObject("profile");
		assertEquals("1306849450", saved.getString("publicProfileNpi"));
		assertEquals("Fenway Children's Clinic", saved.getString("practiceName"));
		assertEquals("[1]", saved.get("hospitalAffiliationIdList").toString());
		assertEquals(false, saved.getBoolean("promptImportPractice"));
	}

	/** The PIN lock is held off while the user picks a photo in the gallery, and only then: backing out gives it back. */
	@Test
	public void photoPickLeftWithoutAPhotoGivesThePinLockBack() throws Exception {
		Activity basic = open(openMyProfile(), R.id.editbasic_btn, MyProfileEditBasicActivity.class);
		shadowOf(AppHost.app()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
		TestSession.click(basic, R.id.photo);
		AppHost.run(2000);
		DialogFragment dialog = (DialogFragment) ((MyProfileEditBasicActivity) basic).getSupportFragmentManager().findFragmentByTag("select_image");
		TestSession.pick(dialog.getView().findViewById(R.id.dialog_list), 0); // Gallery
		AppHost.run(2000);
		// AppHost.EXTERNAL holds the intents sent outside the app, and the last one is the gallery
		// request just made.
		Intent gallery = AppHost.EXTERNAL.get(AppHost.EXTERNAL.size() - 1);
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		assertTrue(PDBridge.getInstance().getShouldPinTempDisabled());
		// A cancelled result with no data is the path where no photo comes back; the flag must
		// still be cleared.
		AppHost.answer(gallery, Activity.RESULT_CANCELED, null);
		AppHost.run(2000);
		assertFalse(PDBridge.getInstance().getShouldPinTempDisabled());
	}

	@Test
	public void optOutHidesTheProfileFromTheDirectory() throws Exception {
		Activity profile = openMyProfile();
		TestSession.click(profile, R.id.directory_opt_settings_button);
		AppHost.run(2000);
		DialogFragment dialog = (DialogFragment) ((MyProfileActivity) profile).getSupportFragmentManager().findFragmentByTag("opt_out_dialog");
		// Row 1 of the dialog opts out, which the check below confirms as optedInDirectory false.
		TestSession.pick(dialog.getView().findViewById(R.id.dialog_list), 1);
		AppHost.run(5000);
		assertEquals(false, stored().getBoolean("optedInDirectory"));
		assertTrue(AppHost.screenText(profile).contains(profile.getString(R.string.directory_optout_dialog_status_private)));

		profile.onBackPressed();
		// AppHost.run returns the screen on top once it has run, so the drawer is opened on the
		// main screen reached by going back.
		TestSession.drawer(AppHost.run(5000), com.melsanex.stm.R.id.drawer_provider_directory);
		Activity search = AppHost.run(10000);
		TestSession.type(search, R.id.searchText, "Reyes");
		AppHost.run(5000);
		// In PDLaunchActivityTest the same name finds one provider, so "No providers found" here
		// comes from the opt-out.
		assertTrue(AppHost.screenText(search).contains("No providers found"));
	}
}
