/*
 * Form field whose inner text view is an AutoCompleteTextView. getLayout swaps in its own layout,
 * which the parent constructor inflates. setupField then fetches that same view, so adapter,
 * listener and threshold calls can be forwarded to it.
 */
package com.melsanex.stm.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.melsanex.stm.R;

public class STFormAutoCompleteField extends STFormEditField {
 
	private AutoCompleteTextView mAutoCompleteText;
	private ArrayAdapter mAdapter = null; // Default adapter / items
	
	public STFormAutoCompleteField(Context context) {
		super(context);
		setupField();
	}
	
	public STFormAutoCompleteField(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupField();
	}
	
    public void setAdapter(ArrayAdapter adapter) {
    	mAdapter = adapter;
    	mAutoCompleteText.setAdapter(mAdapter);
    }
    
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener list) {
    	mAutoCompleteText.setOnItemSelectedListener(list);
    }
    
    public void setOnItemClickListener(AdapterView.OnItemClickListener list) {
    	mAutoCompleteText.setOnItemClickListener(list);
    }
    
    public void setThreshold(int threshold) {
    	mAutoCompleteText.setThreshold(threshold);
    }
    
	private void setupField() {
		// Runs after the parent constructor has inflated the layout, and the cast needs the view
		// with id textfield in that layout to be an AutoCompleteTextView.
		mAutoCompleteText = (AutoCompleteTextView) findViewById(R.id.textfield);
		
		// no vertical offset for the drop down
		mAutoCompleteText.setDropDownVerticalOffset(0);
	}
	
	/**
	 * The parent's inflate calls this inside its constructor, so this layout is used whatever the
	 * editable attribute says.
	 */
	@Override
	public int getLayout() {
		return R.layout.comp_form_autocomplete;
	}
	
}
