package com.melsanex.stm.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * ListGroup object built to contain a custome adaper behavior. Added to the
 * grouped list
 * 
 * NOTE: Typically this would be built as a true composite nested object for
 * optimal recycle performance, however this one handles view recycling.
 */
public class ListGroup {
	ListAdapter mAdap = null;
	View mView = null;
	String mTitle = null;

	public ListGroup() {
		mTitle = null;
	}

	public ListGroup(String title, ListAdapter adap) {
		mAdap = adap;
		mTitle = title;
	}

	public ListGroup(String title, View view) {
		mAdap = null;
		mTitle = title;
		mView = view;
	}

	/**
	 * The title row is counted: a view group is 2 rows, an adapter group is its count + 1. For
	 * example, 3 items give 4.
	 */
	public int getSize() {
		return (mAdap == null) ? 2 : mAdap.getCount() + 1;
	}

	public boolean isSimple() {
		return mAdap == null;
	}

	public ListAdapter getAdaper() {
		return mAdap;
	}

	public View getView() {
		return mView;
	}

	/**
	 * Index is the row within the nested adapter, not counting the title. View groups give null.
	 */
	public View getView(int index, View convertView, ViewGroup parent) {
		return (mAdap != null) ? mAdap.getView(index, convertView, parent)
				: null;
	}

	public String getTitle() {
		return mTitle;
	}
}
