/*
 * Lookup screen that lists medical schools from a local database and returns the chosen one as
 * result extras. onCreate opens the database and attaches a cursor adapter over all schools. Typed
 * text filters through a query provider that asks the database for matching rows. onDestroy closes
 * the adapter's cursor and then the database manager.
 */
package com.melsanex.stm.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.data.model.STMedSchool;
import com.melsanex.stm.data.sqllite.STMedSchoolsDbManager;

public class SchoolLookupActivity extends BaseLookupActivity
{
	STMedSchoolsDbManager mSchools;
	SchoolsAdapter mAdapter;
	STMedSchool mSelectedSchool;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mSchools = new STMedSchoolsDbManager();
		mSchools.openDatabase();
		mAdapter = new SchoolsAdapter(this, mSchools.getSchools());

		mAdapter.setFilterQueryProvider(new FilterQueryProvider() {

			// A failed lookup is logged and yields a null cursor, which the adapter shows as an
			// empty list.
			public Cursor runQuery(CharSequence constraint) {
				Cursor filteredSpecs = null;
				try {
					filteredSpecs = mSchools.getMatchingSchools(constraint
							.toString());
				} catch (EPOCException e) {
					EPOCLogger.e("SchoolLookupActivity",
							"Couldn't retrieve matching medschools.", e);
				}

				return filteredSpecs;
			}
		});
		setAdapter(mAdapter);
	}
	
	
	@Override
	public String getHintText()
	{
		return getResources().getString(R.string.reg_search_school);
	}

	/**
	 * selectedItem is the adapter's cursor moved to the chosen row; a null selection returns a
	 * null intent.
	 */
	@Override
	public Intent getResult(Object selectedItem)
	{
		Intent result = null;
		
		if (selectedItem != null)
		{
			STMedSchool selectedSchool = new STMedSchool((Cursor)selectedItem);
			result = new Intent();
			result.putExtras(selectedSchool.bundleFromObject());
		}
		
		return result;
	}

	@Override
	public ListAdapter filter(String filter)
	{
		// Filtering runs asynchronously and swaps the adapter's cursor when it finishes, so the
		// returned adapter is the same instance.
		mAdapter.getFilter().filter(filter);
		return mAdapter;
	}
	
	@Override
	public void onCancel() {

	}
	
	@Override
	public boolean onAction()
	{
		return false;
	}

	@Override
	protected void onPinExpired()
	{

	}

	@Override
	protected void onDestroy()
	{
		if (mAdapter != null)
		{
			// Closes the adapter's current cursor.
			mAdapter.changeCursor(null);
		}
		// The cursor is released before the database manager it came from is destroyed.
		if (mSchools != null)
		{
			mSchools.destroy();
		}
		super.onDestroy();
	}
	/**
	 * Shows each school's name in the shared lookup row layout. newView also fills the text, so a
	 * new row is complete even before bindView runs.
	 */
	public class SchoolsAdapter extends CursorAdapter
	{
		public SchoolsAdapter(Context context, Cursor c)
		{
			super(context, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			STMedSchool curSchool = new STMedSchool(cursor);

			TextView schoolName = (TextView) view.findViewById(R.id.text);
			schoolName.setText(curSchool.getName());
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			STMedSchool curSchool = new STMedSchool(cursor);

			View view = LayoutInflater.from(context).inflate(R.layout.adap_reg_lookup_item, parent, false);
			
			TextView schoolName = (TextView) view.findViewById(R.id.text);
			schoolName.setText(curSchool.getName());
			
			return view;
		}
	}
}
