/*
 * Signs in, opens the React Account screen, and then calls the native bridge modules directly the
 * way JavaScript would. The modules are taken from the app's current React context. A single
 * callback appends each module's first answer to one list, so results are read by call position.
 * The calls also open real activities, and each one is finished before the next step. The run ends
 * by renaming and deleting a group, and the test reads the events sent back to JavaScript.
 */
package com.melsanex.stm.reactmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.melsanex.stm.R;
import com.melsanex.stm.TestSession;
import com.melsanex.stm.reactmodule.account.MyAccountNativeBridgeModule;
import com.melsanex.stm.reactmodule.group.GroupBridgeModule;
import com.melsanex.stm.ui.ConversationActivity;
import com.melsanex.stm.ui.GroupDetailsActivity;
import com.melsanex.stm.ui.PinSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.host.AppHost;

/** Plays the JS side of the signed-in React screens: the modules STAppPackage gives the app's React host. */
@RunWith(RobolectricTestRunner.class)
public class STAppPackageTest {

	@Test
	public void userAccountAndGroupModulesDoTheirWork() throws Exception {
		Activity main = TestSession.signIn();
		// Settings is the React "Account" screen: its fragment makes the main screen the modules' activity.
		TestSession.drawer(main, R.id.drawer_settings);
		AppHost.run(3000);
		// The context comes from the application's React host; it exists once the Account screen
		// has loaded.
		ReactContext react = ((ReactApplication) main.getApplication()).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
		List<Object> answers = new ArrayList<>();
		// Answers arrive in call order: 0 is user info, 1 is the location flag, 2 is the group
		// list and 3 is the member list.
		Callback js = args -> answers.add(args[0]);

		UserBridgeModule user = react.getNativeModule(UserBridgeModule.class);
		user.getCurrentUserInfo(js);
		assertEquals("doc@app.example", ((ReadableMap) answers.get(0)).toHashMap().get("email"));
		// Setting the flag and then reading it back shows that the value was stored.
		user.setAllowLocationAccess(false);
		user.isAllowLocationAccess(js);
		assertEquals(false, answers.get(1));

		react.getNativeModule(MyAccountNativeBridgeModule.class).openPasscodeScreen();
		Activity passcode = AppHost.run(5000);
		assertEquals(PinSettingsActivity.class, passcode.getClass());
		// Finishing the PIN screen and running the app returns it to the main screen before the
		// group calls.
		passcode.finish();
		AppHost.run(3000);

		GroupBridgeModule groups = react.getNativeModule(GroupBridgeModule.class);
		groups.getGroupList(js);
		// The first group in the list supplies the name and the id used below.
		Map<?, ?> group = (Map<?, ?>) ((ReadableArray) answers.get(2)).toArrayList().get(0);
		assertEquals("Care team", group.get("groupName"));
		// The id travels as a string into every later group call.
		String id = (String) group.get("id");
		groups.getGroupMembers(id, js);
		assertEquals("[Sam Lee, Priya Nair]", names((ReadableArray) answers.get(3)));
		groups.showNewChatScreen(id);
		Activity chat = AppHost.run(5000);
		assertTrue(chat instanceof ConversationActivity && AppHost.screenText(chat).contains("Care team"));
		chat.finish();
		AppHost.run(3000);

		// Opens the group's details screen, which the rename and delete steps drive through its
		// edit menu.
		groups.didSelectGroup(id);
		Activity details = AppHost.run(5000);
		assertEquals(GroupDetailsActivity.class, details.getClass());
		edit(details, R.string.group_rename);
		// The rename choice opens a screen with a name field and a positive button.
		Activity rename = AppHost.run(3000);
		TestSession.type(rename, R.id.group_name, "Day team");
		TestSession.click(rename, R.id.positive_button);
		AppHost.run(5000);
		edit(details, R.string.group_delete);
		// The delete confirmation is found by its fragment tag, and its positive button confirms.
		TestSession.tap(((DialogFragment) ((FragmentActivity) details).getSupportFragmentManager().findFragmentByTag("GroupDetailsActivity.DELETE_CONFIRMATION"))
				.getDialog().findViewById(R.id.dialog_positive));
		AppHost.run(5000);
		// getSentEvents lists every event sent to JavaScript as Pair entries, in order.
		String events = react.getSentEvents().toString();
		assertTrue(events, events.contains("Pair{groupDidRename {groupName=Day team}}"));
		// endsWith makes the delete event the last one sent; it carries an empty groupName.
		assertTrue(events, events.endsWith("Pair{groupDidDelete {groupName=}}]"));
	}

	/**
	 * Collects each member's fullNameOrInvitationCriteria in list order into the List.toString
	 * form, for example "[A, B]".
	 */
	private static String names(ReadableArray members) {
		List<Object> names = new ArrayList<>();
		for (Object member : members.toArrayList()) {
			names.add(((Map<?, ?>) member).get("fullNameOrInvitationCriteria"));
		}
		return names.toString();
	}

	/** The group screen's edit menu, then one of its actions. */
	private static void edit(Activity details, int action) {
		// Opens the edit menu and then waits for its sheet dialog to show.
		TestSession.menu(details, R.id.group_edit);
		AppHost.run(1000);
		DialogFragment sheet = (DialogFragment) ((FragmentActivity) details).getSupportFragmentManager().findFragmentByTag("GroupDetailsActivity.EditGroupDialog");
		ListView list = (ListView) sheet.getDialog().findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items are matched by comparing each adapter item id with the string resource id
			// passed in as action, so every matching row is picked.
			if (list.getAdapter().getItemId(i) == action) {
				TestSession.pick(list, i);
			}
		}
		AppHost.run(1000);
	}
}
