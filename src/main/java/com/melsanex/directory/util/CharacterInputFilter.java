package com.melsanex.directory.util;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.google.common.base.CharMatcher;

/**
 * This class will apply filters when the text is being entered by the user,
 * keeping only the characters accepted by the given matcher.
 */
public class CharacterInputFilter implements InputFilter {
	private CharMatcher mMatcher;

	public CharacterInputFilter(CharMatcher matcher) {
		mMatcher = matcher;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
							   Spanned dest, int dstart, int dend) {
		// Deletes in place, walking backward so the indices still to be checked do not shift. For
		// "a1b" with a letter matcher, index 1 is removed to give "ab".
		if (source instanceof SpannableStringBuilder) {
			SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder) source;
			for (int i = end - 1; i >= start; i--) {
				char currentChar = source.charAt(i);
				if (!mMatcher.matches(currentChar)) {
					sourceAsSpannableBuilder.delete(i, i + 1);
				}
			}
			return source;
		} else {
			// retainFrom keeps only matching characters. The result replaces the whole typed
			// range.
			return "" + mMatcher.retainFrom(source.subSequence(start, end));
		}
	}
}
