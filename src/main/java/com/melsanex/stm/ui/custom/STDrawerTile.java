package com.melsanex.stm.ui.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.melsanex.stm.R;

/*
 * square tile button for the drawer
 *  1. layer of elements
 *     - button image
 *     - button title
 *     - button badge
 *  2. style of elements
 *     - user defined attributes (button/badge color)
 *     - size/color of title
 *     - size/color of badge count number
 *  3. behavior of elements
 *     - widen badge when the count gets more digits
 */

public class STDrawerTile extends View {
	private final float 		DISPLAY_DENSITY = getResources().getDisplayMetrics().density;
	private final float 		SCALED_DENSITY = getResources().getDisplayMetrics().scaledDensity;
	
	// properties
	private int 				mCurBtnColor;				// current color by user xml defined
	private float 				mBtnImageSize;
	private float 				mBtnFontSize;
	private int 				mBtnFontColor;
	private String 				mBtnTitle;
	
	private float 				mBadgeHeight;
	private float				mBadgeCornerRadius;
	private float 				mBadgeFontSize;
	private int 				mBadgeFontColor;
	private int 				mBadgeColor;
	private int 				mBadgeCount = 0;
	
	// drawings
	private Paint               mPaintBackground; 			// button background color
	private TextPaint 			mPaintText;					// paint text
	private Paint 				mPaintBadge; 				// paint badge item
	private TextPaint 			mPaintBadgeNumber; 			// paint number text on badge
	
	private RectF 				mBadgeRect; 				// badge round rect draw area
	
	// drawable
    private Drawable            mBtnImage;
    private ColorStateList 		mBtnColorList;

    /*********************************************/
	/*              code constants               */
	/*********************************************/
	// panel buttons
	private final float 		BTN_WIDTH_NORMAL = 120.0f * DISPLAY_DENSITY;					// set button width
	private final float 		BTN_PADDING = 16.0f * DISPLAY_DENSITY;						// set image top padding 
	
	// badge item
	private final float 		BADGE_WIDTH_NORMAL = 18.0f * DISPLAY_DENSITY;
	private final float 		BADGE_WIDTH_MEDIUM = 30.0f * DISPLAY_DENSITY;
	private final float 		BADGE_WIDTH_LARGE = 36.0f * DISPLAY_DENSITY;
	private float 				mBtnBadgeWidth; 			// normal 18dp px; hdpi is 27px
	
	/** initializer  **/
    public STDrawerTile(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	
    	// Order matters. The paints copy colours and sizes read from the attributes, and
    	// constructBadge needs mBadgeHeight.
    	initializeContext(context, attrs, 0);
    	intializePaint();
    	constructBadge(0);
    }
    
    public STDrawerTile(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	
    	initializeContext(context, attrs, defStyle);
    	intializePaint();
    	constructBadge(0);
    }
	
    /** initializing context **/
    private void initializeContext(Context context, AttributeSet attrs, int defStyle)
    {
    	setClickable(true);
    	
		// A missing title attribute makes setTitle throw.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.STDrawerTile, 0, 0);
		// cur setting
		mBtnColorList = a.getColorStateList(R.styleable.STDrawerTile_tileColor);
		
		// set button title
		setTitle(a.getString(R.styleable.STDrawerTile_tileTitle));
		
		// set image
		mBtnImage = a.getDrawable(R.styleable.STDrawerTile_tileImage);
		mBtnImageSize = a.getDimension(R.styleable.STDrawerTile_tileImageSize, 50.0f * DISPLAY_DENSITY);
		
		// badge size/multiplied size
		mBadgeHeight = a.getDimension(R.styleable.STDrawerTile_badgeSize, BADGE_WIDTH_NORMAL);
		mBadgeCornerRadius = a.getDimension(R.styleable.STDrawerTile_badgeCornerRadius, 10.0f * DISPLAY_DENSITY);
		
		// font size
		mBtnFontSize = a.getDimension(R.styleable.STDrawerTile_tileFontSize, 14.0f * SCALED_DENSITY);
		mBadgeFontSize = a.getDimension(R.styleable.STDrawerTile_badgeFontSize, 12.0f * SCALED_DENSITY);
		
		// set style color
		mBtnFontColor = a.getColor(R.styleable.STDrawerTile_tileFontColor, Color.parseColor("#ffffff"));
		mBadgeFontColor = a.getColor(R.styleable.STDrawerTile_badgeFontColor, Color.parseColor("#ffffff"));
		mBadgeColor = a.getColor(R.styleable.STDrawerTile_badgeColor, Color.parseColor("#638e18"));
		
		// All reads must come before this; the array is not used after recycling.
		a.recycle();
		
		// fall back to black when no button color is given
		if (mBtnColorList == null) {
			mBtnColorList = ColorStateList.valueOf(Color.BLACK);
		}
		// setBtnColor calls updateButtonColor, which needs a non-null list.
		setBtnColor(mBtnColorList);
    }
    
