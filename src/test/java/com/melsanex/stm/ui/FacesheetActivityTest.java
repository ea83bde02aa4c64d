/*
 * Opens the facesheet attached to a message in the "Patient in room 4" thread and checks its front
 * card, then each page it links to. Every page is opened by clicking a card on the facesheet and
 * finished before the next, after which AppHost.run returns the facesheet again as the top
 * activity.
 */
package com.melsanex.stm.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.melsanex.stm.Chats;
import com.melsanex.stm.R;
import com.melsanex.stm.TestSession;
import com.melsanex.stm.ui.custom.FacesheetBubbleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.host.AppHost;

/** A facesheet message opens the patient's facesheet: photo, demographics, summary and last visit. */
@RunWith(RobolectricTestRunner.class)
public class FacesheetActivityTest {

	/**
	 * Returns the activity on top once the card's page has opened.
	 */
	private static Activity page(Activity facesheet, int card) {
		TestSession.click(facesheet, card);
		return AppHost.run(5000);
	}

	@Test
	public void facesheetMessageOpensDemographicsSummaryAndVisit() throws Exception {
		Activity conversation = Chats.open(TestSession.signIn(), "Patient in room 4");
		ListView messages = conversation.findViewById(R.id.msglist_list);
		for (int i = 0; i < messages.getChildCount(); i++) {
			View row = messages.getChildAt(i);
			if (row.findViewById(R.id.bubble) instanceof FacesheetBubbleView) {
				// Child i counts from the first visible row, so the adapter position is that
				// offset plus i; with the third row first visible and i = 2, the position is 5.
				int position = messages.getFirstVisiblePosition() + i;
				TestSession.pick(messages, position);
			}
		}
		Activity facesheet = AppHost.run(8000);
		assertTrue(facesheet instanceof FacesheetActivity);
		String front = AppHost.screenText(facesheet);
		assertTrue(front, front.contains("John DOE") && front.contains("#4501") && front.contains("1 allergy, 2 problems, 1 medication"));
		// The avatar holds a decoded bitmap.
		assertTrue(((ImageView) facesheet.findViewById(R.id.avatar)).getDrawable() instanceof BitmapDrawable);

		Activity demographics = page(facesheet, R.id.more_info);
		String text = AppHost.screenText(demographics);
		assertTrue(text, text.contains("5 Elm Street") && text.contains("Jane Doe") && text.contains("Aetna PPO"));
		demographics.finish();
		// Finishing the demographics page brings the facesheet back on top, ready for its next
		// card.
		Activity summary = page(AppHost.run(2000), R.id.summary_card);
		text = AppHost.screenText(summary);
		assertTrue(text, text.contains("Penicillin") && text.contains("Type 2 diabetes") && text.contains("Metformin 500 mg"));
		summary.finish();
		Activity visit = page(AppHost.run(2000), R.id.visit_card);
		// The visit note goes into the WebView through loadDataWithBaseURL, so the shadow's last
		// loaded data holds its text.
		assertTrue(shadowOf((WebView) visit.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains("Follow-up for blood pressure."));
	}
}
