/*
 * Hosts a searchable single-choice picker: the subclass supplies the items and hint, and an
 * adapter lists them under an EditText that filters them as the user types. Tapping a row returns
 * that item to the caller as the activity result and closes the screen, unless the item appears in
 * the list passed to selectedItems. Selected and locked items are saved with the instance state
 * and applied again to the new adapter once it exists.
 */
package com.melsanex.directory.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.melsanex.directory.R;
import com.melsanex.directory.data.Named;
import com.melsanex.directory.data.adapters.FilterableMultiSelectAdaptor;
import com.melsanex.directory.data.adapters.IndexedFilterableMultiSelectAdapter;
import com.melsanex.directory.net.data.DirectoryProfile;
import com.melsanex.directory.net.data.DirectoryUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class FilteredListActivity<T extends Parcelable & Named> extends PDBaseActivity implements TextWatcher {

    /**
     * Bundle keys written by onSaveInstanceState and read back in createActivity.
     */
    private final static String SELECTED_ITEMS_INSTANCE_STATE_KEY = "selectedItems";
    private final static String LOCKED_ITEMS_INSTANCE_STATE_KEY = "lockedItems";

    protected DirectoryProfile mProfile;
    protected FilterableMultiSelectAdaptor<T> mAdapter;

    protected EditText mSearchBox;

    /**
     * Restored selections and locks, held only until applySelectionsAndLocks can apply them to the
     * adapter.
     */
    private ArrayList<T> mSelectedItems;
    private ArrayList<T> mLockedItems;
    private ListView mListview;
    private ImageView mSearchImg;
    private ImageView mClearImg;
    /**
     * Values that make a row ignore taps; compared against the second colon-separated segment of
     * each item's toString.
     */
    private List<String> mAlreadySelectedItems;
    private boolean isActivityKill = false;

    @Override
    protected void createActivity(Bundle savedInstanceState) {

        super.createActivity(savedInstanceState);
        showSoftKeyboard(findViewById(android.R.id.content));
        setContentView(getContentView());
        super.setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
        mSearchBox = (EditText) findViewById(R.id.searchBox);

        InputFilter[] newFilters;
        InputFilter[] currentFilters = mSearchBox.getFilters();

        // The search filter goes first, and the box's existing filters shift up by one. With two
        // existing filters the new array has three slots, and index 0 gets getSearchInputFilter.
        newFilters = new InputFilter[currentFilters.length + 1];

        if (currentFilters.length > 0) {
            System.arraycopy(currentFilters, 0, newFilters, 1, currentFilters.length);
        }
        // Locked items are read only when selected items were saved too. Both lists wait in fields
        // because the adapter is not built until further down.
        if (savedInstanceState != null && savedInstanceState.containsKey(SELECTED_ITEMS_INSTANCE_STATE_KEY)) {
            mSelectedItems = savedInstanceState.getParcelableArrayList(SELECTED_ITEMS_INSTANCE_STATE_KEY);
            if (savedInstanceState.containsKey(LOCKED_ITEMS_INSTANCE_STATE_KEY)) {
                mLockedItems = savedInstanceState.getParcelableArrayList(LOCKED_ITEMS_INSTANCE_STATE_KEY);
            }
        }
        newFilters[0] = getSearchInputFilter();

        mSearchBox.setFilters(newFilters);

        mSearchBox.setHint(getHint());
        List<T> items = getSourceItems();

        mListview = (ListView) findViewById(R.id.list);

        mAdapter = getAdapter(items);
        mListview.setAdapter(mAdapter);

        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                T modelObj = mAdapter.getItem(position).getWrappedItem();
                String arr[] = modelObj.toString().split(":");
                // Tapping a row whose key is in mAlreadySelectedItems does nothing, so the
                // activity stays open.
                if (mAlreadySelectedItems == null || !mAlreadySelectedItems.contains(arr[1])) {
                    save(modelObj);
                }
            }
        });

        mSearchImg=(ImageView)findViewById(R.id.searchImage);
        mClearImg=(ImageView)findViewById(R.id.clear_button);
        mClearImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSearchBox.setText("");
            }
        });
        mSearchBox.addTextChangedListener(this);
        // Runs last, so the restored state lands on the adapter that was just built.
        applySelectionsAndLocks();
    }

    /**
     * Must be called before the user taps a row to take effect; until then every tap is accepted.
     */
    protected void selectedItems(List<String> alreadySelectedItems){

        mAlreadySelectedItems = alreadySelectedItems;
    }
    protected void applySelectionsAndLocks() {
        if (mSelectedItems != null) {
            mAdapter.selectAllItems(mSelectedItems);
        }
        if (mLockedItems != null) {
            mAdapter.lockAllItems(mLockedItems);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Leading and trailing spaces are trimmed before filtering, so a query of only spaces
        // behaves like an empty box.
        String searchText = s.toString().trim();

        if (searchText.length() == 0) {
            mClearImg.setVisibility(View.GONE);
            ListView view = (ListView) findViewById(R.id.list);
            // With no query the list has no empty view, so an empty source shows no placeholder.
            view.setEmptyView(null);
        }
        else
        {
            mClearImg.setVisibility(View.VISIBLE);
            ListView view = (ListView) findViewById(R.id.list);
            view.setEmptyView(findViewById(R.id.empty));
        }
        mAdapter.getFilter().filter(searchText);
        // The placeholder is hidden right after each filter request.
        findViewById(R.id.empty).setVisibility(View.INVISIBLE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /* returns the hint text*/
    protected abstract String getHint();

    /* returns the source items*/
    protected abstract List<T> getSourceItems();

    /**
     * Subclasses can override this to change which characters the search box accepts.
     */
    protected InputFilter getSearchInputFilter() {
        return DirectoryUtils.asciiFilter;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    protected FilterableMultiSelectAdaptor<T> getAdapter(List<T> list){
        return new IndexedFilterableMultiSelectAdapter<T>(this,list);
    }


    /**
     * Returns the item under the extra "selectedItem" with RESULT_OK and closes the screen.
     */
    protected void save(T selectedItem){

        Intent i = new Intent();
        i.putExtra("selectedItem", selectedItem);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    public void onNavigateBack(View view) {
        finish();
    }

    protected int getContentView() {
        return R.layout.filterable_multi_select_list;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the adapter's current selections and locks, so taps made on screen survive
        // recreation.
        outState.putParcelableArrayList(SELECTED_ITEMS_INSTANCE_STATE_KEY,mAdapter.getAllSelectedItems());
        outState.putParcelableArrayList(LOCKED_ITEMS_INSTANCE_STATE_KEY, mAdapter.getAllLockedItems());
        super.onSaveInstanceState(outState);
    }
}
