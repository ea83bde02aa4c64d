/*
 * Puts the same section-index layer over FilterableMultiSelectAdaptor: the index follows the
 * filter's shown items and is rebuilt on every change notification, including those from the
 * select and lock calls.
 */
package com.melsanex.directory.data.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.widget.SectionIndexer;

import com.melsanex.directory.data.Named;
import com.melsanex.directory.data.NamedSectionIndexerCore;

import java.util.List;

public class IndexedFilterableMultiSelectAdapter<T extends Parcelable & Named>
		extends FilterableMultiSelectAdaptor<T> implements SectionIndexer {

	private NamedSectionIndexerCore<T> mSectionIndexer;

	public IndexedFilterableMultiSelectAdapter(Context context,
			List<T> allItemsView) {
		super(context, allItemsView);
		// Assigned only after the superclass constructor returns, so the first index is built
		// explicitly below.
		mSectionIndexer = initializeSectionIndexer();

		mSectionIndexer.createSectionIndex(getAllFilteredItemsView());
	}

	protected NamedSectionIndexerCore<T> initializeSectionIndexer() {
		return new NamedSectionIndexerCore<T>();
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Rebuilt even for changes that only affect selection, since every notification passes
		// through here.
		mSectionIndexer.createSectionIndex(getAllFilteredItemsView());
	}

	@Override
	public void notifyDataSetInvalidated() {
		super.notifyDataSetInvalidated();
		// Stays empty until the next change notification rebuilds it.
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
