/*
 * A list row with three stacked faces, main content, an accepted face and a dismissed face, and
 * three exit animations. accept flips main out and the accepted face in; dismiss slides main out
 * to the left while the dismissed face slides in from the right; expire scales the whole item.
 * Each animation sets isAnimating while it runs and, when it ends, calls the matching optional
 * listener. Accept and dismiss then hide main and request layout, while expire posts its callback
 * to a Handler. init puts main back as the only visible face.
 */
package com.melsanex.stm.ui.custom;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.util.AnimationListenerAdapter;

/**
 * Represents an "accept-able" list item.
 */
public class DismissableListItem extends RelativeLayout {

	private View main;
	private View accepted;
	private View dismissed;
	private Context mContext;
	private OnAnimationEndListener acceptedListener;
	private OnAnimationEndListener dismissedListener;
	private OnAnimationEndListener expiredListener;
	/**
	 * Set true when the tracked animator starts and false when it ends or is cancelled; nothing in
	 * this class reads it.
	 */
	private boolean isAnimating;

	/**
	 * The inflated layout must contain views with ids main, accepted and dismissed, because init
	 * and the animations use them without null checks.
	 */
	public DismissableListItem(Context context, int layout) {
		super(context);
		LayoutInflater.from(context).inflate(layout, this, true);

		main = findViewById(R.id.main);

		accepted = findViewById(R.id.accepted);

		dismissed = findViewById(R.id.dismissed);

		mContext = context;
	}

	/**
	 * Prepares the item
	 */
	public void init() {
		main.setVisibility(VISIBLE);
		dismissed.setVisibility(INVISIBLE);
		accepted.setVisibility(INVISIBLE);
	}

	private void playAcceptAnimation() {
		AnimatorSet s = (AnimatorSet) AnimatorInflater.loadAnimator(mContext,
				R.animator.flip_out);
		s.setTarget(main);
		s.start();

		// Made visible before flip_in starts so it shows as it rotates in while main rotates out.
		accepted.setVisibility(VISIBLE);

		s = (AnimatorSet) AnimatorInflater.loadAnimator(mContext,
				R.animator.flip_in);
		s.setTarget(accepted);
		// The listener is on the flip-in only, so callbacks follow that animator's timing rather
		// than the flip-out's.
		s.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				EPOCLogger.e("Accept animation start");
				isAnimating = true;
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				EPOCLogger.e("Accept animation end");
				isAnimating = false;
				if (acceptedListener != null) {
					acceptedListener.onAnimationEnd();
				}
				// Main is hidden after the callback, leaving the accepted face as the visible
				// face.
				main.setVisibility(INVISIBLE);
				requestLayout();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				isAnimating = false;
			}
		});
        s.start();
	}

	private void playDismissAnimation() {
		AnimatorSet s = (AnimatorSet) AnimatorInflater.loadAnimator(mContext,
				R.animator.slide_out_left);
		s.setTarget(main);

		// Main is made visible so the slide-out can be seen even if an earlier animation hid it.
		main.setVisibility(VISIBLE);

		AnimatorSet a = (AnimatorSet) AnimatorInflater.loadAnimator(mContext,
				R.animator.slide_in_right);
		a.setTarget(dismissed);

		// Alpha is reset to full so the dismissed face starts opaque whatever an earlier animation
		// left it at.
		dismissed.setAlpha(1.0f);
		dismissed.setVisibility(VISIBLE);

		a.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				isAnimating = true;
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				EPOCLogger.e("Dismiss animation end");
				isAnimating = false;
				if (dismissedListener != null) {
					dismissedListener.onAnimationEnd();
				}
				main.setVisibility(INVISIBLE);
				requestLayout();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				isAnimating = false;
			}
		});

        // Both sets start together; only the slide-in carries the listener that ends the sequence.
        s.start();
		a.start();
	}

	private void playExpireAnimation() {
		// Unlike the others, this is a view Animation started on the whole item rather than
		// animators on its children.
		ScaleListItemAnimation anim = new ScaleListItemAnimation(this);

		anim.setAnimationListener(new AnimationListenerAdapter() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				isAnimating = true;
				EPOCLogger.e("expire animation start");
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				EPOCLogger.e("Expire animation end");
				isAnimating = false;
				if (expiredListener != null) {
					(new Handler()).post(new Runnable() {
						@Override
						public void run() {
							expiredListener.onAnimationEnd();
						}
					});
				}
			}
		});

		// Invalidates before starting so the item is redrawn as the animation begins.
		invalidate();
		startAnimation(anim);
	}

	/**
	 * Dismisses the item
	 */
	public void dismiss() {
		playDismissAnimation();
	}

	/**
	 * Accepts the item
	 */
	public void accept() {
		playAcceptAnimation();
	}

	/**
	 * Expires the item
	 */
	public void expire() {
		playExpireAnimation();
	}

	public void setAcceptedListener(OnAnimationEndListener acceptedListener) {
		this.acceptedListener = acceptedListener;
	}

	public void setDismissedListener(OnAnimationEndListener dismissedListener) {
		this.dismissedListener = dismissedListener;
	}

	public void setExpiredListener(OnAnimationEndListener expiredListener) {
		this.expiredListener = expiredListener;
	}

	/**
	 * Callback with no arguments; the setter used to register it decides which of the three
	 * animations it follows.
	 */
	public interface OnAnimationEndListener {
		public void onAnimationEnd();
	}
}
