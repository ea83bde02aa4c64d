/*
 * Debounces typing into the search box so a search runs only after a pause, and also searches at
 * once when the keyboard's Done action is pressed. Each text edit goes through LiveSearchWatcher,
 * which removes any pending TEXT_CHANGED_EVENT message and posts a new one MS_BEFORE_SEARCH
 * milliseconds later. When that message fires, mHandler compares the trimmed text with
 * mPreviousTrimmedText and calls onSearch or onEmptySearch. The Done listener updates the same
 * mPreviousTrimmedText, so the text it writes back does not start a second search, and onPause
 * drops any pending message.
 */
package com.melsanex.directory.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.activities.PDBaseActivity;
import com.melsanex.directory.integration.HostApp;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.util.Strings;

import java.util.HashMap;

public class LiveSearchBarFragment extends SearchBarFragment {

	private String mPreviousTrimmedText = "";

	/**
	 * Each edit restarts this wait: typing "a" and then "b" 60 ms later gives one search for "ab",
	 * about 100 ms after the "b".
	 */
	private static int MS_BEFORE_SEARCH = 100;

	/**
	 * Message code used both to post and to remove the pending search, so cancelSearchTimer clears
	 * only these messages.
	 */
	private static final int TEXT_CHANGED_EVENT = 100;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the fragment, so
	 * handleMessage runs there and can touch the views.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String trimmedText;

			// The text is read when the message fires, not when the edit happened, so only the
			// latest content is searched.
			trimmedText = mSearchText.getEditableText().toString().trim();
			// mPreviousTrimmedText holds the last searched trimmed text, so edits that only add
			// or remove leading or trailing whitespace never trigger a search.
			if (!mPreviousTrimmedText.equals(trimmedText)) {
				mPreviousTrimmedText = trimmedText;
				if (trimmedText.isEmpty()) {
					mSearchListener.onEmptySearch();
				} else {
					mSearchListener.onSearch(trimmedText);
				}
			}
		}

	};

	/**
	 * Override to set the target action and its listener after view creation.
	 */

	@Override
	public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) {
		View v = super.onCreateView(i, c, b);

		mSearchText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		mSearchText.setOnEditorActionListener(getOnEditKeyListener());

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// A "searchQuery" extra in the launching intent fills the box before the superclass runs
		// its own onActivityCreated.
		Bundle bundle = mActivity.getIntent().getExtras();
		String queryString;

		if (bundle != null)
			if (bundle.containsKey("searchQuery")) {
				queryString = bundle.getString("searchQuery");
				mSearchText.setText(queryString);
			}

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Without this, a search queued just before pausing would still reach the listener while
		// the fragment is off screen.
		cancelSearchTimer();
	}

	@Override
	protected void initSearchTextHandling(EditText searchText) {
		// Installs the debouncing watcher as the search box's text handling.
		searchText.addTextChangedListener(new LiveSearchWatcher());
	}

	public void cancelSearchTimer() {
		mHandler.removeMessages(TEXT_CHANGED_EVENT);
	}

	public TextView.OnEditorActionListener getOnEditKeyListener() {
		return new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				String searchText;

				// Only Done is consumed; for any other action, returning false lets the default
				// editor handling run.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					searchText = mSearchText.getText().toString().trim();
					// The baseline is set before setText, so the delayed message from that setText
					// finds no change. For example, "  cardio " becomes "cardio" and is searched
					// once.
					mPreviousTrimmedText = searchText;
					mSearchText.setText(searchText);

					if (Strings.isNullOrBlank(searchText)) {

						if (mSearchListener != null) {
							mSearchListener.onEmptySearch();
						}
					} else {

						if (mSearchListener != null) {
							PDBaseActivity.hideSoftKeyboard(mSearchText);
							mSearchListener.onSearch(searchText);
							HashMap<String, Object> payload = new HashMap<String, Object>();
							payload.put("SearchText", searchText.replaceAll(
									"^\\s+", ""));
							PDBridge.getInstance().getCLTrackManager()
									.trackSelectedControl(getViewName(),
											CLConstants.CLControl.SearchButton, payload);
						}
						// setText moves the caret, so it is put back at the end of the text.
						mSearchText.setSelection(mSearchText.getText()
								.length());
					}
					return true;
				} else {
					return false;
				}
			}
		};
	}

	/**
	 * Live search is shared between STM and Essentials users; each tracks
	 * the search with a different view.
	 */
	public CLConstants.CLView getViewName() {
		return (PDBridge.getInstance().getHostApp() == HostApp.STM) ? CLConstants.CLView.STMDirectorySearchView
				: CLConstants.CLView.DirectorySearchView;
	}

	protected class LiveSearchWatcher extends NameTextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// The baseline is updated only when a search is sent, not before every edit.
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// The base watcher runs first, and then the timer restarts from this edit.
			super.onTextChanged(s, start, before, count);

			cancelSearchTimer();

			mHandler.sendEmptyMessageDelayed(TEXT_CHANGED_EVENT,
					MS_BEFORE_SEARCH);
		}
	}
}