    /** construct badge on draw **/
    // width depends on the number of digits of the badge count
    private void constructBadge(int textNumberSize) {
    	
    	// Width is chosen by digit count. For example, 7 gives 18dp, 150 gives 30dp, and 1000 or
    	// more gives 36dp. A minus sign counts as a digit.
    	switch (textNumberSize) {
    	case 0:
    	case 1:
    	case 2:
    		mBtnBadgeWidth = BADGE_WIDTH_NORMAL;
    		break;
    	case 3:
    		mBtnBadgeWidth = BADGE_WIDTH_MEDIUM;
    		break;
    	case 4:
    		mBtnBadgeWidth = BADGE_WIDTH_LARGE;
    		break;
    	default:
    		mBtnBadgeWidth = BADGE_WIDTH_LARGE;
    		break;
    	}
    	
    	// The rect sits at the origin; onDraw translates the canvas to place it.
    	mBadgeRect = new RectF(0, 0, mBtnBadgeWidth, mBadgeHeight);
    }
    
    /** paints initializer **/
    private void intializePaint()
    {
		// create and initialize paint for drawings
		mPaintBackground = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintBackground.setStyle(Paint.Style.FILL);
		
		// badge item
		mPaintBadge = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintBadge.setStyle(Paint.Style.FILL);
		mPaintBadge.setColor(mBadgeColor);

		// text button
		mPaintText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mPaintText.setStyle(Paint.Style.FILL);
		mPaintText.setColor(mBtnFontColor);
		mPaintText.setTextSize(mBtnFontSize);
		mPaintText.setTextAlign(Paint.Align.CENTER);
		
		// text badge
		mPaintBadgeNumber = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mPaintBadgeNumber.setStyle(Paint.Style.FILL);
		mPaintBadgeNumber.setColor(mBadgeFontColor);
		mPaintBadgeNumber.setTextSize(mBadgeFontSize);
		mPaintBadgeNumber.setTextAlign(Paint.Align.CENTER);
    }
    
    /** button color updater **/
    // redraw only when the color changes
    private void updateButtonColor() {
    	// The fallback colour is 0 when no state matches. mCurBtnColor also starts at 0, so a
    	// first result of 0 triggers no redraw.
    	int color = mBtnColorList.getColorForState(getDrawableState(), 0);
    	
    	// The current colour is updated whenever it changes.
    	if (color != mCurBtnColor) {
    		
    		mCurBtnColor = color;
    		
    		invalidate();
    	}
    }
    
    @Override 
    /** measuring size of button**/
    // default is 120dp px plus horizontal padding
    // or currently defined size by layout
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// 120dp plus horizontal padding. For example, density 2 with no padding gives 240px.
    	int intrinsicWidth = (int) (getPaddingLeft() + getPaddingRight() + BTN_WIDTH_NORMAL);
    	
