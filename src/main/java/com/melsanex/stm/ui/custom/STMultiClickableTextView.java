package com.melsanex.stm.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.melsanex.stm.R;

import java.util.List;

/**
 * Custom text view that can be set to text that contains clickable sections of text.
 * <p/>
 * The text words specified are given the ClickableSpan of their ClickableText object,
 * which is used when the word is clicked.
 */
public class STMultiClickableTextView extends TextView {

	/**
	 * Clickable span with an optional text color and underline.
	 */
	public static abstract class CustomClickableSpan extends ClickableSpan {

		/**
		 * -1 means no color override, so the color the base span sets stays; opaque white also
		 * equals -1 and so cannot be chosen here.
		 */
		private int highlightColor = -1;
		private boolean shouldUnderline = false;

		public CustomClickableSpan() {
			super();
		}

		public CustomClickableSpan(int highlightColor, boolean shouldUnderline) {
			super();
			this.highlightColor = highlightColor;
			this.shouldUnderline = shouldUnderline;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// The base call sets the link color and underline first, so the values below must come
			// after it to win.
			super.updateDrawState(ds);
			if (highlightColor != -1) {
				ds.setColor(highlightColor);
			}
			ds.setUnderlineText(shouldUnderline);
		}
	}

	/**
	 * Simple object that stores the text sequence in addition to its "on click" action.
	 * The "on click" action is to use a defined ClickableSpan specified in the text view.
	 */
	public static class ClickableText {

		private String cText;
		private ClickableSpan clickableSpan;

		public ClickableText(String sequence, ClickableSpan clickableSpan) {
			this.cText = sequence;
			this.clickableSpan = clickableSpan;
		}

		public String getText() {
			return cText;
		}

		public ClickableSpan getClickableSpan() {
			return this.clickableSpan;
		}
	}

	public STMultiClickableTextView(Context context) {
		super(context);
		// The pressed link is selected while touched; a transparent highlight keeps that selection
		// from showing a colored background.
		this.setHighlightColor(Color.TRANSPARENT);
	}

	public STMultiClickableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setHighlightColor(Color.TRANSPARENT);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MultiClickableTextView);
		// A missing attribute yields null, stored as "" so the one-argument setter always has a
		// string to search.
		text = ta.getString(R.styleable.MultiClickableTextView_clickableText);

		if (text == null) {
			text = "";
		}

		ta.recycle();
	}

	public void setTextWithClickableWords(List<ClickableText> clickableText) {
		setTextWithClickableWords(text, clickableText);
	}

	public void setTextWithClickableWords(String text, List<ClickableText> clickableText) {
		// Without LinkMovementMethod, taps are never sent to the ClickableSpans.
		setMovementMethod(LinkMovementMethod.getInstance());
		setText(addClickableText(text, clickableText), TextView.BufferType.SPANNABLE);
	}

	/**
	 * Marks every occurrence of each clickable word in the text with its span.
	 */
	private SpannableStringBuilder addClickableText(String text, List<ClickableText> clickableText) {
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);

		for (ClickableText ct : clickableText) {
			// Matching is case-sensitive on the plain string. Each search resumes after the
			// previous match, so "aa" in "aaa" matches only at 0. An empty word would match at the
			// same index forever, so words must be non-empty.
			int startIndex = text.indexOf(ct.getText());
			while (startIndex != -1) {
				ssb.setSpan(ct.getClickableSpan(), startIndex, startIndex + ct.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				startIndex = text.indexOf(ct.getText(), startIndex + ct.getText().length());
			}
		}

		return ssb;
	}

	private String text = "";
}
