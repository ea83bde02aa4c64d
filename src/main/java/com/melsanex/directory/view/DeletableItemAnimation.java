/*
 * Animation set that fades a view from opaque to transparent while collapsing its height to zero,
 * each over 500 ms. At the end it hides the view with GONE and restores WRAP_CONTENT height and
 * alpha 1. The height animation's end listener clears the view reference, then notifies an
 * optional OnEndListener. Starting the set is left to the caller.
 */
package com.melsanex.directory.view;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;

/**
 * Animation that handles the fade-out and animation of shrinking a view.
 */
public class DeletableItemAnimation extends AnimationSet {
    private static final int HEIGHT_ANIM_OFFSET = 0; // Wait 0 ms before starting
    private static final int HEIGHT_ANIM_DURATION = 500;
    private static final int ALPHA_ANIM_DURATION = 500;
    private View mView;
    OnEndListener mEndListener = null;

    public void setOnEndListener(OnEndListener listener) {
        mEndListener = listener;
    }

    public interface OnEndListener {
        void onAnimationEnd();
    }

    public View getView() {
        return mView;
    }

    public DeletableItemAnimation(View view) {
        super(false /* Animations should use their own interpolators */);
        mView = view;
        createAnimation();
    }


    /**
     * Path for SDK levels below the setAlpha branch: a zero-length AlphaAnimation holding the
     * value. Starting it replaces any animation currently set on the view.
     */
    private void setAlpha(float alpha) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(alpha, alpha);
        alphaAnimation.setDuration(0);
        mView.startAnimation(alphaAnimation);
    }

    /**
     * Public and called by the constructor; calling it again adds two more child animations and
     * another listener to this set.
     */
    public void createAnimation() {
        AlphaAnimation anim = new AlphaAnimation(1.0F, 0.0F);
        anim.setDuration(ALPHA_ANIM_DURATION);

        Animation heightAnimation = new Animation() {
            // Captured when this anonymous animation is built, which is in the constructor. If the
            // view has not been measured yet, this is 0 and every frame sets height 0.
            final int initialHeight = mView.getMeasuredHeight();

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (mView != null) {
                    // The final frame hides the view and undoes the collapse, setting height back
                    // to WRAP_CONTENT and alpha to 1 to reverse the sibling fade.
                    if (interpolatedTime == 1) {
                        mView.setVisibility(View.GONE);
                        mView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            mView.setAlpha(1f);
                        } else {
                            setAlpha(1f);
                        }
                    } else {
                        // Linear shrink: 200 px at interpolatedTime 0.25 becomes 200 - 50 = 150.
                        // requestLayout makes the parent lay out again each frame.
                        mView.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                        mView.requestLayout();
                    }
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        heightAnimation.setStartOffset(HEIGHT_ANIM_OFFSET);
        heightAnimation.setDuration(HEIGHT_ANIM_DURATION);
        addAnimation(heightAnimation);
        addAnimation(anim);
        heightAnimation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After this, later transformation calls do nothing and getView returns null.
                mView = null;
                if (mEndListener != null) {
                    mEndListener.onAnimationEnd();
                }
            }
        });
    }
}
