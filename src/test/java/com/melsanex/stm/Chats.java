package com.melsanex.stm;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.melsanex.stm.data.model.STMessageThread;
import com.melsanex.stm.ui.custom.SpeechBubbleView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.host.AppHost;

/** What a person does on the chat screens: open a conversation, read its bubbles, answer a dialog. */
public final class Chats {

	private Chats() {
	}

	/** Taps the conversation with this topic in the main screen's list; returns the screen it opens. */
	public static Activity open(Activity main, String subject) {
		ListView list = main.findViewById(R.id.msgthread_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (subject.equals(((STMessageThread) list.getAdapter().getItem(i)).getSubject())) {
				TestSession.pick(list, i);
				return AppHost.run(8000);
			}
		}
		throw new AssertionError("no conversation " + subject + "\n" + AppHost.screenText(main));
	}

	/** The texts of the message bubbles of the open conversation, top to bottom. */
	public static List<String> bubbles(Activity conversation) {
		ListView list = conversation.findViewById(R.id.msglist_list);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View bubble = list.getAdapter().getView(i, null, list).findViewById(R.id.bubble);
			if (bubble instanceof SpeechBubbleView) {
				out.add(String.valueOf(((SpeechBubbleView) bubble).getText()));
			}
		}
		return out;
	}

	/** Taps a view of the dialog on top (a button, say). */
	public static void tapInDialog(int id) {
		TestSession.tap(ShadowDialog.getLatestDialog().findViewById(id));
		AppHost.run(3000);
	}

	/** Picks the entry at this position of the list the dialog on top offers. */
	public static void pickInDialog(int position) {
		TestSession.pick(ShadowDialog.getLatestDialog().findViewById(R.id.list), position);
		AppHost.run(3000);
	}
}
