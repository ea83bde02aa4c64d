package com.melsanex.stm.ui.adapter;

import com.melsanex.logger.EPOCLogger;

import java.util.ArrayList;
import java.util.HashMap;

//Manage a cache of items and prefetch ones that aren't in the cache.
//May have to call refresh() on this for certain list view styles
//to force the listview to code and update any placeholders
public abstract class LazyLoadingCache<T> {
	protected HashMap<Integer, T> mCache;
	protected ArrayList<Integer> mInProgress;
	protected OnUpdateListener mListener;

	public LazyLoadingCache() {
		mCache = new HashMap<Integer, T>();
		mInProgress = new ArrayList<Integer>();
	}

	/**
	 * Subclasses start the fetch here and call add when data arrives.
	 */
	public abstract void onFetchData(int id);

	public T getItem(int id) {
		EPOCLogger.d("Requesting " + id);
		T val = mCache.get(id);
		// A missing or null entry triggers at most one fetch while that id is in progress. Callers
		// get null until add stores the data.
		if (val == null && !mInProgress.contains(id)) {
			mInProgress.add(id);
			onFetchData(id);
		}
		return val;
	}

	public void add(int id, T data) {
		EPOCLogger.d("Adding " + id);
		mCache.put(id, data);
		if (mInProgress.contains(id))
			mInProgress.remove(new Integer(id));
		if (mListener != null)
			mListener.onUpdate(id, data);
	}

	/**
	 * Id -1 with null data asks the listener to redraw everything.
	 */
	public void refresh() {
		if (mListener != null)
			mListener.onUpdate(-1, null);
	}

	public interface OnUpdateListener {
		void onUpdate(int id, Object val);
	};

	public void setOnUpdateListener(OnUpdateListener ul) {
		mListener = ul;
	}
}
