package com.melsanex.stm.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.melsanex.stm.Chats;
import com.melsanex.stm.R;
import com.melsanex.stm.ServerUser;
import com.melsanex.stm.TestSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import standin.host.AppHost;

/** Sending: new conversations, replies, photos, quick texts, and drafts of sends that failed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the recipient chips measure their names as a device does
public class MsgBodyFragmentTest {

	/**
	 * The topic of the seed conversation that every test opens, matched by title.
	 */
	private static final String ROOM4 = "Patient in room 4";

	/**
	 * Reads the first part of the first message in the server's thread, which the checks below
	 * treat as the one just sent. optString gives "" when that part has no text.
	 */
	private static String newestText(JSONObject thread) throws Exception {
		return thread.getJSONArray("messages").getJSONObject(0).getJSONArray("body").getJSONObject(0).optString("text");
	}

	/**
	 * Types the text into the message body and taps send, then gives the request eight seconds to
	 * finish.
	 */
	private static void send(Activity screen, String text) {
		TestSession.type(screen, R.id.msgbody_body, text);
		TestSession.click(screen, R.id.msgbody_send);
		AppHost.run(8000);
	}

	/** Types into the To field and taps the first colleague it suggests. */
	/** Opens room 4; while the soft keyboard shows, the OS leaves the window's content only the room above it. */
	private static Activity openRoom4WithKeyboard() throws Exception {
		Activity conversation = Chats.open(TestSession.signIn(), ROOM4);
		View content = conversation.findViewById(android.R.id.content);
		// The handler pads the bottom of the content by 300 px while the keyboard shows and
		// removes the padding when it hides, so the layout gets the smaller window a device would
		// give.
		shadowOf((InputMethodManager) conversation.getSystemService(Context.INPUT_METHOD_SERVICE))
				.setSoftInputVisibilityHandler(shown -> content.setPadding(0, 0, 0, shown ? 300 : 0));
		return conversation;
	}

	private static void addRecipient(Activity compose, String typed) {
		// The cursor goes to the end so the typed text follows any chips already there.
		EditText to = TestSession.reachable(compose.findViewById(R.id.newmsg_to1));
		to.setSelection(to.length());
		to.getText().append(typed);
		// Three seconds let the suggestions load before the first one is tapped.
		AppHost.run(3000);
		ListView suggestions = compose.findViewById(R.id.suggestions);
		TestSession.pick(suggestions, 0);
		AppHost.run(2000);
	}

	@Test
	public void newConversationWithTwoColleaguesAndTopicIsCreated() throws Exception {
		Activity main = TestSession.signIn();
		TestSession.menu(main, R.id.msgthread_start_conv);
		Activity compose = AppHost.run(5000);
		addRecipient(compose, "Sam");
		// The leading comma separates the second name from the first chip.
		addRecipient(compose, ", Pri");
		EditText to = compose.findViewById(R.id.newmsg_to1);
		// The field reads both full names joined by the comma, and trim drops any trailing space.
		assertEquals("Sam Lee, Priya Nair", to.getText().toString().trim());
		StringBuilder chips = new StringBuilder();
		// Draws the field onto a canvas that records each drawText run followed by ';'. Two chips
		// drawing one name each give "Sam Lee;Priya Nair;", and a chip drawing its name in pieces
		// or drawing the typed text would give other runs.
		to.draw(new Canvas(Bitmap.createBitmap(to.getWidth(), to.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
				chips.append(text, start, end).append(';');
			}
		});
		assertEquals("each chip shows its name", "Sam Lee;Priya Nair;", chips.toString());
		TestSession.type(compose, R.id.newmsg_subject, "Lab results");
		// A blank message cannot be sent.
		TestSession.type(compose, R.id.msgbody_body, "   ");
		// A body of spaces only leaves the send button disabled.
		assertFalse(compose.findViewById(R.id.msgbody_send).isEnabled());
		send(compose, "Potassium is 5.9");

		// The thread is read as Sam, a recipient, and found by the topic set above.
		JSONObject thread = new ServerUser("sam.lee@app.example").thread("Lab results");
		assertEquals("Potassium is 5.9", newestText(thread));
		assertEquals(3, thread.getJSONArray("participants").length()); // Dana, Sam and Priya
		assertTrue(Chats.bubbles(AppHost.top()).contains("Potassium is 5.9"));
	}

	@Test
	public void replyAndCameraPhotoReachTheServer() throws Exception {
		Activity conversation = Chats.open(TestSession.signIn(), ROOM4);
		send(conversation, "I will be there at 3");
		ServerUser sam = new ServerUser("sam.lee@app.example");
		assertEquals("I will be there at 3", newestText(sam.thread(ROOM4)));

		// The device has a camera app, and the user lets the app use it and the storage.
		shadowOf(AppHost.app()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
				"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA");
		// The camera activity is registered with an ACTION_IMAGE_CAPTURE filter. CATEGORY_DEFAULT
		// is needed for an implicit intent to match it.
		ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
		IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		capture.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(AppHost.app().getPackageManager()).addActivityIfNotPresent(camera);
		shadowOf(AppHost.app().getPackageManager()).addIntentFilterForActivity(camera, capture);
		TestSession.click(conversation, R.id.newmsg_photo_button);
		AppHost.run(2000);
		Chats.pickInDialog(1); // Take Photo
		// The intent the photo choice sent out is the last one in AppHost.EXTERNAL.
		Intent request = AppHost.EXTERNAL.get(AppHost.EXTERNAL.size() - 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());

		// The camera writes its picture where the app asked, through the app's file provider.
		Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A FileProvider attached to the provider found for the URI's authority lets openFile turn
		// the content URI into the app's own file, as it would for a real camera.
		FileProvider files = new FileProvider();
		files.attachInfo(AppHost.app(), AppHost.app().getPackageManager().resolveContentProvider(output.getAuthority(), PackageManager.GET_META_DATA));
		// An 80 x 60 picture, whose width is checked on the server below.
		Bitmap picture = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		try (OutputStream out = new FileOutputStream(files.openFile(output, "w").getFileDescriptor())) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// With EXTRA_OUTPUT set, the picture is in the file, so the result carries an empty
		// intent.
		AppHost.answer(request, Activity.RESULT_OK, new Intent());
		AppHost.run(10000);

		JSONObject photo = sam.thread(ROOM4).getJSONArray("messages").getJSONObject(0).getJSONArray("body").getJSONObject(0);
		assertEquals("attachment", photo.getString("type"));
		// The width the server stores is the 80 px the camera wrote.
		assertEquals(80, photo.getInt("width"));
		ListView messages = conversation.findViewById(R.id.msglist_list);
		// The last row view is built from the adapter directly, and its bubble must be the image
		// kind.
		View last = messages.getAdapter().getView(messages.getAdapter().getCount() - 1, null, messages);
		assertEquals("ImageBubbleView", last.findViewById(R.id.bubble).getClass().getSimpleName());
	}

	@Test
	public void quickTextsAreAddedUsedAndDeleted() throws Exception {
		Activity conversation = openRoom4WithKeyboard();
		ListView texts = openQuickTexts(conversation);
		// Row 0 of the quick text list is the entry that adds a new one.
		TestSession.tap(texts.getChildAt(0)); // + Add quick text
		AppHost.run(2000);
		TestSession.type(ShadowDialog.getLatestDialog().findViewById(R.id.add_qt_text), "Labs are back");
		Chats.tapInDialog(R.id.dialog_positive);
		ServerUser dana = new ServerUser(TestSession.EMAIL);
		// A delta basis of the epoch asks the server for every quick text, both live and deleted.
		JSONObject all = new JSONObject().put("deltaBasisDate", "1970-01-01T00:00:00.000+0000");
		assertTrue(dana.call("securemessaging", "getDeltaQuickText", all).getJSONArray("quickText").toString().contains("Labs are back"));
		// The list follows the server (its quick text sync), newest first; a tap puts the text in the message.
		assertTrue(AppHost.runUntil(() -> texts.getAdapter().getCount() == 4, 20000));
		TestSession.pick(texts, 1);
		AppHost.run(2000);
		assertEquals("Labs are back", ((EditText) conversation.findViewById(R.id.msgbody_body)).getText().toString().trim());

		// Swiping a quick text to the right deletes it once the list is closed.
		TestSession.click(conversation, R.id.newmsg_qt_reply_button);
		AppHost.run(3000);
		ListView shown = conversation.findViewById(R.id.drugs_drugs);
		// A 250 px drag to the right swipes row 1 away.
		drag(shown, 1, 250);
		AppHost.run(3000);
		TestSession.click(conversation, R.id.msgbody_qttoggle);
		AppHost.run(5000);
		// The deletion reaches the server only after the toggle has closed the list.
		assertTrue(dana.call("securemessaging", "getDeltaQuickText", all).getJSONArray("deletedQuickText").toString().contains("Labs are back"));
	}

	/** A quick text swiped away is deleted when another one is tapped, even when a second tap comes while its row shrinks. */
	@Test
	public void swipedQuickTextIsDeletedWhenTappingOnDuringItsShrink() throws Exception {
		Activity conversation = openRoom4WithKeyboard();
		ListView texts = openQuickTexts(conversation);
		// Row 1 is swiped away, and after three seconds two taps land on row 2 while the swiped
		// row shrinks.
		drag(texts, 1, 250);
		AppHost.run(3000);
		drag(texts, 2, 0);
		drag(texts, 2, 0);
		AppHost.run(3000);
		JSONObject all = new JSONObject().put("deltaBasisDate", "1970-01-01T00:00:00.000+0000");
		// Exactly one deleted entry means the swiped text was deleted once and the tapped one was
		// kept.
		assertEquals(1, new ServerUser(TestSession.EMAIL).call("securemessaging", "getDeltaQuickText", all).getJSONArray("deletedQuickText").length());
	}

	/** Opens the tool bar over the keyboard, then its quick texts: the list shown. */
	private static ListView openQuickTexts(Activity conversation) {
		// The toggle shows the tool bar first; only then is the quick text button there to click.
		TestSession.click(conversation, R.id.msgbody_qttoggle);
		AppHost.run(1000);
		TestSession.click(conversation, R.id.newmsg_qt_reply_button);
		AppHost.run(3000);
		return conversation.findViewById(R.id.drugs_drugs);
	}

	/** Drags a finger dx pixels to the right across this row of the list; 0 is a tap. */
	private static void drag(ListView list, int row, int dx) {
		// The row is made reachable first, then the drag starts 10 px in from its left edge at
		// half its height, in screen coordinates.
		View view = TestSession.reachable(list.getChildAt(row));
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		TestSession.drag(list, at[0] + 10, at[1] + view.getHeight() / 2f, dx, 0);
	}

	/** Puts the cursor here, taps Rx, types the start of a drug's name and picks the first drug offered. */
	private static void insertDrug(Activity conversation, int at, String typed) {
		EditText body = conversation.findViewById(R.id.msgbody_body);
		// The cursor sets where the drug goes: the typed start is inserted there, and the first
		// drug offered is picked.
		body.setSelection(at);
		TestSession.click(conversation, R.id.newmsg_qt_drugs_button);
		AppHost.run(1000);
		body.getText().insert(body.getSelectionStart(), typed);
		AppHost.run(3000);
		TestSession.pick(conversation.findViewById(R.id.drugs_drugs), 0);
		AppHost.run(1000);
	}

	@Test
	public void drugsAreSentInTheirPlaceInTheText() throws Exception {
		Activity conversation = openRoom4WithKeyboard();
		TestSession.type(conversation, R.id.msgbody_body, "then daily");
		TestSession.click(conversation, R.id.msgbody_qttoggle);
		AppHost.run(1000);
		// The body "then daily" has 10 characters, so "Lis" goes at the end and "Ibu" goes at 0,
		// before everything. The server should get Ibuprofen, then the text, then Lisinopril.
		insertDrug(conversation, 10, "Lis");
		insertDrug(conversation, 0, "Ibu"); // before the drug picked first
		TestSession.click(conversation, R.id.msgbody_send);
		AppHost.run(8000);

		StringBuilder sent = new StringBuilder();
		JSONArray body = new ServerUser("sam.lee@app.example").thread(ROOM4).getJSONArray("messages").getJSONObject(0).getJSONArray("body");
		for (int i = 0; i < body.length(); i++) {
			sent.append(body.getJSONObject(i).getString("type")).append(':').append(body.getJSONObject(i).optString("text")).append(';');
		}
		// The sent body is split into typed parts in text order: the drug Ibuprofen, the text "
		// then daily " and the drug Lisinopril.
		assertEquals("drug:Ibuprofen;text: then daily ;drug:Lisinopril;", sent.toString());
	}

	@Test
	public void replyThatFailedStaysAsDraftAfterLeavingAndIsResent() throws Exception {
		Activity main = TestSession.signIn();
		Activity conversation = Chats.open(main, ROOM4);
		// The device loses its network while the reply is sent.
		ProxySelector network = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			send(conversation, "Sent while offline");
		} finally {
			// The default selector is restored even if sending throws, so the later resend and
			// other tests reach the server.
			ProxySelector.setDefault(network);
		}
		// Finishing the conversation and opening it again checks that the failed reply survives
		// leaving the screen.
		conversation.finish();
		AppHost.run(3000);

		conversation = Chats.open(main, ROOM4);
		assertTrue(Chats.bubbles(conversation).contains("Sent while offline"));
		ListView messages = conversation.findViewById(R.id.msglist_list);
		// The last row is the failed reply, and its resend control must be visible.
		View resend = messages.getChildAt(messages.getChildCount() - 1).findViewById(R.id.resend);
		assertEquals(View.VISIBLE, resend.getVisibility());
		TestSession.tap(resend);
		AppHost.run(2000);
		Chats.pickInDialog(0); // Try again
		AppHost.run(5000);
		// After Try again, the reply is the newest message the server holds for Sam.
		assertEquals("Sent while offline", newestText(new ServerUser("sam.lee@app.example").thread(ROOM4)));
	}
}
