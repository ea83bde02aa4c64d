/*
 * Clickable view that draws a rounded rectangle with a count centered in it, its width chosen by
 * how many characters the count has. Attributes come from the STDrawerTile styleable and the
 * paints are built from them, so initializeContext must run before intializePaint. setBadgeCount
 * recomputes the rectangle and setShowBadge toggles display; both request layout and a redraw.
 * While the count is 0 or the badge is hidden, onMeasure reports 0x0 and onDraw draws nothing.
 */
package com.melsanex.directory.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.melsanex.directory.R;

public class STBadge extends View {

    private int mBadgeCount = 0;
    private boolean mShowBadge = true;
    private Paint mPaintBadge;
    private TextPaint mPaintBadgeNumber;
    private float mBadgeHeight;
    private float mBtnBadgeWidth;
    private RectF mBadgeRect;
    private float mBadgeCornerRadius;
    private float mBadgeFontSize;
    private int mBadgeFontColor;
    private int mBadgeColor;

    /**
     * Field initializers run after the View super constructor returns, so getResources() is usable
     * here. Sizes are dp converted to pixels: 18 dp at density 2.0 is 36 px.
     */
    private final float DISPLAY_DENSITY = getResources().getDisplayMetrics().density;
    private final float SCALED_DENSITY = getResources().getDisplayMetrics().scaledDensity;
    private final float BADGE_WIDTH_NORMAL = 18f * DISPLAY_DENSITY;
    private final float BADGE_WIDTH_MEDIUM = 30f * DISPLAY_DENSITY;
    private final float BADGE_WIDTH_LARGE = 36f * DISPLAY_DENSITY;

    public STBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeContext(context, attrs, 0);
        intializePaint();
        constructBadge(0);
    }

    public STBadge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeContext(context, attrs, defStyle);
        intializePaint();
        constructBadge(0);
    }

    private void initializeContext(Context context, AttributeSet attrs, int defStyle) {
        setClickable(true);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable
                .STDrawerTile, 0, 0);
        // badgeSize only sets the height; the width always comes from constructBadge.
        mBadgeHeight = a.getDimension(R.styleable.STDrawerTile_badgeSize, BADGE_WIDTH_NORMAL);
        mBadgeCornerRadius = a.getDimension(R.styleable.STDrawerTile_badgeCornerRadius, 10f * DISPLAY_DENSITY);
        mBadgeFontSize = a.getDimension(R.styleable.STDrawerTile_badgeFontSize, 12f * SCALED_DENSITY);
        mBadgeFontColor = a.getColor(R.styleable.STDrawerTile_badgeFontColor, Color.parseColor("#ffffff"));
        mBadgeColor = a.getColor(R.styleable.STDrawerTile_badgeColor, Color.parseColor("#638e18"));
        a.recycle();
    }

    private void intializePaint() {
        //Badge
        mPaintBadge = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintBadge.setStyle(Paint.Style.FILL);
        mPaintBadge.setColor(mBadgeColor);

        //Badge number
        mPaintBadgeNumber = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mPaintBadgeNumber.setStyle(Paint.Style.FILL);
        mPaintBadgeNumber.setColor(mBadgeFontColor);
        mPaintBadgeNumber.setTextSize(mBadgeFontSize);
        mPaintBadgeNumber.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Maps the count's character length to a width: up to 2 characters gets the normal width, 3
     * gets medium, and 4 or more gets large. A minus sign counts, so -5 has length 2. The height
     * stays mBadgeHeight.
     */
    private void constructBadge(int lenghtofNumber) {
        switch (lenghtofNumber) {
            case 0:
            case 1:
            case 2: {
                mBtnBadgeWidth = BADGE_WIDTH_NORMAL;
                break;
            }
            case 3: {
                mBtnBadgeWidth = BADGE_WIDTH_MEDIUM;
                break;
            }
            case 4: {
                mBtnBadgeWidth = BADGE_WIDTH_LARGE;
                break;
            }
            default: {
                mBtnBadgeWidth = BADGE_WIDTH_LARGE;
                break;
            }
        }

        mBadgeRect = new RectF(0, 0, mBtnBadgeWidth, mBadgeHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both measure specs are ignored, so parent constraints never change this size. The height
        // is the fixed normal-width value, and the width follows the current count length.
        int width = (int) mBtnBadgeWidth;
        int height = (int) BADGE_WIDTH_NORMAL;

        if (!isShowBadge() || mBadgeCount == 0) {
            width = 0;
            height = 0;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBadgeCount != 0 && isShowBadge()) {
            canvas.drawRoundRect(mBadgeRect, mBadgeCornerRadius, mBadgeCornerRadius, mPaintBadge);

            String waterMarkText = String.valueOf(mBadgeCount);
            // Offset from the vertical middle to the baseline. Ascent is negative, so ascent -11
            // and descent 3 give (-3 + 11) / 2 = 4 px downward. Align.CENTER centers the text on
            // half the width.
            float center = (-mPaintBadgeNumber.descent() - mPaintBadgeNumber.ascent()) / 2f;
            canvas.drawText(waterMarkText,
                    mBtnBadgeWidth / 2f,
                    ((mBadgeHeight) / 2f) + center,
                    mPaintBadgeNumber);

        }
    }

    public int getBadgeCount() {
        return mBadgeCount;
    }

    public void setBadgeCount(int badgeCount) {
        mBadgeCount = badgeCount;
        // The width follows the decimal string length: 150 has 3 characters and gets the medium
        // width. requestLayout is needed because onMeasure reads the new width.
        constructBadge(String.valueOf(badgeCount).length());
        requestLayout();
        invalidate();
    }

    public boolean isShowBadge() {
        return mShowBadge;
    }

    public void setShowBadge(boolean isShow) {
        // Layout is requested because hiding changes the measured size to 0x0.
        mShowBadge = isShow;
        requestLayout();
        invalidate();
    }
}
