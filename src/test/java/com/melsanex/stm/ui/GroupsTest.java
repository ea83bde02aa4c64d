/*
 * Exercises groups: creating one with a member, renaming it, adding and removing members, deleting
 * it, keeping the member picker across a recreated screen, and starting a chat with a group.
 * Screens are driven through TestSession and ColleaguesTest's row helpers, and every change is
 * checked against the server's groups delta through members. That helper returns a group's member
 * list as JSON text of user ids, for example "[32,33]", or null when no group has the name.
 * forgetUser clears the static user after each test.
 */
package com.melsanex.stm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.melsanex.epocfilemanager.EPOCFileManager;
import com.melsanex.stm.R;
import com.melsanex.stm.ServerUser;
import com.melsanex.stm.TestSession;
import com.melsanex.stm.user.STUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

	/**
	 * Static state would otherwise carry this test's user into the next test.
	 */
	@After
	public void forgetUser() {
		STUser.setCurrentUser(null);
		EPOCFileManager.setContext(null);
	}

	@Test
	public void createRenameEditMembersAndDelete() throws Exception {
		Activity main = openGroups();
		// Naming the group leads to the member picker; option1 saves the chosen members.
		TestSession.menu(main, R.id.new_group);
		Activity add = AppHost.run(5000);
		TestSession.type(add, R.id.group_name, "Night shift");
		TestSession.click(add, R.id.positive_button);
		AppHost.run(3000);
		ColleaguesTest.pickRow(add, R.id.colllist_list, "Sam Lee");
		TestSession.click(add, R.id.option1_button);
		assertEquals(MsgThreadActivity.class, AppHost.run(10000).getClass());
		// Sam is user 32, so the new group holds only him.
		assertEquals("[32]", members("Night shift"));

		Activity details = ColleaguesTest.pickRow(main, R.id.list, "Night shift");
		// Actions open on the top activity, so AppHost.top is used for the rename form rather than
		// the details screen.
		editAction(details, R.string.group_rename);
		TestSession.type(AppHost.top(), R.id.group_name, "Day team");
		TestSession.click(AppHost.top(), R.id.positive_button);
		AppHost.run(8000);
		assertEquals("[32]", members("Day team"));

		editAction(details, R.string.group_edit_member_title);
		Activity edit = AppHost.top();
		ColleaguesTest.pickRow(edit, R.id.colllist_list, "Priya Nair");
		TestSession.click(edit, R.id.option1_button);
		AppHost.run(8000);
		// Adding Priya, user 33, keeps Sam and appends her.
		assertEquals("[32,33]", members("Day team"));

		editAction(details, R.string.group_edit_member_title);
		// Tapping the member cell opens the removal list, where a row's remove button marks the
		// member and option2 saves.
		TestSession.click(AppHost.top(), R.id.group_member_cell_layout);
		Activity remove = AppHost.run(5000);
		TestSession.tap(ColleaguesTest.row((ListView) remove.findViewById(R.id.list), "Sam Lee").findViewById(R.id.remove_group_members));
		AppHost.run(3000);
		TestSession.click(remove, R.id.option2_button);
		AppHost.run(8000);
		// Only Priya, user 33, is left after Sam is removed.
		assertEquals("[33]", members("Day team"));

		editAction(details, R.string.group_delete);
		// Deleting asks for confirmation in the dialog tagged DELETE_CONFIRMATION.
		TestSession.tap(ColleaguesTest.dialog(details, "GroupDetailsActivity.DELETE_CONFIRMATION").getDialog().findViewById(R.id.dialog_positive));
		assertEquals(MsgThreadActivity.class, AppHost.run(8000).getClass());
		// members returns null because the server no longer has a group of that name.
		assertNull(members("Day team"));
		// equals rather than contains: the list must hold just the Care team row, with its two
		// lines, so any leftover group fails.
		assertTrue(AppHost.runUntil(() -> ColleaguesTest.listText(main, R.id.list).equals("Care team\n2\n"), 10000));
	}

	/** Turning the phone while picking the members of a new group keeps the screen; the group is made. */
	@Test
	public void membersPickedAfterTurningTheScreenAreSaved() throws Exception {
		TestSession.menu(openGroups(), R.id.new_group);
		Activity add = AppHost.run(5000);
		TestSession.type(add, R.id.group_name, "Night shift");
		TestSession.click(add, R.id.positive_button);
		AppHost.run(3000);
		// recreate replaces the activity, as turning the phone does; the identity check shows a
		// new instance came up.
		add.recreate();
		Activity turned = AppHost.run(3000);
		assertTrue(turned != add);
		ColleaguesTest.pickRow(turned, R.id.colllist_list, "Sam Lee");
		TestSession.click(turned, R.id.option1_button);
		assertEquals(MsgThreadActivity.class, AppHost.run(10000).getClass());
		assertEquals("[32]", members("Night shift"));
	}

	@Test
	public void pickGroupToStartConversation() throws Exception {
		Activity details = ColleaguesTest.pickRow(openGroups(), R.id.list, "Care team");
		// Starting a chat from the group opens a conversation already addressed to it.
		TestSession.click(details, R.id.new_chat);
		Activity conv = AppHost.run(8000);
		assertTrue(AppHost.screenText(conv).contains("Care team"));
		TestSession.type(conv, R.id.msgbody_body, "Team huddle at noon");
		TestSession.click(conv, R.id.msgbody_send);
		AppHost.run(10000);
		// A delta from the epoch returns every thread and message, so the text sent above must
		// appear in it.
		JSONObject sync = new ServerUser(TestSession.EMAIL).call("securemessaging", "getDeltaThreadsAndMessages",
				new JSONObject().put("deltaBasisDate", "1970-01-01T00:00:00.000+0000"));
		assertTrue(sync.toString().contains("Team huddle at noon"));
	}

	private static Activity openGroups() throws Exception {
		Activity main = TestSession.signIn();
		TestSession.drawer(main, R.id.drawer_groups);
		return AppHost.run(10000);
	}

	/** The members of the user's group of that name as the server holds them, or null. */
	private static String members(String name) throws Exception {
		// Returns the first group with that exact name.
		JSONArray groups = ColleaguesTest.delta(new ServerUser(TestSession.EMAIL), "getDeltaGroupsAndMembers").getJSONArray("groupList");
		for (int i = 0; i < groups.length(); i++) {
			if (groups.getJSONObject(i).getString("groupName").equals(name)) {
				return groups.getJSONObject(i).getJSONArray("memberList").toString();
			}
		}
		return null;
	}

	/** Taps Edit on the group's screen and picks one of the actions. */
	private static void editAction(Activity details, int action) {
		// The toolbar's edit item must show the label "Edit" as its action view before it is
		// tapped.
		View edit = ((Toolbar) details.findViewById(R.id.toolbar)).getMenu().findItem(R.id.group_edit).getActionView();
		assertEquals("Edit", ((TextView) edit).getText().toString());
		TestSession.menu(details, R.id.group_edit);
		AppHost.run(1000);
		// The action id is a string resource id, matched against the sheet's item ids.
		ColleaguesTest.pickAction(details, "GroupDetailsActivity.EditGroupDialog", action);
		AppHost.run(5000);
	}
}
