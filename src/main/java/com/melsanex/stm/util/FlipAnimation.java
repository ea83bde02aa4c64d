package com.melsanex.stm.util;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.melsanex.stm.R;

/**
 * Flips a card made of two views under root: the back turns away while the front turns in. The
 * back is hidden once the flip ends.
 */
public class FlipAnimation {

	private View mFront;
	private View mBack;
	private AnimatorSet mFlipOut;
	private AnimatorSet mFlipIn;

	public FlipAnimation(View root, int frontId, int backId, AppCompatActivity activity) {
		mFront = root.findViewById(frontId);
		mBack = root.findViewById(backId);
		mFlipOut = (AnimatorSet) AnimatorInflater.loadAnimator(activity, R.animator.flip_out);
		mFlipIn = (AnimatorSet) AnimatorInflater.loadAnimator(activity, R.animator.flip_in);
	}

	/**
	 * Does nothing when either view is missing.
	 */
	public void flip() {
		if (mFront == null || mBack == null) {
			return;
		}
		mFront.setVisibility(View.VISIBLE);
		mFlipOut.setTarget(mBack);
		mFlipIn.setTarget(mFront);
		mFlipIn.removeAllListeners();
		mFlipIn.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mBack.setVisibility(View.INVISIBLE);
			}
		});
		mFlipOut.start();
		mFlipIn.start();
	}

	public void cancel() {
		mFlipOut.cancel();
		mFlipIn.cancel();
	}
}
