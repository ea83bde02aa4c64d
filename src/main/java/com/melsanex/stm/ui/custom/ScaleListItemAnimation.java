/*
 * Collapses a view over 250 ms by shrinking its layout height from its starting height to zero. At
 * the same time it fades the view's alpha from 1 to 0, accelerating toward the end.
 */
package com.melsanex.stm.ui.custom;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ScaleListItemAnimation extends Animation {

    View mView;

    int mFromHeight;

    public ScaleListItemAnimation(View view) {
        mView = view;
        // The height is captured at construction, so the view must already be laid out. A height
        // of zero leaves nothing to collapse.
        mFromHeight = mView.getHeight();
        setDuration(250);
        setInterpolator(new AccelerateInterpolator());
    }

    @Override
    protected void applyTransformation(float interpolatedTime,
            Transformation transformation) {

        // For example, with mFromHeight 200 and interpolatedTime 0.25, factor is 0.75, so the
        // height becomes 150 and alpha 0.75. requestLayout makes the new height take effect.
        float factor = 1 - interpolatedTime;
        float height = mFromHeight;
        mView.getLayoutParams().height = (int) (height * factor);
        mView.setAlpha(factor);
        mView.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth,
            int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    /**
     * Returning true tells the framework that the view's bounds change during the animation.
     */
    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
