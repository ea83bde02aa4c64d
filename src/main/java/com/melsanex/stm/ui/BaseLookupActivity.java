/*
 * Base for search screens: the toolbar holds a search field, and every edit asks the subclass's
 * filter for a new list adapter. Tapping a result stores it and ends the lookup. getResult turns
 * the stored selection into the intent returned with RESULT_OK.
 */
package com.melsanex.stm.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melsanex.stm.R;
import com.melsanex.stm.util.STMUtil;
import com.melsanex.stm.util.TextWatcherAdapter;

public abstract class BaseLookupActivity extends STBaseFragmentActivity {


	ListView mList = null;
	Object mSelectedItem = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout the screen
		setContentView(R.layout.act_lookup);

		// Set up the action bar
		setupActionBar(1);

		// List view of results
		mList = (ListView) findViewById(R.id.lookup_results);
		// The item comes from whichever adapter the last filter call installed.
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Get the item
				mSelectedItem = mList.getAdapter().getItem(position);
				// And finish
				finishLookup();
			}

		});
	}


	public void setAdapter(ListAdapter adapter) {
		mList.setAdapter(adapter);
	}


	private EditText et;
	private ImageView cancel;

	public String getTitleText() {
		return getResources().getString(R.string.melsanex_secure_text);
	}

	/**
	 * initializeToolbar runs before the search field and cancel icon are looked up inside the
	 * toolbar.
	 */
	@Override
	protected void setupActionBar(int lhsMenuIds) {
		initializeToolbar();
		getToolbar().setBackgroundColor(getResources().getColor(R.color.highlighted));
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getTitleText();
		et = (EditText) getToolbar().findViewById(R.id.ab_search_term);
		cancel = (ImageView) getToolbar().findViewById(R.id.ab_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The cancel icon first clears a non-empty query. Only on an empty query does it
				// call onCancel and finish, passing the current mSelectedItem, which may be null,
				// to getResult.
				if (et.getText().length() == 0) {
					onCancel();
					finishLookup();
				}
				else {
					et.setText("");
				}
			}

		});

		// Set up hint
		et.setHint(getHintText());

		// When we come here soft keyboard should be visible.
		et.requestFocus();

		// Set up on search action
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Handle proper actions
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Hide keyboard
					STMUtil.hideSoftKeyboard(et.getContext(), et);
					return true;
				}
				return false;
			}
		});
		// Show the keyboard
		STMUtil.showSoftKeyboard(this, et);

		// And register a text change for auto completes
		et.addTextChangedListener(new TextWatcherAdapter() {
			public void afterTextChanged(Editable s) {
				mList.setAdapter(filter(s.toString()));
			}

		});
	}


	public abstract boolean onAction();
	public abstract void onCancel();
	public String getHintText() {return "";}
	/**
	 * Looks the field up again from the toolbar before enabling or disabling it.
	 */
	public void enableSearchField(boolean enable){
		et = (EditText) getToolbar().findViewById(R.id.ab_search_term);
		et.setEnabled(enable);
	}

	public abstract ListAdapter filter(String text);
	public abstract Intent getResult(Object selectedItem);

	/**
	 * Sets RESULT_OK on every call, including after cancel; the returned intent comes from
	 * getResult(mSelectedItem).
	 */
	public void finishLookup() {
		// Hide the soft keyboard
		STMUtil.hideSoftKeyboard(this, et);
		// Set result
		setResult(Activity.RESULT_OK, getResult(mSelectedItem));
		// And finish
		finish();
	}


	public void setText(String s) {
		et.setText(s);
	}
}