    	// the height is always the same as width
    	int totalWidth = getMeasuredDimension(widthMeasureSpec, intrinsicWidth);
    	
    	// optical square size
    	setMeasuredDimension(totalWidth, totalWidth);
    }

    @Override 
    protected void onDraw(Canvas canvas) {
    	// internal text offset; draw text at center layout 
    	float y;
 
    	// background image
    	mPaintBackground.setColor(mCurBtnColor);
    	// drawPaint fills the whole canvas and ignores padding.
    	canvas.drawPaint(mPaintBackground);
    	
    	// button image
    	canvas.translate((getWidth() - mBtnImageSize) / 2, BTN_PADDING);
    	
		if (mBtnImage != null) {
			mBtnImage.setBounds(0, 0, (int) mBtnImageSize, (int) mBtnImageSize);
			mBtnImage.draw(canvas);
		}
    	// button title
    	y = mBtnImageSize + BTN_PADDING - mPaintText.ascent();
		// After the translate, half the image size is the image's centre and the text is
		// centre-aligned. Ascent is negative, so the top of the text sits BTN_PADDING below the
		// image. For example, image 100, padding 32, ascent -26 gives baseline 158.
		canvas.drawText(getTitle(), mBtnImageSize / 2, y, mPaintText);
		
		// badge
		canvas.translate(mBtnImageSize - mBadgeHeight, 0);
		// The canvas was shifted so the badge starts one badge height left of the image's right
		// edge, and wider badges overhang it. A count of 0 hides the badge. The number's baseline
		// is centred using (-descent - ascent) / 2.
		if (mBadgeCount != 0) {
			// draw badge background
			canvas.drawRoundRect(mBadgeRect, mBadgeCornerRadius, mBadgeCornerRadius, mPaintBadge);
			// draw number
			canvas.drawText(String.valueOf(mBadgeCount), 
							mBtnBadgeWidth / 2, 
							mBadgeHeight / 2 + (-mPaintBadgeNumber.descent() - mPaintBadgeNumber.ascent()) / 2, 
							mPaintBadgeNumber);
		}
    }
    
    /**
     * EXACTLY keeps the given size, AT_MOST caps it at the default, and UNSPECIFIED uses the
     * default. For example, AT_MOST 300 with a default of 240 gives 240.
     */
    private int getMeasuredDimension(int spec, int dim_default) {

    	int mode = MeasureSpec.getMode(spec);
        int dim = MeasureSpec.getSize(spec);

        switch (mode) {
        case MeasureSpec.EXACTLY:
        	break;
        case MeasureSpec.AT_MOST:
        	dim = Math.min(dim, dim_default);
        	break;
        case MeasureSpec.UNSPECIFIED:
        default:
        	dim = dim_default;
        }
        
        return dim;
    }
    
    /*
     * hook up to widget status changed; like pressing
     * @see android.view.View#drawableStateChanged()
     */
    @Override
    protected void drawableStateChanged() {
    	super.drawableStateChanged();
    	
    	// State changes such as pressing pick a new colour from the list.
    	updateButtonColor();
    }

    private void setBtnColor(ColorStateList colors) {
		if (colors == null) {
			throw new NullPointerException();
		}

		mBtnColorList = colors;

		updateButtonColor();
    }
    
	public int getBadgeCount() {
		return mBadgeCount;
	}

	public void setBadgeCount(int mBadgeCount) {
		this.mBadgeCount = mBadgeCount;
		
		// Uses the length of the decimal string, sign included.
		constructBadge(String.valueOf(mBadgeCount).length());
				
		invalidate();
	}
	
	public String getTitle() {
		return mBtnTitle;
	}

	public void setTitle(String mBtnTitle) {
		if (mBtnTitle == null) {
			// Null is rejected because onDraw draws the title unchecked.
			throw new NullPointerException();
		}
		
		this.mBtnTitle = mBtnTitle;
	}
}
