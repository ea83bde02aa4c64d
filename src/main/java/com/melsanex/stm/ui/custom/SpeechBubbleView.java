/*
 * Draws one chat message as a rounded bubble with a small tail, stacking an optional sender name,
 * the body text and a time or status line inside it. setMessage picks the bubble colour and fills
 * the sender, time and body strings, then asks for a new layout. onMeasure calls calculateHeight,
 * which builds the text layouts at a capped width and stores mBubbleBounds. onDraw and the span
 * hit test in onTextTouched both read those layouts and bounds, so they rely on a measure pass
 * after the message changes. A nested Dot type and a self-reposting Runnable animate fading dots.
 */
package com.melsanex.stm.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewDebug;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.melsanex.stm.R;
import com.melsanex.stm.data.model.STMessage;
import com.melsanex.stm.util.STMUtil;

/**
 * Displays a message in a "speech bubble", whose position and appearance
 * depends on message properties like sender and delivery state.
 */
public class SpeechBubbleView extends View {

	/**
	 * The bubble, including its inner padding, may use at most this share of the view width; a 400
	 * px view allows 300 px.
	 */
	static final private float MAX_BUBBLE_WIDTH_RATIO = 0.75f;

	/**
	 * Stays null until setMessage; drawing and calculateHeight return early while it is null.
	 */
	private STMessage mMessage = null;

	/**
	 * Set in calculateHeight during measure, in view coordinates, and read by drawing and by span
	 * hit tests.
	 */
	private RectF mBubbleBounds;

	/**
	 * Rebuilt on every calculateHeight; each is null when its source string is null.
	 */
	private StaticLayout mSenderLayout;
	private StaticLayout mBodyLayout;
	private StaticLayout mTimeLayout;

	private TextPaint mTimePaint;
	private TextPaint mSenderPaint;
	private TextPaint mBodyPaint;
	/**
	 * The self paints are used when isMyMessage is true; updateDateStyle rewrites mSelfTimePaint's
	 * alpha on every draw.
	 */
	private TextPaint mSelfTimePaint;
	private TextPaint mSelfBodyPaint;

	private Paint mBgPaint;

	/**
	 * The constructor fills all four sides from one attribute; the setters only store the value
	 * and trigger no new layout.
	 */
	private int mBubblePaddingLeft = 0;
	private int mBubblePaddingRight = 0;
	private int mBubblePaddingTop = 0;
	private int mBubblePaddingBottom = 0;

	private String mSender;
	private String mTime;

	@ViewDebug.ExportedProperty(category = "text")
	private CharSequence mText;

	/**
	 * Style resource ids taken from the SpeechBubble attributes, 0 when an attribute is absent.
	 */
	private int mBodyStyle;
	private int mSenderStyle;
	private int mTimeStyle;
	private int mCornerRadius;
	private int mSelfBodyStyle;
	private int mSelfTimeStyle;
	/**
	 * Horizontal reach of the tail past the bubble edge; calculateHeight also keeps this much room
	 * on the tail side.
	 */
	private int mTailSize;

	/**
	 * These defaults are replaced in the constructor by dimension resources.
	 */
	private int mDotSize = 10;
	private int mDotPadding = 10;

	/**
	 * Vertical gap below the sender and above the time; the constructor replaces it with 0 if the
	 * attribute is missing.
	 */
	private int mTextSpacing = 10;

	/**
	 * Set on ACTION_DOWN and cleared on the next ACTION_UP, so only an up that follows a down here
	 * is hit-tested.
	 */
	private boolean mTouched = false;

	private Drawable mDotDrawable;

	/**
	 * The slots stay null until loadDots fills them.
	 */
	private Dot[] mDots = new Dot[3];

	/**
	 * One dot whose alpha bounces between 0 and 1, each rise or fall taking CYCLE_TIME_MS.
	 */
	public class Dot {
		public Rect bounds;
		public float alpha;

		private long lastTime;
		private float velocity;

		private static final float CYCLE_TIME_MS = 500;

		/**
		 * The offset is the starting alpha; loadDots passes 0, 1/3 and 2/3 so the three dots pulse
		 * out of step.
		 */
		public Dot(float offset) {
			this.alpha = offset;
			// Alpha change per millisecond: 1/500 = 0.002, so a full fade takes 500 ms.
			velocity = 1.0f / CYCLE_TIME_MS;
			lastTime = AnimationUtils.currentAnimationTimeMillis();
		}

