/*
 * Tracks the caret range of the word being typed in a message body and, while a suggestion mode is
 * active, sends that word as an STBusShowSuggestions event on the activity's fragment bus.
 * beforeTextChanged grows or restarts the range from each edit, onTextChanged drops leading spaces
 * and commas and posts the substring, and setMode or resetLookup collapse the range and post an
 * empty lookup. In SUGGESTION_MODE_NONE nothing is tracked or sent.
 */
package com.melsanex.stm.ui.fragment;

import android.text.Editable;
import android.text.TextWatcher;

import com.melsanex.stm.bus.STBusShowSuggestions;
import com.melsanex.stm.ui.STBaseFragmentActivity;

/**
 * watcher that delivers message for suggestion popup window to appear
 *
 */
public class MsgBodySuggestionWatcher implements TextWatcher  {

    public static final int SUGGESTION_MODE_NONE = 0;
    public static final int SUGGESTION_MODE_DRUGS = 1;
    public static final int SUGGESTION_MODE_REPLIES = 2;
    
    /**
     * Marks an unset range start; beforeTextChanged then opens a range ending where the replaced
     * text ended.
     */
    public static final int INVALID_INDEX = -1;
    
    
    int mMode;
    private STBaseFragmentActivity mActivity;
    

    // Caret range of the current word in this body that's a lookup string.
    private int mLookupStart;
    private int mLookupEnd;
    TextWatcher textWatcher;

    public MsgBodySuggestionWatcher(STBaseFragmentActivity activity) {
        mActivity = activity;


    }

    /**
     * The range is reset only on a real mode change, so repeated calls with the same mode keep the
     * word in progress.
     */
    public void setMode(int mode, int textStart) {
        if (mode != mMode) {
            resetLookup(textStart);
        }
        mMode = mode;
    }

    public int getStart() {
        return mLookupStart;
    }

    public int getEnd() {
        return mLookupEnd;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        // With range 5..8, typing one character at 8 (start 8, count 0, after 1) gives changeEnd
        // 8, within 5..9, so the end becomes 9; typing at 20 instead starts a new range 20..21.
        int changeEnd = start + count;

        if (mMode == SUGGESTION_MODE_NONE) {
            return;
        }
        
        if (mLookupStart == INVALID_INDEX) {
            mLookupStart = changeEnd;
            mLookupEnd = start + after;
        }
         else if (changeEnd >= mLookupStart && changeEnd <= mLookupEnd + 1) {
             // Extend this lookup region
             mLookupEnd = start + after;
         } else {
             // Start a new lookup region
             mLookupStart = start;
             mLookupEnd = start + after;
         }


        // Deleting back past the start, e.g. range 5..6 with start 3, count 3, after 0, extends
        // the range to end 3; clamping the start to 3 keeps subSequence valid.
        if (mLookupStart > mLookupEnd) {
            mLookupStart = mLookupEnd;
        }
    }

    @Override
    public void afterTextChanged(Editable arg0) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mMode == SUGGESTION_MODE_NONE) {
            return;
        } 
       
        removeDelimiters(s);
        
        CharSequence lookup = s.subSequence(mLookupStart, mLookupEnd);

        updateLookup(lookup.toString());
    }

    public void removeDelimiters(CharSequence c) {
        // Moves the start past leading spaces and commas, never beyond the end, so separators are
        // not part of the lookup.
        int index = mLookupStart;
        while (index < mLookupEnd && 
                (c.charAt(index) == ' ' || c.charAt(index) == ',')) {
            index++;
        }

        mLookupStart = index;
    }

    private void updateLookup(String lookup) {
        mActivity.getFragmentBus().send(
                new STBusShowSuggestions(true, mMode, lookup));
    }

    public void resetLookup(int textStart) {
        // Collapses the range and clears any shown suggestions with an empty lookup.
        mLookupStart = mLookupEnd = textStart;
        updateLookup("");
    }
}
