package com.melsanex.stm.ui.custom;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Sheet at the bottom of STBottomSheetFragment's layout. showHeader slides it up into view and
 * hideHeader slides it back down below the screen; the listener hears when that ends.
 */
public class STBottomSheetView extends LinearLayout {

	public STBottomSheetView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void showHeader() {
		animate().translationY(0).setListener(null);
	}

	public void hideHeader() {
		hideHeader(null);
	}

	public void hideHeader(Animator.AnimatorListener listener) {
		animate().translationY(getHeight()).setListener(listener);
	}

}