		/**
		 * Maps 0..1 to 0..255 with truncation, so 0.5 gives 127.
		 */
		public int getAlpha() {
			return (int) (alpha * 255.0f);
		}

		public void update(long currentTimeMs) {
			long timeDiffMs = currentTimeMs - lastTime;
			// Capping the step at 50 ms keeps a long gap between frames from moving alpha by more
			// than 0.1 at once.
			if (timeDiffMs > 50) {
				timeDiffMs = 50;
			}

			alpha = alpha + (timeDiffMs * velocity);

			// An overshoot clamps and reverses direction: alpha 0.98 plus 15 ms gives 1.01, which
			// becomes 1.0 with velocity -0.002.
			if (alpha > 1.0) {
				alpha = 1.0f;
				velocity = -velocity;
			}
			else if (alpha < 0.0) {
				alpha = 0.0f;
				velocity = -velocity;
			}
			lastTime = currentTimeMs;
		}
	}

	/**
	 * Advances every dot, then reposts itself about every 15 ms and redraws, so once posted it
	 * loops until removed; it needs every mDots slot filled.
	 */
	private Runnable animator = new Runnable() {

		@Override
		public void run() {
			long currentTimeMs = AnimationUtils.currentAnimationTimeMillis();

			for (Dot dot : mDots) {
				dot.update(currentTimeMs);
			}

			postDelayed(this, 15);
			invalidate();
		}
	};

