/*
 * Shows three dots whose alpha pulses in an endless one-second loop. The constructor only inflates
 * the dot layout into this view. startDotAnimation cancels any earlier set, builds three fresh
 * alpha animators and plays them together. Attaching to a window restarts an existing set that is
 * not running, and detaching cancels it, so nothing animates until startDotAnimation has been
 * called once.
 */
package com.melsanex.stm.ui.custom;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.melsanex.stm.R;

public class STProgressDots extends LinearLayout {

    private View dot1;
    private View dot2;
    private View dot3;

    private ObjectAnimator animation1;
    private ObjectAnimator animation2;
    private ObjectAnimator animation3;

    private AnimatorSet set;

    public STProgressDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        String inflater = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater)context.getSystemService(inflater);
        li.inflate(R.layout.comp_progress_dots, this, true);
    }

    /**
     * Builds the alpha animator for one dot by its position. Dot 1 runs 0.3→1.0→0.3 and dot 3 runs
     * 1.0→0.3→1.0. Dot 2 runs 0.6, 1.0, 0.6, 0.3, 0.6. So within each 1000 ms cycle the three dots
     * peak at different moments. Any other number returns null and gets no duration or repeat.
     */
    private ObjectAnimator getDotAnimation(final View dot, final int number) {
        final ObjectAnimator animation;
        switch (number) {
        case 1:
            animation = ObjectAnimator.ofFloat(dot, "alpha", 0.3f, 1.0f, 0.3f);
            break;
        case 2:
            animation = ObjectAnimator.ofFloat(dot, "alpha", 0.6f, 1.0f, 0.6f, 0.3f, 0.6f);
            break;
        case 3:
            animation = ObjectAnimator.ofFloat(dot, "alpha", 1.0f, 0.3f, 1.0f);
            break;
        default:
            animation = null;
            break;
        }
        if (animation != null) {
            animation.setDuration(1000);
            animation.setRepeatCount(ValueAnimator.INFINITE);
        }
        return animation;
    }

    /**
     * The old set is cancelled before the field is replaced, so two sets never drive the same dots
     * at once.
     */
    public void startDotAnimation() {
        if (set != null) {
            set.cancel();
        }
        set = createAnimation();
        set.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The isStarted check keeps a set that is already running, for example one started by
        // startDotAnimation while attached, from being restarted from its first frame.
        if (set != null && !set.isStarted()) {
            set.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (set != null) {
            set.cancel();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Looks the dots up on every call, so the layout must already be inflated, which the
     * constructor does.
     */
    private AnimatorSet createAnimation() {
        dot1 = findViewById(R.id.dot1);
        dot2 = findViewById(R.id.dot2);
        dot3 = findViewById(R.id.dot3);
        animation1 = getDotAnimation(dot1, 1);
        animation2 = getDotAnimation(dot2, 2);
        animation3 = getDotAnimation(dot3, 3);
        final AnimatorSet retval = new AnimatorSet();
        retval.playTogether(animation1, animation2, animation3);
        return retval;
    }
}
