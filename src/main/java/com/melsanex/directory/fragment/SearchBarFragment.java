/*
 * Drives a one-line name search field whose input is limited to ASCII letters, digits and spaces.
 * While text is present a clear button replaces the search icon, and the first character of each
 * non-empty run logs one "Initiate" event. Pressing Enter trims the text and passes it to the
 * SearchListener, or calls onEmptySearch when it is blank. The listener is set with
 * setSearchListener, and the views exist only after onCreateView, so clearText and
 * showKeyboardOnSearchtext need the view created first.
 */
package com.melsanex.directory.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.melsanex.directory.R;
import com.melsanex.directory.activities.PDBaseActivity;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.util.CharacterInputFilter;
import com.melsanex.directory.util.Strings;
import com.google.common.base.CharMatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchBarFragment extends Fragment {

    public interface SearchListener {
	public abstract void onSearch(String name);
	public void onEmptySearch();
    }
    private View mRoot;
	protected	SearchListener mSearchListener;
    protected EditText mSearchText;
    private View mClearButton;
    private View mSearchImage;
 
    protected Activity mActivity;

    private boolean searchInitiate = false;
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	mActivity = activity;
    }
    
    @Override
    public  View onCreateView(LayoutInflater paramLayoutInflater,
    	    ViewGroup paramViewGroup, Bundle paramBundle) 
    {
    	super.onCreateView(paramLayoutInflater, paramViewGroup, paramBundle);
    	mRoot = paramLayoutInflater.inflate(R.layout.search_bar_fragment, null);
    	mSearchText=(EditText) mRoot.findViewById(R.id.searchText);
    	mClearButton = mRoot.findViewById(R.id.clear_button_searchText);
    	mSearchImage = mRoot.findViewById(R.id.searchImage);
     	InputFilter[] mySearchFilters = mSearchText.getFilters();
     	// Both conditions must hold, so a non-ASCII letter such as "é" is rejected even though it
     	// is a letter. A hyphen is rejected because it is neither a letter, a digit nor a space.
     	CharMatcher charactersAllowed = CharMatcher.ASCII.and(CharMatcher.JAVA_LETTER_OR_DIGIT.or(CharMatcher.is(' ')));
     	
 		List<InputFilter> newFilters = new ArrayList<InputFilter>();
 		newFilters.add(new CharacterInputFilter(charactersAllowed));
 		// The character filter comes first and the layout's own filters follow. The list is one
 		// longer than mySearchFilters, so toArray returns a new array instead of reusing the old
 		// one.
 		newFilters.addAll(Arrays.asList(mySearchFilters));
 		InputFilter[] newFiltersArray = newFilters.toArray(mySearchFilters);
 		mSearchText.setFilters(newFiltersArray);
     	initSearchTextHandling(mSearchText);
     	mRoot.findViewById(R.id.clear_button_searchText).setOnClickListener( new View.OnClickListener() {
     	    @Override
     	    public void onClick(View v) {
     	    	// Emptying the text also fires the watcher, which resets the initiate flag and
     	    	// swaps the icons back.
     	    	clearText(null);
    	
     	    }
     	});
     	return mRoot;
    }
    
    protected void initSearchTextHandling(EditText ourEditText) {
    	ourEditText.setOnKeyListener(getOnKeyListener());
    	ourEditText.addTextChangedListener(new NameTextWatcher());
          }

   
    protected class NameTextWatcher implements TextWatcher {
    
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	    if (mClearButton != null) {
	    	if (s.length() > 0) {
	    		// Example: typing "ab" logs once. Deleting back to empty resets the flag, so
	    		// typing again logs again.
	    		if(!searchInitiate){
	    			searchInitiate=true;
	    			PDBridge.getInstance().getLogger().logDirectoryEvent("DirectorySearch:Initiate");
	    		}
			mClearButton.setVisibility(View.VISIBLE);
			mSearchImage.setVisibility(View.GONE);
		    }
		    else if (s.length()==0){
		    	searchInitiate=false;
		    	mClearButton.setVisibility(View.GONE);
		    	mSearchImage.setVisibility(View.VISIBLE);
		    } 
			}
	}

	@Override
	public void afterTextChanged(Editable arg0) {
	    }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
		int after) {
	    }
       }
  public View.OnKeyListener getOnKeyListener() {
	return new View.OnKeyListener() {
	    @Override
	    public boolean onKey(View view, int keyCode, KeyEvent event) {
		// Only the key-down of Enter is handled and consumed. The key-up and any other key return
		// false and continue to the default handling.
		if ((event.getAction() == KeyEvent.ACTION_DOWN)
			&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
		    String s = mSearchText.getText().toString().trim();
		    // The trimmed text is written back into the field, which also runs the text watcher.
		    // With no listener set, the key is still consumed and only the trimming takes effect.
		    mSearchText.setText(s);
		    if (!Strings.isNullOrBlank(s)) {
				if (mSearchListener != null) {
				    PDBaseActivity.hideSoftKeyboard(mSearchText);
				    mSearchListener.onSearch(s);
				}
				// Places the cursor after the last character of the rewritten text.
				int l = mSearchText.getText().length();
				mSearchText.setSelection(l);
			    } else {
				if (mSearchListener != null)
				    mSearchListener.onEmptySearch();
			    }

				return true;
		}
		return false;
	    }
	};
    }

    
    public void clearText(View v) {
    	mSearchText.setText("");
    	showKeyboardOnSearchtext();
    }

	public void setSearchListener(SearchListener sl) {
		mSearchListener = sl;

	}
    /**
     * Focus is requested before the soft keyboard is shown, so the keyboard opens on this field.
     */
    public void showKeyboardOnSearchtext() {
		mSearchText.requestFocus();
		PDBaseActivity.showSoftKeyboard(mSearchText);
	}

}
