package com.melsanex.stm.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.QwertyKeyListener;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import com.melsanex.stm.R;
import com.melsanex.stm.util.TextWatcherAdapter;

/**
 * Edit field of comma-separated tokens. After each edit it reports the token under the cursor to a
 * listener, and it highlights an STColleagueSpan while the cursor is inside it.
 */
public class STLookupEditText extends EditText {

	public STLookupEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	public STLookupEditText(Context context) {
		super(context);
		setup(context);
	}

	// For now, just comma separate tokens
	char mDelimiter = ',';

	public interface OnUpdateConstraintListener {
		public void onUpdate(CharSequence term);
	}

	OnUpdateConstraintListener mListener;

	public void setOnUpdateConstraintListener(OnUpdateConstraintListener listener) {
		mListener = listener;
	}

	private void setup(final Context context) {

		// Set the hint color
		setHintTextColor(context.getResources().getColor(R.color.preview_60));

		this.addTextChangedListener(new TextWatcherAdapter() {
			@Override
			public void afterTextChanged(Editable s) {

				// Whenever an edit happens, update
				if (mListener != null) {

					// With no cursor (-1) or an empty token, "" is reported. Example: "Ann, Bo"
					// with the cursor at the end reports "Bo".
					int end = getSelectionEnd();
					int start = findTokenStart(end);
					if (end >= 0 && end != start) {

						mListener.onUpdate(s.subSequence(
								start, end));
					} else {
						mListener.onUpdate("");
					}
				}
			}
		});
	}

	/**
	 * Clears the selected state of every STColleagueSpan in the text.
	 */
	public void removeSelection() {
		Spannable text = getText();
		STColleagueSpan[] spans = text
				.getSpans(0, text.length(), STColleagueSpan.class);
		for (int x = 0; x < spans.length; ++x) {

			setSpanSelected(text, spans[x], false);
		}
	}

	/**
	 * Returns the first non-space index after the nearest comma before the cursor, or the cursor
	 * itself if that stretch holds only spaces. Example: "Ann,  Bo" from 8 gives 6, and -1 stays
	 * -1.
	 */
	private int findTokenStart(int cursor) {

		int x = cursor;

		String str = getText().toString();

		// scan back to the start of the current token
		while (--x >= 0) {

			// Break out if we hit the delimiter
			if (str.charAt(x) == mDelimiter)
				break;

			// Spaces inside a token are kept; only leading spaces are skipped.
			if (str.charAt(x) != ' ')
				cursor = x;

		}

		return cursor;
	}

	/**
	 * Replaces only the current token, then moves the cursor to the end of the whole text rather
	 * than the end of the inserted part.
	 */
	public void replaceText(CharSequence text) {

		// Need this to keep the auto complete stuff up to date (or well, not
		// ignored)
		this.clearComposingText();

		int end = getSelectionEnd();
		int start = findTokenStart(end);

		Editable editable = getText();

		// mark the replaced word for the update
		QwertyKeyListener.markAsReplaced(editable, start, end,
				TextUtils.substring(editable, start, end));


		editable.replace(start, end, text);
		
		
		// reset the changed editable to include this
		editable = getText();
		// then setup the selection (which needs a reference)
		Selection.setSelection(editable, getText().length());
		
	}

	public void acceptSuggestion(CharSequence text) {
		// NOP
		// Disable completion
	}

	public class SelectionSpan extends ReplacementSpan {

		Paint mPaint;
		int mWidth;

		public SelectionSpan(int color) {
			mPaint = new Paint();
			mPaint.setColor(color);
		}

		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end,
				Paint.FontMetricsInt fm) {

			// draw uses this width, so it relies on layout calling getSize first.
			mWidth = (int) paint.measureText(text, start, end);

			return mWidth;
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end,
				float x, int top, int y, int bottom, Paint paint) {

			// Draws a rounded background with 8-pixel corners behind the text, then the text with
			// the layout's paint.
			canvas.drawRoundRect(
					new RectF(x, top, x + mWidth, bottom), 8.0f, 8.0f, mPaint);
			
			canvas.drawText(text, start, end, x, y, paint);

		}
	}

	private void setSpanSelected(Spannable editable, STColleagueSpan span,
			boolean selected) {

		// Acts only when the state differs. Removing and re-adding the span over the same range
		// makes the text view notice the change, and the span comes back with exclusive-exclusive
		// flags.
		if (span.isSelected() != selected) {
			int start = editable.getSpanStart(span);
			int end = editable.getSpanEnd(span);
			editable.removeSpan(span);
			span.setSelected(selected);
			editable.setSpan(span, start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		Spannable text = getText();
		// Spans are collected before deselecting. The same objects are re-added, so this array
		// still holds valid spans.
		STColleagueSpan[] spans = text.getSpans(selStart, selStart,
				STColleagueSpan.class);

		removeSelection();

		// if we have no span, all selections stay removed
		if (spans.length != 0) {

			// select the span only if the cursor is past its start
			if (text.getSpanStart(spans[0]) < selStart) {
				// Only the first span touching the cursor is considered.
				setSpanSelected(text, spans[0], true);
			}
		}
	}
}
