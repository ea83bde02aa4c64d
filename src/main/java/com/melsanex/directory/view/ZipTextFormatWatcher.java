/*
 * After every edit, removes all dashes, trims surrounding whitespace, then puts one dash after the
 * fifth remaining character.
 */
package com.melsanex.directory.view;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Inserts dash after 5th character
 */
public class ZipTextFormatWatcher implements TextWatcher {

    private boolean mFormatting;

    @Override
    public synchronized void afterTextChanged(Editable s) {
        // The replace calls fire afterTextChanged again on this watcher; the flag makes those
        // nested calls do nothing.
        if (!mFormatting) {
            mFormatting = true;
            formatNumber(s);
            mFormatting = false;
        }
    }

    private void formatNumber(Editable s) {
        String inputString = s.toString();
        inputString = inputString.replaceAll("-", "");
        inputString = inputString.trim();
        // "12345-67" becomes "1234567" and then "12345-67"; exactly five characters gets no dash.
        s.replace(0, s.length(), inputString);
        int length = s.length();
        if (length > 5) {
            s.replace(5, 5, "-");
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
