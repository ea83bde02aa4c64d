package com.melsanex.directory.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import com.melsanex.directory.R;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.TestSession;

import standin.host.AppHost;
import standin.server.StandInServer;

/** The provider directory opened from the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class PDLaunchActivityTest {

	/**
	 * As in a new process: the directory's bridge and the monitors of its screens live in statics,
	 * which outlast a test's application here; they are set up again for this test's application.
	 */
	@Before
	public void setUp() {
		freshProcess();
	}

	static void freshProcess() {
		ReflectionHelpers.setStaticField(PDBridge.class, "INSTANCE", ReflectionHelpers.callConstructor(PDBridge.class));
		ReflectionHelpers.<List<?>>getStaticField(PDBaseActivity.class, "monitors").clear();
		STAppControl.getInstance().initializeProviderDirectory();
	}

	private static Activity openDirectory() throws Exception {
		TestSession.drawer(TestSession.signIn(), com.melsanex.stm.R.id.drawer_provider_directory);
		return AppHost.run(10000);
	}

	/** Types into the search box; returns the results list. */
	private static ListView search(Activity screen, String text) {
		TestSession.type(screen, R.id.searchText, text);
		AppHost.run(1000);
		AppHost.runUntil(() -> screen.findViewById(R.id.progress).getVisibility() != View.VISIBLE, 10000);
		AppHost.run(1000);
		return screen.findViewById(R.id.results_list);
	}

	/** Results shown, without the paging footer. */
	private static int found(ListView results) {
		return results.getCount() - results.getFooterViewsCount();
	}

	private static String favourites() {
		return String.valueOf(StandInServer.start().user(TestSession.EMAIL).optJSONArray("favorites"));
	}

	@Test
	public void searchOpensProfileMapAndFavourites() throws Exception {
		Activity search = openDirectory();
		assertTrue(search instanceof SmartSearchSingleFieldActivity);
		ListView results = search(search, "Lee");
		assertEquals(1, found(results));
		TestSession.pick(results, 0);
		assertTrue(AppHost.runUntil(() -> AppHost.top() instanceof ProfileViewActivity
				&& AppHost.screenText(AppHost.top()).contains("Cambridge Heart"), 10000));
		Activity profile = AppHost.top();

		// The marker comes once the platform geocoder has answered (the host has none: after its 15 s timeout).
		TestSession.click(profile, R.id.map_btn);
		for (int i = 0; i < 250 && !AppHost.screenText(AppHost.top()).contains("Sam Lee\nCambridge Heart, 1 Main Street"); i++) {
			AppHost.run(200);
			Thread.sleep(100);
		}
		assertTrue(AppHost.top() instanceof PhysicianProfileMapActivity);
		assertTrue(AppHost.screenText(AppHost.top()).contains("Sam Lee\nCambridge Heart, 1 Main Street, Cambridge, MA 02139"));
		AppHost.top().onBackPressed();
		AppHost.run(3000);

		Button favourite = profile.findViewById(R.id.favorite_btn);
		TestSession.tap(favourite);
		AppHost.runUntil(favourite::isEnabled, 10000);
		assertEquals("[\"P1002:1\"]", favourites());
		assertEquals("Remove Favorite", favourite.getText().toString());
		TestSession.tap(favourite);
		AppHost.runUntil(favourite::isEnabled, 10000);
		assertEquals("[]", favourites());
		assertEquals("Add Favorite", favourite.getText().toString());
	}

	/** A name typed with a space right after it is searched for. */
	@Test
	public void nameTypedWithASpaceAfterItIsSearchedFor() throws Exception {
		Activity search = openDirectory();
		TestSession.type(search, R.id.searchText, "Lee");
		assertEquals(1, found(search(search, "Lee ")));
	}

	@Test
	public void noMatchShowsInviteAndEmptySearchShowsPrompt() throws Exception {
		Activity search = openDirectory();
		// The opted-out provider is not found: the empty view offers an invitation.
		assertEquals(0, found(search(search, "Lopez")));
		assertEquals(View.VISIBLE, search.findViewById(R.id.emptytxt).getVisibility());
		assertTrue(AppHost.screenText(search).contains("Invite a Colleague"));
		assertEquals(1, found(search(search, "Reyes")));
		// Blank text drops the results and shows the prompt again.
		assertEquals(0, found(search(search, "  ")));
		assertEquals(View.VISIBLE, search.findViewById(R.id.initialSearchPrompt).getVisibility());
		assertEquals(View.GONE, search.findViewById(R.id.emptytxt).getVisibility());
	}
}
