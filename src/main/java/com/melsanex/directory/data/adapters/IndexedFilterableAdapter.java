/*
 * Adds a section index for fast scrolling to FilterableAdapter, rebuilt from the shown items on
 * each data-set change and cleared on invalidation. Filter results and setItems both notify, so
 * the index follows the current filter.
 */
package com.melsanex.directory.data.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.widget.SectionIndexer;

import com.melsanex.directory.data.Named;
import com.melsanex.directory.data.NamedSectionIndexerCore;

import java.util.List;

public class IndexedFilterableAdapter<T extends Parcelable & Named> extends
		FilterableAdapter<T> implements SectionIndexer {

	private NamedSectionIndexerCore<T> mSectionIndexer;

	public IndexedFilterableAdapter(Context context) {
		super(context);
		// There are no items yet, so no index is built here.
		mSectionIndexer = initializeSectionIndexer();
	}

	public IndexedFilterableAdapter(Context context, List<T> items) {
		super(context, items);
		mSectionIndexer = initializeSectionIndexer();

		// Built directly because the superclass constructor does not notify.
		mSectionIndexer.createSectionIndex(items);
	}

	/**
	 * Overridable so a subclass can supply its own indexer.
	 */
	protected NamedSectionIndexerCore<T> initializeSectionIndexer() {
		return new NamedSectionIndexerCore<T>();
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Uses a copy of the shown list, so section positions match those of getItem.
		mSectionIndexer.createSectionIndex(getAllFilteredItemsView());
	}

	@Override
	public void notifyDataSetInvalidated() {
		super.notifyDataSetInvalidated();
		mSectionIndexer.clear();
	}

	@Override
	public int getPositionForSection(int section) {
		return mSectionIndexer.getPositionForSection(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		return mSectionIndexer.getSectionForPosition(position);
	}

	@Override
	public Object[] getSections() {
		return mSectionIndexer.getSections();
	}

}
