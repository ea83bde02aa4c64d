/*
 * Base for the list adapters here: holds the context and a layout inflater, and lets any thread
 * request a refresh by posting a message to a handler, which then calls the matching notify method
 * on the handler's thread.
 */
package com.melsanex.directory.data.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

public abstract class CommonBaseAdapter extends BaseAdapter {

	/**
	 * Bound to the looper of the thread that constructs the adapter, so the refreshes it triggers
	 * run on that thread.
	 */
	protected Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			handlerMessageReceived(msg);
		}

	};
	protected Context context;
	protected LayoutInflater inflater;

	public CommonBaseAdapter(Context aContext) {
		context = aContext;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * A what of 1 invalidates; any other value, including the 0 sent by syncNotifyDataSetChanged,
	 * counts as a change.
	 */
	protected void handlerMessageReceived(Message msg) {
		if (msg.what == 1)
			notifyDataSetInvalidated();
		else
			notifyDataSetChanged();
	}

	public void syncNotifyDataSetChanged() {
		handler.sendEmptyMessage(0);
	}

	public void syncNotifyDataSetInvalidated() {
		handler.sendEmptyMessage(1);
	}

	/**
	 * The handler is null afterwards, so the sync methods must not be called after this.
	 */
	public void destroy() {
		handler = null;
		context = null;
	}

	public abstract void clear();

	@Override
	public long getItemId(int position) {
		return 0;
	}

}
