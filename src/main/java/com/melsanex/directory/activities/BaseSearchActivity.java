/*
 * Runs a shared search-screen flow: a list starts with getItems(), and each edit of the search box
 * is sent as a message to a background looper thread, which runs performQuery and posts the
 * resulting list to the inherited handler for display. Subclasses supply the layout, hint, queries
 * and what happens on selection. The background thread starts in createActivity and again in
 * onRestart, and its looper is quit in onStop. mQueryHandler is therefore null while stopped and
 * until a new thread creates its handler, and text changes in those windows send no query.
 */
package com.melsanex.directory.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.melsanex.directory.R;
import com.melsanex.directory.data.DirectoryConstants.DirectoryHandlerType;
import com.melsanex.directory.data.Named;
import com.melsanex.directory.data.adapters.CommonSearchAdapter;
import com.melsanex.directory.net.data.DirectoryUtils;

import java.util.List;

/**
 * Base activity for Search Options
 * 
 * @param <T>
 */
public abstract class BaseSearchActivity<T extends Parcelable & Named> extends
		PDBaseActivity implements TextWatcher, AdapterView.OnItemClickListener {

	private CommonSearchAdapter<T> mAdapter;
	private ListView mList;
	/**
	 * Handler bound to the filter thread's looper; assigned on that thread, read on the UI thread,
	 * and null whenever no filter thread is ready.
	 */
	private Handler mQueryHandler;
	private ImageView mClearButton;
	private ImageView mSearchImage;

	public BaseSearchActivity(int contentView,boolean stayAfterRotate) {
	}

	@Override
	protected void createActivity(Bundle savedInstanceState) {
		super.createActivity(savedInstanceState);

		setContentView(getContentView());
		// Started before the views are set up; until its handler is assigned, typing triggers no
		// query.
		FilterThread filterThread = new FilterThread();

		filterThread.start();

		EditText searchView = (EditText) findViewById(R.id.searchView);
		
		//Handling non Ascii characters
		InputFilter[] existingFilters = searchView.getFilters();
		// DirectoryUtils.asciiFilter takes slot 0 and the view's existing filters move one slot
		// right, so one existing filter ends up at index 1.
		InputFilter[] newFilters = new InputFilter[existingFilters.length + 1];
		if (existingFilters.length > 0) {
			System.arraycopy(existingFilters, 0, newFilters, 1,
					existingFilters.length);
		}
		newFilters[0] = DirectoryUtils.asciiFilter;
		searchView.setFilters(newFilters);

		searchView.setHint(getHint());
		searchView.addTextChangedListener(this);

		mList = (ListView) findViewById(R.id.list);
		mList.setEmptyView(findViewById(R.id.empty));
		mList.setOnItemClickListener(this);
		mAdapter = getAdapter();
		mList.setAdapter(mAdapter);
		// The initial contents come from getItems on the UI thread, before any query has run.
		mAdapter.setListItems(getItems());
		
		mSearchImage=(ImageView)findViewById(R.id.searchImage);
	    mClearButton=(ImageView)findViewById(R.id.clear_button);
	    final EditText searchView1=searchView;
		mClearButton.setOnClickListener(new View.OnClickListener() {
        	
        	public void onClick(View v) {
        		searchView1.setText("");
        		
        	}
        });
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mQueryHandler != null) {
			// Quitting the looper lets FilterThread's loop return so the thread ends; clearing the
			// field stops onTextChanged from posting to that queue.
			mQueryHandler.getLooper().quit();
			mQueryHandler = null;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A new thread is needed because the previous one ended in onStop; mQueryHandler stays
		// null until this thread prepares its looper.
		new FilterThread().start();
	}

	/*
	 * Receives the query results (message 37) from the filter thread and
	 * shows them in the list.
	 */
	@Override
	protected void handleHandlerMessage(Message msg) {
		// Only result messages update the list; every message, these included, is still passed to
		// the superclass.
		if (msg.what == DirectoryHandlerType.HANDLER_SEARCH_ADAPTER_UPDATE) {
			@SuppressWarnings("unchecked")
			List<T> responseList = (List<T>) msg.obj;
			// A null result leaves the list as it was.
			if (responseList != null) {
				mAdapter.setListItems(responseList);
			}
		}
		super.handleHandlerMessage(msg);
	}

	/**
	 * 
	 * @return adapter for the result list
	 */
	protected CommonSearchAdapter<T> getAdapter() {
		return new CommonSearchAdapter<T>(getApplicationContext());
	}

	/**
	 * Runs the queries off the UI thread and posts the results back as
	 * message 37.
	 */
	class FilterThread extends Thread {
		public void run() {
			// prepare must come before the Handler is created so it binds to this thread's looper;
			// loop then blocks until onStop quits it.
			Looper.prepare();
			mQueryHandler = new Handler() {

				public void handleMessage(Message msg) {
					// obj is the String that onTextChanged put in the message.
					CharSequence searchText = (CharSequence) msg.obj;
					List<T> responseList = performQuery(searchText);
					// Results go to the activity's handler, so the adapter is updated in
					// handleHandlerMessage rather than on this thread.
					handler.sendMessage(
							Message.obtain(handler, DirectoryHandlerType.HANDLER_SEARCH_ADAPTER_UPDATE, responseList));
				}
			};
			Looper.loop();
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(s.length()==0){
      	   mClearButton.setVisibility(View.GONE);
      	   mSearchImage.setBackgroundResource(R.drawable.ic_search);
         }
         else{
      	   mClearButton.setVisibility(View.VISIBLE);
      	   mSearchImage.setBackgroundResource(R.drawable.ic_search_active);
         }
		// Each edit queues its own query; the single looper handles them in order, so the last
		// result posted matches the latest text.
		if (mQueryHandler != null) {
			// 38: search request for the filter thread
			Message mesg = Message.obtain(mQueryHandler, DirectoryHandlerType.HANDLER_SEARCH_QUERY_UPDATE, s.toString());
			mQueryHandler.sendMessage(mesg);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		selectedItem(position, mAdapter.getItem(position));
	}

	/**
	 * 
	 * @return hint text for the search option
	 */
	public abstract String getHint();

	/**
	 * Method to be invoked in another thread. This method would not block UI.
	 * 
	 * @param searchText
	 */
	public abstract List<T> performQuery(CharSequence searchText);

	/**
	 * Supplies the list shown before any search text is entered; called on the UI thread from
	 * createActivity.
	 */
	public abstract List<T> getItems();

	/**
	 * when an item is selected from the sublist the this method is invoked.
	 * 
	 * @param position
	 * @param obj
	 */
	public abstract void selectedItem(int position, T obj);

	public abstract int getContentView();

}
