/*
 * Hosts a searchable multi-choice picker that a subclass fills with items, a hint resource and a
 * maximum selection count. Each row tap toggles a tick on its item and then calls updateAddCount.
 * That method recomputes whether the limit is reached and sets the label and enabled state of the
 * Add button in the action bar. Once the limit is reached, further selections are refused with the
 * subclass's dialog, but deselecting still works. Add returns every selected item to the caller.
 * Selections and locks are saved with the instance state.
 */
package com.melsanex.directory.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;

import com.melsanex.directory.R;
import com.melsanex.directory.data.Named;
import com.melsanex.directory.data.adapters.FilterableMultiSelectAdaptor;
import com.melsanex.directory.data.adapters.IndexedFilterableMultiSelectAdapter;
import com.melsanex.directory.net.data.DirectoryUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class MultiSelectActivity <T extends Parcelable & Named> extends PDBaseActivity implements AdapterView.OnItemClickListener {

	protected FilterableMultiSelectAdaptor<T> mAdapter;

	private Button mAddButton;
	/**
	 * Set only by checkSelectedItemLimit. When true, unselected rows cannot be ticked.
	 */
	private boolean mSizeLimitReached;
	private ListView mListview;
	private ImageView mSearchImg =null;
	private ImageView mClearImg =null;


	@Override
	protected void createActivity(Bundle savedInstanceState) {

		super.createActivity(savedInstanceState);

		setContentView(getConcreteView());

		List<T> items = getItems();

		mListview = (ListView) findViewById(R.id.list);

		mAdapter = getAdapter(items);
		mListview.setAdapter(mAdapter);

		mListview.setOnItemClickListener(this);

		mSearchImg=(ImageView)findViewById(R.id.searchImage);
		mClearImg=(ImageView)findViewById(R.id.clear_button);

		final EditText searchBox = (EditText) findViewById(R.id.searchBox);		searchBox.setHint(getHint());

		InputFilter[] newFilters;
		InputFilter[] currentFilters = searchBox.getFilters();

		newFilters = new InputFilter [currentFilters.length + 1];

		if (currentFilters.length > 0) {
			System.arraycopy(currentFilters, 0, newFilters, 1, currentFilters.length);
		}

		// The ASCII filter is put first, ahead of the box's existing filters, which shift up by
		// one slot.
		newFilters[0] = DirectoryUtils.asciiFilter;

		// The text watcher swaps the search icon between idle and active, shows the clear button
		// only while there is text, and filters on the untrimmed text.
		searchBox.setFilters(newFilters);			searchBox.addTextChangedListener(new TextWatcher() {			@Override			public void onTextChanged(CharSequence s, int start, int before, int count) {								if(s.length()==0) {					mSearchImg.setBackgroundResource(R.drawable.ic_search);					mClearImg.setVisibility(View.GONE);				} else {					mSearchImg.setBackgroundResource(R.drawable.ic_search_active);					mClearImg.setVisibility(View.VISIBLE);				}				mAdapter.getFilter().filter(s.toString());			}
			// Clearing the box fires the watcher above, which restores the idle icon and the full
			// list.
			@Override			public void beforeTextChanged(CharSequence s, int start, int count,					int after) {					}				@Override			public void afterTextChanged(Editable s) {}		});		mClearImg.setOnClickListener(new View.OnClickListener() {						@Override			public void onClick(View v) {								searchBox.setText("");			}		});


		// Saved selections and locks are applied straight to the adapter that was just created.
		if (savedInstanceState != null && savedInstanceState.containsKey("selectedItems")) {
			ArrayList<T> selectedItems = savedInstanceState
					.getParcelableArrayList("selectedItems");
			mAdapter.selectAllItems(selectedItems );

			ArrayList<T> lockedItems = savedInstanceState
					.getParcelableArrayList("lockedItems");
			mAdapter.lockAllItems(lockedItems);
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		LayoutInflater inflater = LayoutInflater.from(this);

		View customActionBarView = inflater.inflate(
				R.layout.directory_menu_item_icon_and_text, null);

		actionBar.setCustomView(customActionBarView,
				new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.MATCH_PARENT,
						Gravity.CENTER_VERTICAL | Gravity.RIGHT));
		actionBar.setDisplayShowCustomEnabled(true);

		// The button is looked up only after the custom action bar view is set. updateAddCount
		// then gives it its first label and state.
		mAddButton = (Button)findViewById(R.id.menu_btn);

		updateAddCount();

		mAddButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSave();
			}
		});

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		FilterableMultiSelectAdaptor.SelectableItem<T> item = mAdapter.getItem(position);

		// Locked rows ignore taps completely.
		if (!item.isLocked()) {
			boolean select = !item.isSelected();
			// Only new selections are blocked at the limit; a tap that deselects an item always
			// goes through.
			if (select && mSizeLimitReached) {
				if (mSizeLimitReached) {
					showLimitDialog();
				}
				return;
			}

			item.setSelected(select);

			// The tick image is changed on the tapped row view directly instead of by refreshing
			// the adapter.
			RelativeLayout relativeLayout = (RelativeLayout) view;

			ImageView tickImageView = (ImageView) relativeLayout
					.findViewById(R.id.tick);

			if (select) {
				tickImageView.setImageResource(R.drawable.ic_checkbox);
			} else {
				tickImageView.setImageResource(R.drawable.ic_checkbox_empty);
			}

			updateAddCount();
		}
	}

	protected abstract int getHint();

	protected abstract List<T> getItems();

	protected abstract int getSelectedItemsLimit();

	protected abstract void showLimitDialog();

	protected void onSave() {

		Intent i = new Intent();
		i.putParcelableArrayListExtra("selectedItems", 	mAdapter.getAllSelectedItems());
		setResult(Activity.RESULT_OK, i);
		finish();
	}

	protected FilterableMultiSelectAdaptor<T> getAdapter(List<T> list){
		return new IndexedFilterableMultiSelectAdapter<T>(this,list);
	}

	@SuppressWarnings("deprecation")
	protected void updateAddCount() {

		// Without the button nothing happens, and mSizeLimitReached is not recomputed either.
		if (mAddButton == null) {
			return;
		}

		// count drives the label, and totalCount is checked against the limit.
		int count = mAdapter.getAddedItemsCount();

		int totalCount = mAdapter.getAllSelectedItemsCount();

		checkSelectedItemLimit();

		int maxCount = getSelectedItemsLimit();

		// Enabling needs totalCount strictly above the limit, but blocking uses at-or-above. With
		// a limit of 5 and 5 selected, Add stays usable while a sixth tick is refused.
		boolean maxSelectedItemsLimit = totalCount > maxCount;

		if(count != 0){
			mAddButton.setTextColor(Color.WHITE);
			mAddButton.setText("Add (" + count + ")");
			mAddButton.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(this.getResources(), R.drawable.ic_ab_add, null), null, null, null);
		}else{//disabled state
			mAddButton.setTextColor(Color.parseColor("#808080"));
			mAddButton.setText("Add");
			mAddButton.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(this.getResources(), R.drawable.ic_ab_add_disabled, null), null, null, null);
		}
		// Disabled when nothing is counted or the limit is exceeded.
		mAddButton.setEnabled(!(count ==0 || maxSelectedItemsLimit));
	}

	protected int getConcreteView() {
		return R.layout.filterable_multi_select_list;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		outState.putParcelableArrayList("selectedItems",
				mAdapter.getAllSelectedItems());

		outState.putParcelableArrayList("lockedItems", mAdapter
				.getAllLockedItems());
		super.onSaveInstanceState(outState);
	}

	protected void checkSelectedItemLimit() {

		// Reached as soon as the selected count equals the limit. With a limit of 3 and 3
		// selected, the value is true.
		mSizeLimitReached = mAdapter.getAllSelectedItemsCount() >= getSelectedItemsLimit();

	}
}