	/**
	 * The style ids must be read before init, because init builds the paints from them.
	 */
	public SpeechBubbleView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Read the various styles from the SpeechBubble attributes
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.SpeechBubble, 0, 0);
		mBodyStyle = a.getResourceId(R.styleable.SpeechBubble_bubbleBodyStyle, 0);
		mSelfBodyStyle = a.getResourceId(R.styleable.SpeechBubble_bubbleSelfBodyStyle, 0);
		mSenderStyle = a.getResourceId(R.styleable.SpeechBubble_bubbleSenderStyle, 0);
		mTimeStyle = a.getResourceId(R.styleable.SpeechBubble_bubbleTimeStyle, 0);
		mSelfTimeStyle = a.getResourceId(R.styleable.SpeechBubble_bubbleSelfTimeStyle, 0);
		mCornerRadius = a.getDimensionPixelSize(R.styleable.SpeechBubble_bubbleCornerRadius, 0);
		mTailSize = a.getDimensionPixelSize(R.styleable.SpeechBubble_bubbleTailSize, 0);
		mTextSpacing = a.getDimensionPixelSize(R.styleable.SpeechBubble_bubbleTextSpacing, 0);

		// Note padding is set from a single value for all sides, could be optionally read from separate attributes.
		mBubblePaddingLeft = mBubblePaddingRight = mBubblePaddingTop = mBubblePaddingBottom = a
				.getDimensionPixelSize(R.styleable.SpeechBubble_bubblePadding, 0);

		mDotSize = context.getResources().getDimensionPixelSize(R.dimen.chat_dot_size);
		mDotPadding = context.getResources().getDimensionPixelSize(R.dimen.chat_dot_padding);
		// All values are read before recycling, since the TypedArray may not be used afterwards.
		a.recycle();

		init();
	}

	private void init() {
		mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		mSenderPaint = textAppearancePaint(mSenderStyle);
		mBodyPaint = textAppearancePaint(mBodyStyle);
		mTimePaint = textAppearancePaint(mTimeStyle);

		mSelfTimePaint = textAppearancePaint(mSelfTimeStyle);
		mSelfBodyPaint = textAppearancePaint(mSelfBodyStyle);
	}

	/**
	 * Applies the text appearance to a throwaway TextView and copies only its size, typeface and
	 * default colour into a new anti-aliased paint.
	 */
	private TextPaint textAppearancePaint(int textAppearanceId) {
		TextView tempView = new TextView(getContext());
		tempView.setTextAppearance(getContext(), textAppearanceId);
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(tempView.getTextSize());
		paint.setTypeface(tempView.getTypeface());
		paint.setColor(tempView.getTextColors().getDefaultColor());
		return paint;
	}

	/**
	 * The message must not be null, because isMyMessage is called on it at once; the layouts are
	 * rebuilt on the next measure.
	 */
	public void setMessage(STMessage message) {
		mMessage = message;

		// Set proper bubble color
		if (message.isMyMessage())
			mBgPaint.setColor(getContext().getResources().getColor(R.color.chat_bubble_outgoing));
		else
			mBgPaint.setColor(getContext().getResources().getColor(R.color.chat_bubble_incoming));

		loadMessage();
	}

	/**
	 * Protected so a subclass can change how the body text is built from the message segments.
	 */
	protected CharSequence getCharSequenceBody(STMessage message) {
		return STMUtil.getCharSequenceBody(message.getMessageSegments(), message.isMyMessage());
	}

	/**
	 * The sender is hidden for own messages. The time line is the failure text for state 4 and the
	 * formatted sent time for state 3. Any other state shows the sending text.
	 */
	private void loadMessage() {
		if (mMessage.isMyMessage())
			setSender(null);
		else
			setSender(STMUtil.capitalize(mMessage.getSenderName(true)));

		if (mMessage.getState() == 4)
			setTime(getContext().getResources().getString(R.string.message_sending_failed));
		else if (mMessage.getState() == 3)
			setTime(STMUtil.formatTime(mMessage.getSentDateObject()));
		else
			setTime(getContext().getResources().getString(R.string.sending));

		setBody(getCharSequenceBody(mMessage));

		// requestLayout is needed because new text changes the bubble height and layouts;
		// invalidate alone would redraw the old layouts.
		invalidate();
		requestLayout();
	}

	public CharSequence getText() {
		return mText;
	}

	/**
	 * Fills the rounded rectangle, then a triangle at the bottom corner on the sender's side so
	 * the bubble points outward.
	 */
	private void drawBubble(Canvas canvas) {
		if (mMessage == null)
			return;

		canvas.drawRoundRect(mBubbleBounds, mCornerRadius, mCornerRadius, mBgPaint);

		Path tailPath = new Path();

		if (mMessage.isMyMessage()) {
			// The tip sits mTailSize past the edge on the bottom line, and the base runs
			// mCornerRadius inward to cover the rounded corner. With right 300, radius 10 and tail
			// 8, the points are (308,B), (290,B) and (290,B-18).
			tailPath.moveTo(mBubbleBounds.right + mTailSize, mBubbleBounds.bottom);
			tailPath.lineTo(mBubbleBounds.right - mCornerRadius, mBubbleBounds.bottom);
			tailPath.lineTo(mBubbleBounds.right - mCornerRadius, mBubbleBounds.bottom - mCornerRadius - mTailSize);
		}
		else {
			tailPath.moveTo(mBubbleBounds.left - mTailSize, mBubbleBounds.bottom);
			tailPath.lineTo(mBubbleBounds.left + mCornerRadius, mBubbleBounds.bottom);
			tailPath.lineTo(mBubbleBounds.left + mCornerRadius, mBubbleBounds.bottom - mCornerRadius - mTailSize);
		}
		canvas.drawPath(tailPath, mBgPaint);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mMessage == null)
			return;

		drawBubble(canvas);

		// Set the alpha for the time style depending on whether the message is still sending
		updateDateStyle();

		// The text origin lies inside the bubble padding.
		float left = mBubbleBounds.left + getBubblePaddingLeft();
		float top = mBubbleBounds.top + getBubblePaddingTop();

		canvas.save();

		// Each translate is relative to the last, so each block moves down by the previous block's
		// height. With a 20 px sender and 10 px spacing, the body starts 30 px below the text
		// origin.
		if (mSenderLayout != null) {
			canvas.translate(left, top);
			top = mSenderLayout.getHeight() + mTextSpacing;
			left = 0;

			mSenderLayout.draw(canvas);
		}

		if (mBodyLayout != null) {
			canvas.translate(left, top);
			top = mBodyLayout.getHeight();
			left = 0;

			mBodyLayout.draw(canvas);
		}

		if (mTimeLayout != null) {
			canvas.translate(left, top + mTextSpacing);
			mTimeLayout.draw(canvas);
		}

		// Undoes the stacked translations.
		canvas.restore();

		isSending();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width comes from the spec, and height is derived from it because text wrapping depends
		// on the width.
		int minw = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
		int w = resolveSizeAndState(minw, widthMeasureSpec, 0);
		// calculateHeight also rebuilds the layouts and mBubbleBounds, so measuring is what
		// refreshes the drawing state.
		int h = getSuggestedMinimumHeight() + calculateHeight(w);
		int hresult = resolveSizeAndState(h, heightMeasureSpec, 0);

		setMeasuredDimension(w, hresult);
	}

	/**
	 * When true the body is left-aligned, otherwise centred; the default is false, and the setter
	 * does not trigger a new layout.
	 */
	private boolean isSupportedType;

	public void setIsSupportedType(boolean isSupported) {
		isSupportedType = isSupported;
	}

	// Recalculates the layouts corresponding to the different bubble elements,
	// taking into account possibly new dimensions of the bubble
	// and reflects these layouts and the adjusted dimensions in mBubbleBounds.
	private int calculateHeight(int viewWidth) {
		int height = 0;

		if (mMessage == null)
			return 0;

		// Each width is the text's unwrapped desired width; the sender counts only for incoming
		// messages.
		float bodyWidth = mText != null ? Layout.getDesiredWidth(mText, mBodyPaint) : 0;
		float timeWidth = mTime != null ? Layout.getDesiredWidth(mTime, (mMessage.isMyMessage() ? mSelfTimePaint : mTimePaint)) : 0.0f;
		float senderWidth = (!mMessage.isMyMessage() && mSender != null) ? Layout.getDesiredWidth(mSender, mSenderPaint) : 0.0f;

		// The widest of the three, plus 5 px of slack.
		int allTextDesiredWidth = (int) Math.max((int) Math.max(bodyWidth, senderWidth), timeWidth) + 5;

		float bubblePlusPaddingWidthLimit = viewWidth * MAX_BUBBLE_WIDTH_RATIO;
		int desiredTextContentWidth;
		int desiredBubbleWidth;

		// With a 400 px view and 12 px padding on each side, text content is capped at 276. Text
		// wanting 350 px wraps at 276, while text wanting 100 px keeps 100 and gets a 124 px
		// bubble.
		if (allTextDesiredWidth > bubblePlusPaddingWidthLimit - getBubblePaddingLeft() - getBubblePaddingRight())
			desiredTextContentWidth = (int) bubblePlusPaddingWidthLimit - getBubblePaddingLeft() - getBubblePaddingRight();
		else
			desiredTextContentWidth = allTextDesiredWidth;

		desiredBubbleWidth = getBubblePaddingLeft() + desiredTextContentWidth + getBubblePaddingRight();

		// All three layouts share one content width so their lines start at the same x.
		if (mSender != null)
			mSenderLayout = new StaticLayout(mSender, mSenderPaint, desiredTextContentWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		else
			mSenderLayout = null;

		if (mText != null) {
			if (isSupportedType)
				mBodyLayout = new StaticLayout(mText, mMessage.isMyMessage() ? mSelfBodyPaint : mBodyPaint, desiredTextContentWidth, Layout.Alignment.ALIGN_NORMAL,
						1.0f, 0.0f, false);
			else
				mBodyLayout = new StaticLayout(mText, mMessage.isMyMessage() ? mSelfBodyPaint : mBodyPaint, desiredTextContentWidth, Layout.Alignment.ALIGN_CENTER,
						1.0f, 0.0f, false);

		}
		else
			mBodyLayout = null;

		if (mTime != null)
			mTimeLayout = new StaticLayout(mTime, (mMessage.isMyMessage() ? mSelfTimePaint : mTimePaint), desiredTextContentWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f,
					0.0f, false);
		else
			mTimeLayout = null;

		// The spacing after the sender and before the time matches the offsets used in onDraw.
		height += (mSenderLayout != null ? mSenderLayout.getHeight() + mTextSpacing : 0);
		height += (mBodyLayout != null ? mBodyLayout.getHeight() : 0);
		height += (mTimeLayout != null ? mTimeLayout.getHeight() + mTextSpacing : 0);

		int bubbleHeight = height + getBubblePaddingTop() + getBubblePaddingBottom();

		// Own messages are pinned right and incoming ones left, each leaving mTailSize free for
		// the tail.
		if (mMessage.isMyMessage())
			mBubbleBounds = new RectF(viewWidth - desiredBubbleWidth - getPaddingRight() - mTailSize, getPaddingTop(), viewWidth - getPaddingRight() - mTailSize,
					getPaddingTop() + bubbleHeight);
		else
			mBubbleBounds = new RectF(getPaddingLeft() + mTailSize, getPaddingTop(), getPaddingLeft() + desiredBubbleWidth + mTailSize, getPaddingTop()
					+ bubbleHeight);

		// View padding is added so onMeasure resolves the full height.
		return bubbleHeight + getPaddingTop() + getPaddingBottom();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns true for every event except an up that neither the superclass nor a span
		// handled, so the view keeps the gesture after a down.
		final int action = event.getActionMasked();
		boolean handled = super.onTouchEvent(event);
		boolean upEventWithActiveTouch = action == MotionEvent.ACTION_UP && mTouched;
		boolean consumed = true;

		if (action == MotionEvent.ACTION_DOWN) {
			mTouched = true;
		}

		if (upEventWithActiveTouch) {
			// onTextTouched runs only when the superclass did not handle the up.
			if (handled || onTextTouched(event)) {
				consumed = true;
			}
			else {
				consumed = false;
			}
			mTouched = false;
		}
		return consumed;
	}

	/**
	 * Returns true without checking when the body is not Spanned. It needs mBodyLayout and
	 * mBubbleBounds from an earlier measure.
	 */
	public boolean onTextTouched(MotionEvent event) {
		if (!(mText instanceof Spanned))
			return true;

		Spanned spanned = (Spanned) mText;
		ClickableSpan[] spans = spanned.getSpans(0, spanned.length(), ClickableSpan.class);

		for (int i = 0; i < spans.length; i++) {
			int start = spanned.getSpanStart(spans[i]);
			int end = spanned.getSpanEnd(spans[i]);

			Path selectionPath = new Path();
			// Gets the outline of the span's text in body-layout coordinates; its bounding box is
			// the hit area.
			mBodyLayout.getSelectionPath(start, end, selectionPath);

			RectF selectionRect = new RectF();
			selectionPath.computeBounds(selectionRect, true);

			final float offsetLeft = mBubbleBounds.left + getBubblePaddingLeft();
			final float offsetTop = mBubbleBounds.top + getBubblePaddingTop();
			// Span boxes come from body-layout coordinates and are shifted by the bubble origin,
			// padding, sender height and text spacing. The first span whose box contains the touch
			// gets the click.
			selectionRect.offset(offsetLeft, offsetTop + (mSenderLayout != null ? mSenderLayout.getHeight() + mTextSpacing : 0));

			if (selectionRect.contains(event.getX(), event.getY())) {
				spans[i].onClick(this);
				return true;
			}
		}

		return false;
	}

	public STMessage getMessage() {
		return mMessage;
	}

	public int getBubblePaddingLeft() {
		return mBubblePaddingLeft;
	}

	public void setBubblePaddingLeft(int bubblePaddingLeft) {
		this.mBubblePaddingLeft = bubblePaddingLeft;
	}

	public int getBubblePaddingRight() {
		return mBubblePaddingRight;
	}

	public void setBubblePaddingRight(int bubblePaddingRight) {
		this.mBubblePaddingRight = bubblePaddingRight;
	}

	public int getBubblePaddingTop() {
		return mBubblePaddingTop;
	}

	public void setBubblePaddingTop(int bubblePaddingTop) {
		this.mBubblePaddingTop = bubblePaddingTop;
	}

	public int getBubblePaddingBottom() {
		return mBubblePaddingBottom;
	}

	public void setBubblePaddingBottom(int bubblePaddingBottom) {
		this.mBubblePaddingBottom = bubblePaddingBottom;
	}

	/**
	 * These setters only store values; loadMessage requests the layout that applies them.
	 */
	public void setBody(CharSequence body) {
		this.mText = body;
	}

	public void setSender(String sender) {
		this.mSender = sender;
	}

	public void setTime(String time) {
		this.mTime = time;
	}

	/**
	 * Fills all three dot slots with staggered start alphas. It removes the animator before
	 * reposting so repeated calls do not run two loops.
	 */
	private void loadDots() {

		mDotDrawable = getContext().getResources().getDrawable(R.drawable.img_progress_dot_2);

		for (int i = 0; i < mDots.length; ++i) {
			mDots[i] = new Dot(1.0f * i / mDots.length);
		}

		removeCallbacks(animator);
		post(animator);
	}

	/**
	 * One drawable is reused for every dot, with new bounds and alpha applied before each draw.
	 */
	private void drawDots(Canvas canvas) {
		for (Dot dot : mDots) {
			mDotDrawable.setBounds(dot.bounds);
			mDotDrawable.setAlpha(dot.getAlpha());
			mDotDrawable.draw(canvas);
		}
	}

	/**
	 * Only the self time paint changes: 51 is 20% of 255 while sending, and 153 is 60% otherwise.
	 */
	private void updateDateStyle() {
		if (mMessage == null)
			return;
		else {
			if (mMessage.isMyMessage() && isSending()) {
				mSelfTimePaint.setAlpha(51);
			}
			else {
				mSelfTimePaint.setAlpha(153);
			}
		}
	}

	/**
	 * States 1 and 2 count as sending; loadMessage shows the sending text for these as well.
	 */
	private boolean isSending() {
		return (mMessage.getState() == 1 || mMessage.getState() == 2);
	}
}
