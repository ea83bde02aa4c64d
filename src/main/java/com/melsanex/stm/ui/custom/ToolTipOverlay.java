/*
 * Full-screen FrameLayout that adds tool-tip bubbles pointing at a target view. addToolTip
 * inflates a bubble, measures it within the window's visible frame, and centres it under the
 * target, clamped to the frame. It then paints a bitmap background whose tip sits over the
 * target's centre and starts the drop animation. Each bubble starts Y_BOUNCY_OFFSET below its
 * resting y, and setAnimation moves it to mYPosition over three seconds with a bouncing
 * interpolator.
 */
package com.melsanex.stm.ui.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melsanex.stm.R;

/**
 * The tool tip view.
 */
public class ToolTipOverlay extends FrameLayout {

    private Context mContext;

    /**
     * Resting y of the most recently added tool tip; setAnimation reads it, so it must run after
     * addToolTip has set it.
     */
    private float mYPosition;

    /**
     * Extra distance in pixels the bubble starts from, taken from the tooltip_bounce_distance
     * dimension.
     */
    private float Y_BOUNCY_OFFSET;

    public ToolTipOverlay(Context context) {
        super(context);
        mContext = context;
        Y_BOUNCY_OFFSET = context.getResources().getDimension(R.dimen.tooltip_bounce_distance);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
    }

    public View addToolTip(int messageStringId, View viewToPointTo) {
        return addToolTip(mContext.getResources().getString(messageStringId), viewToPointTo);
    }
    /**
     * Method which returns a tool tip overlay with message and position defined
     * by input params.
     * 
     * @param message
     * @param viewToPointTo
     * 
     * @return tooltip view.
     */
    public View addToolTip(String message, View viewToPointTo) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with this view as parent but not attached, so the layout params are
        // FrameLayout.LayoutParams and the cast below holds.
        View container = inflater.inflate(R.layout.comp_tooltip, this, false);
        ((TextView) container.findViewById(R.id.text1)).setText(message);
        int[] coords = new int[2];
        Rect visibility = new Rect();
        viewToPointTo.getLocationOnScreen(coords);
        viewToPointTo.getWindowVisibleDisplayFrame(visibility);
        container.measure(MeasureSpec.makeMeasureSpec(visibility.width(),
                MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(visibility
                .height(), MeasureSpec.AT_MOST));
        LayoutParams tooltipParams = (LayoutParams) container.getLayoutParams();
        // The width includes both margins: measured 300 plus margins of 16 and 16 gives 332. Under
        // a 100-wide view at x 500, left = 500 + 50 − 166 = 384.
        int width = container.getMeasuredWidth() + tooltipParams.leftMargin + tooltipParams.rightMargin;
        int left = coords[0] + (viewToPointTo.getWidth() / 2) - (width / 2);
        // Clamped so the bubble stays between 0 and the right edge of the visible frame.
        if (left < 0) {
            left = 0;
        } else if (left > visibility.right - width) {
            left = visibility.right - width;
        }
        // Places the bubble just below the target, relative to the top of the visible frame.
        int top = coords[1] - visibility.top + viewToPointTo.getHeight();
        container.setX(left);
        container.setY(top + Y_BOUNCY_OFFSET);
        this.mYPosition = top;
        // The tip x is relative to the bubble: target centre minus bubble left minus left margin;
        // with the numbers above, 550 − 384 − 16 = 150.
        generateBackground(container, coords[0] + (viewToPointTo.getWidth() / 2) - left - tooltipParams.leftMargin);
        this.addView(container);
        setAnimation(container);
        return container;
    }

    /**
     * Method which drops down tool tip from specified view
     * 
     * @param view
     */
    public void setAnimation(View view) {
        ViewPropertyAnimator animator = view.animate();
        animator.setDuration(3000);
        animator.setInterpolator(new TooltipInterpolator());
        animator.y(this.mYPosition);
        animator.start();
    }

    /**
     * Oddball bouncy animation.
     * 
     */
    public class TooltipInterpolator implements Interpolator {

        /**
         * Position and velocity carry over between calls, so each call adds input × velocity to
         * position and 0.005 to velocity, and velocity is reversed and halved whenever position
         * reaches 1.
         */
        float acceleration = 0.005f;
        float position = 0f;
        float velocity = 0.0f;
        float bounciness = 0.5f;

        public float getInterpolation (float input) {
            position = position + input * velocity;
            velocity = velocity + acceleration;
            if (position >= 1.0f) {
                velocity = - bounciness * velocity;
            }
            return position;
        }

    }

    /**
     * Creates the background for the view
     * 
     * @param tipPosition
     */
    protected void generateBackground(View container, int tipPosition) {
        // The bitmap matches the measured bubble; the path is a triangle of height tipHeight with
        // its apex at tipPosition on the top edge, over a rectangle.
        int w = container.getMeasuredWidth();
        int h = container.getMeasuredHeight();
        float tipWidth = mContext.getResources().getDimension(R.dimen.tooltip_tip_width);
        float tipHeight= mContext.getResources().getDimension(R.dimen.tooltip_tip_height);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(mContext.getResources().getColor(R.color.tooltip_bg));
        Paint shadowPaint = new Paint();
        shadowPaint.setColor(mContext.getResources().getColor(R.color.tooltip_shadow));
        float shadowDepth = mContext.getResources().getDimension(R.dimen.tooltip_shadow_size);
        Path path = new Path();
        path.moveTo(0, tipHeight);
        path.lineTo(tipPosition - (tipWidth / 2), tipHeight);
        path.lineTo(tipPosition, 0);
        path.lineTo(tipPosition + (tipWidth / 2), tipHeight);
        path.lineTo(w - shadowDepth, tipHeight);
        path.lineTo(w - shadowDepth, h - shadowDepth);
        path.lineTo(0, h - shadowDepth);
        // The same path is drawn twice: first shifted down and right by shadowDepth in the shadow
        // colour, then in place in the background colour; the rectangle stops shadowDepth short of
        // the right and bottom edges so the shadow fits.
        path.offset(shadowDepth, shadowDepth);
        canvas.drawPath(path, shadowPaint);
        path.offset(-shadowDepth, -shadowDepth);
        canvas.drawPath(path, paint);
        container.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), bitmap));
    }

}
