/*
 * Form field that shows the entered characters followed by the rest of the getDigits template. The
 * entered part is drawn in the chat colour and the template tail in the form_hint colour. Key
 * input and the cursor are turned off, so text arrives through setText. Each focus change strips
 * the tail and renders the text again.
 */
package com.melsanex.stm.ui.custom;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import com.melsanex.stm.R;

public class STFormNumericField extends STFormEditField {
	
	public STFormNumericField(Context context) {
		super(context);
		setupField();
	}
	
	public STFormNumericField(Context context, CharSequence label, CharSequence text) {
		super(context, label, text);
		setupField();
	}

	public STFormNumericField(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupField();
	}
	
	@Override
	protected void handleFocusChange(boolean hasFocus) {
		super.handleFocusChange(hasFocus);
		
		CharSequence text = getTextField().getText();
		// The text is cut at the first span in the form_hint colour; for example, "12XXXXXXXX"
		// becomes "12", and setText renders it the same way again.
		if (text instanceof Spanned) {
			// Keep only the entered part, which ends where the placeholder colour starts
			int grey = getContext().getResources().getColor(R.color.form_hint);
			Spanned spanned = (Spanned) text;
			for (ForegroundColorSpan span : spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class)) {
				if (span.getForegroundColor() == grey) {
					text = text.subSequence(0, spanned.getSpanStart(span));
					break;
				}
			}
		}
		setText(text);
	}
	
	private void setupField() {
		// Disables hardware keyboard
		getTextField().setKeyListener(null);
		
		// Hide the cursor
		getTextField().setCursorVisible(false);
	}
	
	@Override
	protected CharSequence render(CharSequence text) {
		int grey = getContext().getResources().getColor(R.color.form_hint);
		int darkGrey = getContext().getResources().getColor(R.color.chat);
		
		String length = getDigits();
		String amount = text.toString();
		
		// Need to make sure we don't have greater than 10
		if (amount.length() > 10) {
			amount = amount.substring(0, 10);
		} else {
			// For "123" with the default template, 7 template characters are appended to give ten.
			// The template must be at least as long as the text here, or substring throws.
			amount = amount.concat(length.substring(amount.length()));
		}
		
		Spannable wordToSpan = new SpannableString(amount);
		// The entered length, capped at the rendered length, is where the dark and grey colours
		// meet.
		int boundary = Math.min(text.length(), wordToSpan.length());
		
		// Set initial text color
		wordToSpan.setSpan(new ForegroundColorSpan(darkGrey), 0, boundary, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		wordToSpan.setSpan(new ForegroundColorSpan(grey), boundary, wordToSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return wordToSpan;
	}
	
}
