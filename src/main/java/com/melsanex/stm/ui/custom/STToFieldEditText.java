/*
 * A multi-token autocomplete field that reports each layout pass to one optional listener. It also
 * keeps the keyboard's enter action available.
 */
package com.melsanex.stm.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.MultiAutoCompleteTextView;

public class STToFieldEditText extends MultiAutoCompleteTextView {

	public interface OnLayoutChangeListener {
		void onLayoutChange();
	}

	/*
	 * Using this listener to notify the changes in layout since there is some
	 * processing that need to be performed after this
	 */
	OnLayoutChangeListener mOnLayoutChangeListener = null;

	public STToFieldEditText(Context context) {
		super(context);
	}

	public STToFieldEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public STToFieldEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The listener runs after every layout pass, changed or not, once the final size and position
	 * are set. It should therefore do little work.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mOnLayoutChangeListener != null) {
			mOnLayoutChangeListener.onLayoutChange();
		}
	}

	public void setOnLayoutChangeListener(
			OnLayoutChangeListener onLayoutChangeListener) {
		mOnLayoutChangeListener = onLayoutChangeListener;
	}

	/**
	 * Clearing IME_FLAG_NO_ENTER_ACTION, which text views set for multi-line input, lets the
	 * keyboard show the editor action key instead of a plain new-line key.
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		final InputConnection inputConnection = super
				.onCreateInputConnection(outAttrs);
		outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
		return inputConnection;
	}
}
