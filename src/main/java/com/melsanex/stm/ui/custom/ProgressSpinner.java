/*
 * ImageView that starts spinning as soon as it is created, from code or from XML.
 */
package com.melsanex.stm.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.melsanex.stm.R;

public class ProgressSpinner extends ImageView {

    public ProgressSpinner(Context context) {
        super(context);
        spin();
    }

    public ProgressSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        spin();
    }

    /**
     * Loads the clockwise animation and starts it; a null load leaves the view still.
     */
    protected void spin() {
        Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.clockwise);
        if (a != null) {
            startAnimation(a);
        }
    }
}
