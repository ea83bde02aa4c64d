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
import com.melsanex.stm.data.model.STSpecialty;
import com.melsanex.stm.data.sqllite.STSpecialtyDbManager;

import java.util.ArrayList;

/**
 * The SpecialtyLookupActivity is a lookup activity which 
 * lets the user pick a specialty from the specialty database.
 */
public class SpecialtyLookupActivity extends BaseLookupActivity 
{   
    ArrayList<STSpecialty> mSpecs;
    ArrayList<STSpecialty> mFilteredSpecs;
    
    STSpecialty mSpecialty;

    STSpecialtyDbManager mSpecialtyDbManager;
    
    SpecialtyAdapter mAdapter;
    
    /**
     * Initialize this activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // initialize the specialty dbmanager
        mSpecialtyDbManager = new STSpecialtyDbManager();
        // Must be open before getSpecialties() supplies the adapter's initial cursor.
        mSpecialtyDbManager.openDatabase();

        // create adapter
        mAdapter = new SpecialtyAdapter(this, mSpecialtyDbManager.getSpecialties());
        // CursorAdapter's filter runs this query on a worker thread and swaps the resulting cursor
        // into the adapter.
        mAdapter.setFilterQueryProvider(new FilterQueryProvider() {

            @Override
            public Cursor runQuery(CharSequence constraint) {
                Cursor cursor = null;
                try {
                    cursor = mSpecialtyDbManager.getMatchingSpecialties(constraint.toString());
                } catch (EPOCException e) {
                    // The cursor stays null, so the adapter shows an empty list instead of
                    // failing.
                    EPOCLogger.e("Couldn't retrieve matching specialties.", e);
                }

                return cursor;
            }
        });

        // Setup list with our custom cursor adapter
        setAdapter(mAdapter);
    }
    
    /** Gets hint to show in the EditText.
     * 
     * @return The hint text.
     */
    @Override
    public String getHintText() 
    {
        return getResources().getString(R.string.reg_search_specialty);
    } // end getHintText
    
    /** Given a specialty selected by the user, return an intent with the specialty encoded.
     * 
     * @param selectedObject The object selected by the user from list of specialties.
     * @return An intent containing the specialty ID and Name.
     */
    @Override
    public Intent getResult(Object selectedObject) 
    {
        // add bundle to intent and return as result
        Intent resultIntent = null;
        Cursor selectedCursor = null;
        
        // If we have an object as a parameter then get the actual specialty.
        if (selectedObject != null) 
        {
            // Find the selected specialty and return the result.
            selectedCursor = (Cursor) selectedObject;
            
            // Now create our specialty object from the cursor.
            STSpecialty specialty = new STSpecialty(selectedCursor);
            
            resultIntent = new Intent();
            resultIntent.putExtras(specialty.bundleFromObject());
        } 
        
        return resultIntent;
    } // end getResult

    /**
     * When a user performs an action we do nothing for this activity.
     */
    @Override
    public boolean onAction()
    {
        return false; // nothing needs to add a button
    } // end onAction

    /**
     * No extra cancel actions needed.
     */
    @Override
    public void onCancel() 
    {
    } // end onCancel
    
    /**
     * Filters the specialties through the adapter's filter query provider.
     */
    @Override
    public ListAdapter filter(String charSequence) 
    {
        // Filtering is asynchronous. The same adapter is returned at once and updates itself when
        // the query finishes.
        mAdapter.getFilter().filter(charSequence);

        return mAdapter;
    } // end filter

    @Override
    protected void onPinExpired() {

    }
    
    /* ------------------------------------<INNER CLASSES>------------------------------------*/

    public class SpecialtyAdapter extends CursorAdapter {

        public SpecialtyAdapter(Context context, Cursor cursor) {
            // The two-argument CursorAdapter constructor turns on automatic requery of the cursor.
            super(context, cursor);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Runs for every displayed row, including recycled views, so the name is always set
            // here.
            final STSpecialty specialty = new STSpecialty(cursor);

            final TextView specialtyName = (TextView) view.findViewById(R.id.text);
            specialtyName.setText(specialty.getSpecialtyName());
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final STSpecialty specialty = new STSpecialty(cursor);
            final LayoutInflater inflater = LayoutInflater.from(context);
            final View view = inflater.inflate(R.layout.adap_reg_lookup_item, parent, false);

            final TextView specialtyName = (TextView) view.findViewById(R.id.text);
            specialtyName.setText(specialty.getSpecialtyName());

            return view;
        }
    }
    
    /* ------------------------------------</INNER CLASSES>------------------------------------*/
}
