/*
 * Renders a chat bubble for a message that carries a patient facesheet, as a custom View drawn
 * entirely on a Canvas. setFacesheet stores the message and facesheet and derives the display
 * strings. onMeasure then calls calculateHeight, which builds the StaticLayouts and the bubble
 * rectangle. onDraw depends on both and paints them into an offscreen bitmap. When new data
 * replaces an earlier rendering, onDraw cross-fades from the previous bitmap to the new one. The
 * avatar arrives asynchronously through the PhotoCache callbacks and is cropped into a rounded
 * square.
 */
package com.melsanex.stm.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.data.model.STFacesheet;
import com.melsanex.stm.data.model.STFacesheetPatient;
import com.melsanex.stm.data.model.STMessage;
import com.melsanex.stm.data.model.STMessageSegment;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.ui.adapter.ImageBubbleCache;
import com.melsanex.stm.ui.adapter.PhotoCache;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STMUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class FacesheetBubbleView extends View implements PhotoCache.ImageCacheCallbacks {

	/**
	 * Fraction of the measured view width the bubble may occupy; calculateHeight also caps the
	 * text column to this width minus the avatar and paddings.
	 */
	private static final float MAX_BUBBLE_WIDTH_RATIO = .75f;
	
	private STMessage mMessage = null;
	private STFacesheet mFacesheet = null;
	private ImageBubbleCache mCache = null;
	
	private String mInfo;
	private String mTime;
	private String mPatient;
	private String mIds;
	private String mExpirationDate;
	private boolean isExpired = false;
	
	private RectF mBubbleBounds;
	
	/**
	 * These initial values are overwritten in the constructor, which falls back to 0 when an
	 * attribute is absent.
	 */
	private int mBubblePaddingLeft = 0;
	private int mBubblePaddingRight = 0;
	private int mBubblePaddingTop = 0;
	private int mBubblePaddingBottom = 0;
	private int mTextSpacing = 10;
	private int mFooterHeight = 48;
	private int mAvatarSize = 48;
	/**
	 * Size of the grey bar drawn in place of missing text; init sets it to 90dp by 8dp in pixels.
	 */
	private int mEmptyBarWidth;
	private int mEmptyBarHeight = 0;
	private String mExpirationString = "";
	
	private Paint mBgPaint;
	private TextPaint mBodyPaint, mTimePaint, mSelfTimePaint, mExpirationPaint;
	private Bitmap mPhoto;
	private Paint mPhotoPaint;

	/**
	 * Built in calculateHeight during measurement and read in onDraw, so drawing relies on a
	 * measure pass having run with the current strings.
	 */
	private StaticLayout mPatientLayout;
	private StaticLayout mInfoLayout;
	private StaticLayout mIdsLayout;
	private StaticLayout mTimeLayout;
	private StaticLayout mExpirationLayout;

	private int mBodyStyle;
	private int mTimeStyle;
	private int mSelfTimeStyle;
	private int mExpirationStyle;
	
	private int mCornerRadius;
	private int mTailSize;
	
	/**
	 * The last rendered offscreen bitmap, kept so the next rendering can fade in over it.
	 */
	private Bitmap prevBitmap;
	private boolean isAnimating = false;
	private boolean isDataUpdated = false;
	private long mAnimationStarted;
	/**
	 * Set once the fade has started and never cleared, so the cross-fade runs at most once for
	 * this view.
	 */
	private boolean hasAnimated = false;
	
	public FacesheetBubbleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// A single padding attribute sets all four bubble paddings.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.SpeechBubble, 0, 0);
		// A missing style attribute yields resource id 0, which textAppearancePaint applies as-is.
		mBodyStyle = a.getResourceId(R.styleable.SpeechBubble_bubbleBodyStyle,
				0);
		mTimeStyle = a.getResourceId(R.styleable.SpeechBubble_bubbleTimeStyle,
				0);
		mSelfTimeStyle = a.getResourceId(R.styleable.SpeechBubble_bubbleSelfTimeStyle,
				0);
		mExpirationStyle = a.getResourceId(R.styleable.SpeechBubble_bubbleExpirationStyle,
				0);
		mCornerRadius = a.getDimensionPixelSize(
				R.styleable.SpeechBubble_bubbleCornerRadius, 0);
		mTailSize = a.getDimensionPixelSize(
				R.styleable.SpeechBubble_bubbleTailSize, 0);
		mTextSpacing = a.getDimensionPixelSize(
				R.styleable.SpeechBubble_bubbleTextSpacing, 0);
		mFooterHeight = a.getDimensionPixelSize(
				R.styleable.SpeechBubble_bubbleFooterHeight, 0);
		mAvatarSize = a.getDimensionPixelSize(
				R.styleable.SpeechBubble_bubbleAvatarSize, 0);
		
		mBubblePaddingLeft = mBubblePaddingRight = mBubblePaddingTop = mBubblePaddingBottom = 
				a.getDimensionPixelSize(
				R.styleable.SpeechBubble_bubblePadding, 0);
		
		a.recycle();

		init();
	}

	private void init() {
		mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		mBodyPaint = textAppearancePaint(mBodyStyle);
		mTimePaint = textAppearancePaint(mTimeStyle);
        mSelfTimePaint = textAppearancePaint(mSelfTimeStyle);
        
        mExpirationPaint = textAppearancePaint(mExpirationStyle);
        
        
        // applyDimension converts dp to pixels for the current screen density before truncating to
        // int.
        mEmptyBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				8, getResources().getDisplayMetrics());
        mEmptyBarWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				90, getResources().getDisplayMetrics());
		
        mPhotoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	/**
	 * Lets a throwaway TextView resolve the text appearance style, then copies its size, typeface
	 * and default color into a standalone TextPaint for StaticLayout use.
	 */
	private TextPaint textAppearancePaint(int appearanceResid) {
		TextView tv = new TextView(getContext());
		tv.setTextAppearance(getContext(), appearanceResid);
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(tv.getTextSize());
		paint.setTypeface(tv.getTypeface());
		paint.setColor(tv.getTextColors().getDefaultColor());
		return paint;
	}
	
	/**
	 * isDataUpdated is set only when a facesheet is supplied, and it is what lets onDraw start the
	 * cross-fade. The message must be non-null, since its direction picks the border and footer
	 * color.
	 */
	public void setFacesheet(STFacesheet aData, STMessage message) {
		mFacesheet = aData;
		mMessage = message;
		isDataUpdated = (aData != null);
		
        if (mMessage.isMyMessage()){
            mBgPaint.setColor(getContext().getResources().getColor(R.color.chat_bubble_outgoing));
        }
        else{
            mBgPaint.setColor(getContext().getResources().getColor(R.color.chat_bubble_incoming));
        }
		
		loadFacesheet();
	}
	
	/**
	 * Derives every display string from mMessage and mFacesheet. It then requests a new measure,
	 * because the layouts and bubble bounds are rebuilt there from these strings.
	 */
	private void loadFacesheet(){
		
		String time = STMUtil.formatTime(mMessage.getSentDateObject());
		if(mMessage.isMyMessage()){
			setTime(time);
		}
		else {
			// Incoming messages prefix the time with the capitalized sender name, separated by a
			// comma.
			setTime("" + STMUtil.capitalize(mMessage.getSenderName(true)) + ", " + time);
		}
		
		if(STUser.getCurrentUser()
						.getPermissions()
						.isPermissionGranted("viewFacesheet")) {

			// Reset first, so that a message without a dated facesheet segment shows no expiration
			// and full opacity.
			mExpirationDate = null;
			mExpirationString = "";
			isExpired = false;

			ArrayList<STMessageSegment> segments = mMessage.getMessageSegments();

			if (segments != null && !segments.isEmpty()) {
				for (STMessageSegment s : segments) {
					// Only the first segment of type "facesheet" is consulted; the loop stops
					// after it whether or not it has a date.
					if (s.getFragmentType().equals("facesheet")) {
						mExpirationDate = s.getExpirationDate();
						if (mExpirationDate != null && !mExpirationDate.isEmpty())
							setExpirationString(mExpirationDate);
						break;
					}
				}
			}
		} else {
            // Without the view permission, the expiration line shows a notice instead; its text
            // depends on whether the user holds an NPI.
            if(!STUser.getCurrentUser().isNpiHolder()) {
            	mExpirationString = getResources().getString(R.string.fs_link_not_authorized);
            }
            else{
                mExpirationString = getResources().getString(R.string.fs_link_verify);
            }
		}

		// Expired facesheets are drawn at half opacity. isExpired is cleared for each message and
		// set in setExpirationString.
		setAlpha(isExpired ? 0.5f : 1.0f);

		if(mFacesheet != null) {
			STFacesheetPatient p = mFacesheet.getPatient();

			String name = p.getFirstName();
			String lastName = p.getLastName();
			if (lastName != null) {
				// The last name is appended in upper case after a space; a null last name leaves
				// just the first name.
				name += " " + lastName.toUpperCase();
			}

			setPatient(name);
			setIds("#" + p.getPatientId());
			// The "|" inserted here is what calculateHeight later recolors with a span.
			setInfo(p.getAge() + p.getAgeUnits() + " " + p.getSex() + " | " + p.getDob());
		}
		else {
			setPatient(null);
			setInfo(null);
			setIds(null);
		}
		loadPhoto();

		invalidate();
		requestLayout();
	}
	
	/**
	 * Draws the bubble outline as a stroked rounded rectangle, then a filled footer band along its
	 * bottom and a triangular tail pointing toward the sender's side.
	 */
	private void drawBubble(Canvas canvas) {
        if(mMessage == null){
            return;
        }
        mBgPaint.setStyle(Paint.Style.STROKE);
        mBgPaint.setStrokeWidth(getContext().getResources().getDimension(R.dimen.chat_border_width));
		canvas.drawRoundRect(mBubbleBounds, mCornerRadius, mCornerRadius, mBgPaint);
		
		RectF footerBounds = new RectF(mBubbleBounds);
		footerBounds.top = mBubbleBounds.bottom - mFooterHeight;
		
		mBgPaint.setStyle(Paint.Style.FILL);

		canvas.drawRoundRect(footerBounds, mCornerRadius, mCornerRadius, mBgPaint);
		
		// The footer's rounded rectangle also rounds its top corners; covering its top
		// corner-radius strip with a plain rectangle squares them off, so only the bubble's bottom
		// corners stay rounded.
		footerBounds.bottom = footerBounds.top + mCornerRadius;
		canvas.drawRect(footerBounds, mBgPaint);
		
		Path p = new Path();

		// Own messages get the tail at the bottom-right, extending mTailSize beyond the bubble;
		// others get it at the bottom-left. The path closes implicitly when filled.
		if (mMessage.isMyMessage()) {
			p.moveTo(mBubbleBounds.right + mTailSize,
					mBubbleBounds.bottom);
			p.lineTo(mBubbleBounds.right - mCornerRadius,
					mBubbleBounds.bottom);
			p.lineTo(mBubbleBounds.right - mCornerRadius,
					mBubbleBounds.bottom - mCornerRadius - mTailSize);
		} else {
			p.moveTo(mBubbleBounds.left - mTailSize,
					mBubbleBounds.bottom);
			p.lineTo(mBubbleBounds.left + mCornerRadius,
					mBubbleBounds.bottom);
			p.lineTo(mBubbleBounds.left + mCornerRadius,
					mBubbleBounds.bottom - mCornerRadius - mTailSize);
		}

		canvas.drawPath(p, mBgPaint);
	}
	/**
	 * Drawn at the canvas origin, so callers translate the canvas to the slot before calling.
	 */
	protected void drawPlaceholder(Canvas canvas){
		RectF r = new RectF(0, 0, mEmptyBarWidth, mEmptyBarHeight);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
	    p.setColor(getResources().getColor(R.color.divider_50));
	    p.setStyle(Paint.Style.FILL);
	    canvas.drawRect(r, p);
	}
	
	/**
	 * Without a photo, a rounded grey square of mAvatarSize stands in for the avatar.
	 */
	protected void drawIcon(Canvas canvas) {
		if(mPhoto != null){
			canvas.drawBitmap(mPhoto, 0, 0, mPhotoPaint );
		}
		else{
			EPOCLogger.e("Patient's avatar icon is not set");
			RectF r = new RectF();
		    r.left = 0;
		    r.top = 0;
		    r.right = mAvatarSize;
		    r.bottom = mAvatarSize;
		    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		    p.setColor(getResources().getColor(R.color.divider_50));
		    p.setStyle(Paint.Style.FILL);
		    
		    canvas.drawRoundRect(r,
		    		mCornerRadius, mCornerRadius, p );
		}
	}

	/**
	 * Every frame is composed into a fresh bitmap the size of the canvas, so it can be kept as
	 * prevBitmap and blended for the cross-fade.
	 */
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap c = null;
        Canvas realCanvas = canvas;
        if(mMessage != null){
            // The fade starts only when an earlier rendering exists, new data has arrived and no
            // fade has run yet.
            if(prevBitmap != null && isDataUpdated && !hasAnimated){
                isDataUpdated = false;
                isAnimating = true;
                mAnimationStarted = System.currentTimeMillis();
                hasAnimated = true;
            }
        	
        	c = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
		    canvas = new Canvas(c);
        	
    		drawBubble(canvas);

    		canvas.save();
    		
    		// The origin moves to the bubble's inner top-left, where the avatar sits; the text
    		// column is drawn to its right.
    		canvas.translate(getBubblePaddingLeft() + mBubbleBounds.left, 
    				getBubblePaddingTop() + mBubbleBounds.top);
    		
    		drawIcon(canvas);
    		
    		int textX = getBubblePaddingRight() + mAvatarSize;
			
    		if(mPatient!= null){
	    		canvas.translate(textX,
	    				 0);
	    		
	    		mPatientLayout.draw(canvas);
    		}
    		else {
    			// With no patient name, the placeholder bar is centred vertically within the
    			// height of the patient line.
    			canvas.translate(textX,
	    				(mPatientLayout.getHeight() - mEmptyBarHeight) / 2 + 0);
	    		
    			drawPlaceholder(canvas);
    		}
    		// Each following row starts one layout height plus mTextSpacing lower. The placeholder
    		// layouts ensure these heights exist even when text is missing.
    		canvas.translate(0, mPatientLayout.getHeight() + mTextSpacing);
    		if(mInfo!= null){
    			mInfoLayout.draw(canvas);
    		}
    		else {
    			drawPlaceholder(canvas);
    		}
    		
    		canvas.translate(0, mInfoLayout.getHeight() + mTextSpacing);
    		if(mIds!=null){
    			mIdsLayout.draw(canvas);
    		}
    		else {
    			drawPlaceholder(canvas);
    		}
    		
    		if(mExpirationString != null){
    			// The expiration line is placed under the avatar at the bubble's left edge, so the
    			// canvas state is restored to undo the text-column translations.
    			canvas.restore();
	    		canvas.save();
	    		
	    		canvas.translate(getBubblePaddingLeft() + mBubbleBounds.left, 
        				getBubblePaddingTop() + 
        				getBubblePaddingTop() + mBubbleBounds.top +
        				mAvatarSize);
	    		
	    		mExpirationLayout.draw(canvas);
    		}
    		
    		canvas.restore();
    		canvas.save();
    		
    		// Vertically centres the time line in the footer: the footer's midpoint minus half the
    		// layout height.
    		canvas.translate(getBubblePaddingLeft() + mBubbleBounds.left, 
    				mBubbleBounds.bottom - mFooterHeight/2 - mTimeLayout.getHeight()/2
    				);

    		if(mTime!= null){
    			mTimeLayout.draw(canvas);
    		}
    		else {
    			drawPlaceholder(canvas);
    		}
    		
    		canvas.restore();
        }
		Paint workPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Cross-fade from the previous rendering to the new one
        if(isAnimating){
        	// The alpha ramps over 500 ms. For example, 250 ms elapsed gives 250*256/500 = 128,
        	// and 500 ms gives 256, which is clamped to 255 and ends the fade.
        	int alpha = (int) ((System.currentTimeMillis() - mAnimationStarted) * 256 / 500);
    		if(alpha >= 255){
    			isAnimating = false;
    			alpha = 255;
                prevBitmap = null;
    		}
            // The old rendering fades out as the new one fades in. When no previous bitmap exists,
            // the current one becomes the base for later frames.
            if(prevBitmap != null){
                workPaint.setAlpha(255 - alpha);

                realCanvas.drawBitmap(prevBitmap, 0, 0, workPaint);
                workPaint.setAlpha(alpha);

                realCanvas.drawBitmap(c, 0, 0, workPaint);
            }
            else {
                prevBitmap = c;
                realCanvas.drawBitmap(c, 0, 0, workPaint);
            }
            // While fading, the view redraws itself every 25 ms until alpha reaches 255.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            }, 25);
        }
        else if (c != null) {
            realCanvas.drawBitmap(c, 0, 0, workPaint);
            prevBitmap = c;
        }
	}
	
	/**
	 * Width comes from the measure spec; height depends on that width, because text wraps to a
	 * fraction of it.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int minw = getPaddingLeft() + getPaddingRight()
				+ getSuggestedMinimumWidth();
		int w = resolveSizeAndState(minw, widthMeasureSpec, 0);
		int h = getSuggestedMinimumHeight()
				+ calculateHeight(w);
		setMeasuredDimension(w, resolveSizeAndState(h, heightMeasureSpec, 0));
	}


	/**
	 * Builds all text layouts and mBubbleBounds as a side effect and returns the view height. The
	 * text column width is the widest string (or mEmptyBarWidth for a missing one) plus 5, capped
	 * by the bubble width. For example, w = 1000 gives a 750 px bubble, so the column is capped at
	 * 750 minus the avatar and the left and right bubble padding.
	 */
	private int calculateHeight (int w){
		if(mMessage == null){
			return 0;
		}
		
		float infoSize, timeSize, patientSize, idsSize, expSize;
		
	    infoSize = (mInfo!=null)?StaticLayout.getDesiredWidth(
				mInfo, mBodyPaint):mEmptyBarWidth;
		timeSize = (mTime!=null)?StaticLayout.getDesiredWidth(
					mTime,
					(mMessage.isMyMessage()?mSelfTimePaint:mTimePaint)):mEmptyBarWidth;
		patientSize = (mPatient!=null)?StaticLayout.getDesiredWidth(
				mPatient, mBodyPaint):mEmptyBarWidth;
		idsSize= (mIds!=null)?StaticLayout.getDesiredWidth(
				mIds, mBodyPaint):mEmptyBarWidth;
		expSize = (mExpirationString!=null)?StaticLayout.getDesiredWidth(
						mExpirationString,
						mExpirationPaint):mEmptyBarWidth;

		int max = (int) Math.max(infoSize, timeSize);
		max = (int) Math.max(max, patientSize);
		max = (int) Math.max(max, expSize);
		max = (int) Math.max(max, idsSize);
		max += 5;
		
		int bubbleWidth = (int) (w * MAX_BUBBLE_WIDTH_RATIO);
				
				max = Math.min(bubbleWidth - mAvatarSize - getBubblePaddingLeft() -
						getBubblePaddingRight(), max);

		if(mPatient!=null){
			mPatientLayout = new StaticLayout(
					mPatient, mBodyPaint,
					max, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		}
		else {
			// Nine spaces give the placeholder layouts a one-line height, so rows keep their
			// spacing when data is missing.
			mPatientLayout = new StaticLayout(
					"         ", mBodyPaint,
					max, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		}
		if(mInfo!=null){
			// Only the "|" separator between age/sex and date of birth is recolored.
			Spannable text = new SpannableString(mInfo);
			text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.preview)) ,
					mInfo.indexOf("|"), 
					mInfo.indexOf("|") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			mInfoLayout = new StaticLayout(
					text, mBodyPaint,
					max, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		}
		else {
			mInfoLayout = new StaticLayout(
					"         ", mBodyPaint,
					max, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		}
		
		if(mIds!=null){
			mIdsLayout = new StaticLayout(
					mIds, mBodyPaint,
					max, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
			}
			else {
				mIdsLayout = new StaticLayout(
						"         ", mBodyPaint,
						max, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
			}
		
		if(mExpirationString != null){
			mExpirationLayout = new StaticLayout(mExpirationString,
					mExpirationPaint,
					max, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		}
		else {
			mExpirationLayout = new StaticLayout(
					"         ", mExpirationPaint,
					max, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		}
		
		if(mTime!=null){
			mTimeLayout = new StaticLayout(
					mTime, (mMessage.isMyMessage()?mSelfTimePaint:mTimePaint),
					max, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		}
		else {
			mTimeLayout = new StaticLayout(
					"         ",
					(mMessage.isMyMessage()?mSelfTimePaint:mTimePaint),
						max, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		}
		
		// The bubble's content height is the taller of two columns: the text column (three rows,
		// each with spacing) and the avatar column (bottom padding, the avatar and the expiration
		// line). Footer height and the top and bottom bubble padding are then added.
		int interval = 0;
		interval += (mPatientLayout != null)?mTextSpacing + mPatientLayout.getHeight():0;
		interval += (mInfoLayout != null)?mTextSpacing + mInfoLayout.getHeight():0;
		interval += (mIdsLayout!= null)?mTextSpacing + mIdsLayout.getHeight():0;
		interval = Math.max(
				getBubblePaddingBottom() + 
				mAvatarSize + 
				((mExpirationLayout!= null)?mExpirationLayout.getHeight():0),
				interval);
		interval += mFooterHeight;
		float borderWidth = getContext().getResources().getDimension(R.dimen.chat_border_width);
		interval += (getBubblePaddingTop() + getBubblePaddingBottom());
	
		if (mMessage.isMyMessage()) {
			// Own messages are right-aligned, leaving mTailSize free at the right for the tail;
			// others start mTailSize in from the left. The top is inset by half the border width
			// so the stroke, which straddles the edge, is not clipped.
			int mFrameX = w - bubbleWidth - getPaddingRight() - mTailSize;
			mBubbleBounds = new RectF(mFrameX, 
										getPaddingTop() + borderWidth/2,
										mFrameX + bubbleWidth,
										getPaddingTop()
										+ interval);
		} else {
			mBubbleBounds = new RectF(getPaddingLeft() + mTailSize,
					getPaddingTop() + borderWidth/2,
					getPaddingLeft() + bubbleWidth + mTailSize, getPaddingTop()
										+ interval);
		}
		
		// View padding is added only to the returned height, after the bounds were computed.
		interval += getPaddingTop() + getPaddingBottom();
		return interval;
	}
	
	/**
	 * Parses the stored date and compares it to now. A past date marks the facesheet expired,
	 * which loadFacesheet turns into half opacity. The result reads as the valid or expired label
	 * followed by the date in MM-dd-yyyy form.
	 */
	protected void setExpirationString(String aExp) {
		Date d = STDataManager.stringDateToDate(aExp);
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		String exp;

		if (c.before(Calendar.getInstance())) {
			exp = getContext().getResources().getString(R.string.fs_link_expired);
			isExpired = true;
		}
		else {
			exp = getContext().getResources().getString(R.string.fs_link_valid);
			isExpired = false;
		}
		mExpirationString = exp + " " + STMUtil.formatSimpleDate(d, "MM-dd-yyyy");
	}
	
	/**
	 * Requests the sender photo only when setImageSource has supplied a cache, passing the
	 * silhouette drawable as the fallback. The result comes back through setImageBitmap or
	 * setImageResource.
	 */
	private void loadPhoto() {
		if(mCache != null) {
			String photoId = mMessage.getPhotoId();
			mCache.load(this, photoId, R.drawable.ic_silhouette);
		}
	}

	/**
	 * The padding setters only store the value; it takes effect at the next measure and draw.
	 */
	public int getBubblePaddingLeft() {
		return mBubblePaddingLeft;
	}

	public void setBubblePaddingLeft(int mBubblePaddingLeft) {
		this.mBubblePaddingLeft = mBubblePaddingLeft;
	}

	public int getBubblePaddingRight() {
		return mBubblePaddingRight;
	}

	public void setBubblePaddingRight(int mBubblePaddingRight) {
		this.mBubblePaddingRight = mBubblePaddingRight;
	}

	public int getBubblePaddingTop() {
		return mBubblePaddingTop;
	}

	public void setBubblePaddingTop(int mBubblePaddingTop) {
		this.mBubblePaddingTop = mBubblePaddingTop;
	}

	public int getBubblePaddingBottom() {
		return mBubblePaddingBottom;
	}

	public void setBubblePaddingBottom(int mBubblePaddingBottom) {
		this.mBubblePaddingBottom = mBubblePaddingBottom;
	}

	public void setInfo(String aInfo) {
		this.mInfo = aInfo;
	}
	
	public void setPatient(String aPatient) {
		this.mPatient = aPatient;
	}
	
	public void setIds (String aIds){
		this.mIds = aIds;
		
	}

	public void setTime (String aTime){
		this.mTime = aTime;
	}
	
	public void setImageSource(ImageBubbleCache aSource){
		this.mCache = aSource;
	}

	/**
	 * Centre-crops the input to a square and scales it into a rounded mAvatarSize square. For a
	 * 200x100 input, squareSize is 100 and the source rect is (50,0,150,100). The rounded
	 * rectangle is drawn first as a mask, and SRC_IN then keeps the photo only inside it.
	 */
	private Bitmap getRoundedBitmap(Bitmap input){
		if(input != null) {
			Bitmap output;
			Bitmap source = input;
			int w = source.getWidth();
			int h = source.getHeight();

			int squareSize = (w > h) ? h : w;

			output = Bitmap.createBitmap(mAvatarSize, mAvatarSize, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			final RectF rectF = new RectF(0, 0, mAvatarSize, mAvatarSize);
			final Rect rect = new Rect((w - squareSize) / 2, (h - squareSize) / 2, squareSize + (w - squareSize) / 2, squareSize + (h - squareSize) / 2);

			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(0xff0000ff);
			canvas.drawRoundRect(rectF, mCornerRadius, mCornerRadius, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(source, rect, rectF, paint);
			return output;
		} else return input;
	}

	/**
	 * PhotoCache callback. A null bitmap clears the photo, so drawIcon falls back to the grey
	 * square; either way the view is re-measured and redrawn.
	 */
	@Override
	public void setImageBitmap(Bitmap input) {
        if(input != null) {
            mPhoto = getRoundedBitmap(input);
            int id = mMessage!=null?mMessage.getMessageId():-1;
            EPOCLogger.e("setImageBitmap: " + input.toString() + ", id: " + id);
        }else {
            mPhoto = null;
        }
		requestLayout();
		invalidate();
	}

    @Override
    public void setImageResource(int resId) {
        // Decodes the resource as a mutable bitmap and routes it through setImageBitmap, so
        // resource images get the same rounding.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inMutable = true;
        int id = mMessage!=null?mMessage.getMessageId():-1;

		Bitmap input = BitmapFactory.decodeResource(getContext().getResources(), resId, opts);

        EPOCLogger.e("setImageResource: " + input.toString() + ", id: " + id);
		setImageBitmap(input);
    }

    public boolean isExpired(){
		return isExpired;
	}

    public String getExpirationDate(){
        return this.mExpirationDate;
    }

	/**
	 * Returns "-1" when no facesheet has been set.
	 */
	public String getPatientId(){
		return (mFacesheet!=null)?mFacesheet.getPatient().getPatientId():"-1";
	}

}
