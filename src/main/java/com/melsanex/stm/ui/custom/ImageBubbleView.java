/*
 * Draws a chat image message as a speech-bubble-shaped picture with a caption at its bottom edge.
 * setMessage sets the bubble colour, builds the caption from the message state and asks the image
 * cache for the photo, which arrives through setImageBitmap as an unscaled copy followed by a
 * layout request. During measuring, calculateHeight sizes the bubble from the photo's aspect
 * ratio, fixes mBubbleBounds, and either turns the pending copy into a masked, scaled mPhoto or
 * builds a placeholder. onDraw then paints that bitmap and the caption, so a measure pass must run
 * before drawing, because drawing reads the bounds and bitmaps it prepared.
 */
package com.melsanex.stm.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.data.model.STMessage;
import com.melsanex.stm.data.model.STMessageSegment;
import com.melsanex.stm.ui.adapter.ImageBubbleCache;
import com.melsanex.stm.ui.adapter.PhotoCache;
import com.melsanex.stm.util.STMUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class ImageBubbleView extends View implements PhotoCache.ImageCacheCallbacks {
    /**
     * Aspect ratio limits (width over height): photos wider than 4:1 or narrower than 3:4 get a
     * bubble at the limit and are cropped to fit it.
     */
    private static final float MAX_RATIO = 4.0f;
    private static final float MIN_RATIO = 0.75f;
    /**
     * Fraction of the view width given to the bubble body; the tail size is added on top.
     */
    private static final float MAX_BUBBLE_WIDTH_RATIO = 0.75f;
    /**
     * Bubble rectangle in view coordinates, rebuilt by calculateHeight and cleared for each new
     * message; scaling, placeholder drawing and onDraw all read it.
     */
    private RectF mBubbleBounds;
    private STMessage mMessage = null;

    private int mBubblePaddingLeft = 0;
    private int mBubblePaddingRight = 0;
    private int mBubblePaddingTop = 0;
    private int mBubblePaddingBottom = 0;
    private int mBodyStyle;
    private int mTimeStyle;
    private int mCornerRadius;
    private int mTailSize;

    /**
     * The photo is only requested while this is non-null, so setImageSource has to be called
     * before setMessage.
     */
    private ImageBubbleCache mCache = null;

    private Paint mBgPaint;

    /**
     * Photo already scaled and clipped to the bubble shape, drawn as is.
     */
    private Bitmap mPhoto;
    private Paint mPhotoPaint;

    private String mSender;
    private StaticLayout mSenderLayout;
    private TextPaint mSenderPaint;
    private int mSenderStyle;

    private String mTime;
    private StaticLayout mTimeLayout;
    private TextPaint mTimePaint;

    /**
     * Mutable copy from the cache, waiting for the next measure to scale it against the bubble
     * bounds.
     */
    private Bitmap mUnscaled;

    private Bitmap mPlaceholder;

    /**
     * Photo size taken from the attachment segment, used to size the bubble before any bitmap has
     * arrived.
     */
    private int mOriginalWidth;

    private int mOriginalHeight;

    /**
     * Only the paint's full opacity matters: the mask it draws decides where SRC_IN keeps photo
     * pixels.
     */
    private Paint mMaskPaint;

    /**
     * Height in pixels of the strip at the photo's bottom that fades from transparent into
     * mGradientColor.
     */
    private int mGradientSize = 0;

    private int mGradientColor;

    private int mDotSize = 10;
    private int mDotPadding = 10;

    private Drawable mDotDrawable;
    /**
     * Three pulsing dots, filled by loadDots and animated by animator.
     */
    private Dot[] mDots = new Dot[3];

    /** Progress Bitmap */
    private static Bitmap mProgressMe;

    protected static Bitmap mProgressOther;

    private static Bitmap getProgressMe() {
        return mProgressMe;
    }

    /** setProgressMe Bitmap */
    private static void setProgressMe(final Bitmap bitmap) {
        mProgressMe = bitmap;
    }

    /**
     * Returns the not-loaded icon for the message's side, decoding it on first use; null while no
     * message is set.
     */
    protected Bitmap getProgressIcon() {
        if (null == mMessage) return null;
        if (mMessage.isMyMessage()) {
            if (null == getProgressMe()) {
                setProgressMe(BitmapFactory.decodeResource(getContext().getResources(),
                        R.drawable.ic_my_not_loaded_image));
            }

            return getProgressMe();
        } else {

            if (null == mProgressOther) {
                mProgressOther = BitmapFactory.decodeResource(getContext().getResources(),
                        R.drawable.ic_others_not_loaded_image);
            }
            return mProgressOther;
        }
    }

    /**
     * A single bubblePadding attribute seeds all four inner paddings; the setters can change each
     * one later.
     */
    public ImageBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.SpeechBubble, 0, 0);
        mBodyStyle = a.getResourceId(R.styleable.SpeechBubble_bubbleBodyStyle, 0);
        mSenderStyle = a.getResourceId(R.styleable.SpeechBubble_bubbleSenderStyle, 0);
        mTimeStyle = a.getResourceId(R.styleable.SpeechBubble_bubbleTimeStyle, 0);
        mCornerRadius = a.getDimensionPixelSize(R.styleable.SpeechBubble_bubbleCornerRadius, 0);
        mTailSize = a.getDimensionPixelSize(R.styleable.SpeechBubble_bubbleTailSize, 0);
        mGradientSize = a.getDimensionPixelSize(R.styleable.SpeechBubble_bubbleGradientSize, 0);

        int padding = a.getDimensionPixelSize(R.styleable.SpeechBubble_bubblePadding, 0);
        mBubblePaddingLeft = padding;
        mBubblePaddingRight = padding;
        mBubblePaddingTop = padding;
        mBubblePaddingBottom = padding;

        mGradientColor = a.getColor(R.styleable.SpeechBubble_bubbleGradientColor, 0);

        // The TypedArray is recycled only after every value has been read from it.
        a.recycle();

        // init must run after the style ids above are read, because it resolves them into paints.
        init();
    }

    /**
     * Builds the paints; one throwaway TextView resolves each text appearance into size, typeface
     * and default colour for a TextPaint.
     */
    private void init() {
        mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        TextView temp = new TextView(getContext());
        temp.setTextAppearance(getContext(), mSenderStyle);
        mSenderPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mSenderPaint.setTextSize(temp.getTextSize());
        mSenderPaint.setTypeface(temp.getTypeface());
        mSenderPaint.setColor(temp.getTextColors().getDefaultColor());

        // The same TextView is reused, so the sender values must be copied out before the time
        // style replaces them.
        temp.setTextAppearance(getContext(), mTimeStyle);
        mTimePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTimePaint.setTextSize(temp.getTextSize());
        mTimePaint.setTypeface(temp.getTypeface());
        mTimePaint.setColor(temp.getTextColors().getDefaultColor());

        mPhotoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMaskPaint.setColor(Color.BLUE);
    }

    /**
     * The message must be non-null. The colour is set after loadMessage, and the placeholder that
     * uses it is only drawn at the next measure.
     */
    public void setMessage(final STMessage message) {
        this.mMessage = message;
        loadMessage();

        if (!message.isMyMessage()) {
            mBgPaint.setColor(getContext().getResources().getColor(R.color.chat_bubble_incoming));
        }

        else {
            mBgPaint.setColor(getContext().getResources().getColor(
                    R.color.chat_bubble_outgoing));
        }
    }

    /**
     * Builds the caption from the state, resets the bitmaps and bounds, starts the photo load, and
     * requests a new layout.
     */
    private void loadMessage() {
        if (mMessage.isMyMessage()) {
            setSender(STMUtil.formatTime(mMessage.getSentDateObject()));
        } else {

            setSender(STMUtil.capitalize(mMessage.getSenderName(true)) + ", "
                    + STMUtil.formatTime(mMessage.getSentDateObject()));
        }

        // Clearing these makes the next measure size the bubble from the new message's segment and
        // draw a placeholder rather than the previous photo.
        mPhoto = null;
        mUnscaled = null;
        mBubbleBounds = null;

        // state 4: failed, state 3: sent
        if (mMessage.getState() == 4) {
            setSender(getContext().getResources().getString(
                    R.string.message_sending_failed));
        } else if (mMessage.getState() == 3) {

            if (mMessage.isMyMessage()) {
                setSender(STMUtil.formatTime(mMessage.getSentDateObject()));
            } else {

                setSender(mMessage.getSenderName(true) + ", "
                        + STMUtil.formatTime(mMessage.getSentDateObject()));
            }
        } else {
            // Any state other than 3 or 4 shows the sending text.
            setSender(getContext().getResources().getString(R.string.sending));
        }

        loadPhoto();

        // requestLayout triggers calculateHeight, which builds the bounds and bitmaps onDraw
        // needs.
        invalidate();
        requestLayout();
    }

    /**
     * Records the first attachment's size and hands this view to the cache as the callback whose
     * setImageBitmap receives the photo.
     */
    private void loadPhoto() {
        if (mCache != null) {

            final STMessageSegment photoSegment = getPhotoSegment(mMessage);
            if (photoSegment != null) {
                final String photoId = mMessage.getPhotoId();
                mOriginalWidth = photoSegment.getWidth();
                mOriginalHeight = photoSegment.getHeight();
                mCache.load(this, photoId);
            }

        }
    }

    /**
     * Width is resolved against a desired size of only padding plus minimum width, so the bubble's
     * size follows the width the spec supplies. The height is then derived from that width.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 0;

        int width = resolveSizeAndState(getPaddingLeft() + getPaddingRight()
                + getSuggestedMinimumWidth(), widthMeasureSpec, 0);

        height = resolveSizeAndState(getSuggestedMinimumHeight() + calculateHeight(width),
                heightMeasureSpec, 0);

        setMeasuredDimension(width, height);
    }

    /**
     * Example with width 400 and tail 10: maxWidth = 310. A 1000x500 photo (ratio 2) gives 310 / 2
     * = 155. A 2000x250 photo (ratio 8) is capped at 310 / 4 = 77. A 300x600 photo (ratio 0.5)
     * gives 310 / 0.75 = 413. A zero height gives an infinite ratio and the 4:1 case; 0/0 gives
     * NaN, which fails both tests and takes the 3:4 case.
     */
    private int calculateHeight(final int width) {
        if (null == mMessage) return 0;
        final int w = mPhoto != null ? mPhoto.getWidth() : mOriginalWidth;
        final int h = mPhoto != null ? mPhoto.getHeight() : mOriginalHeight;
        final float maxWidth = width * MAX_BUBBLE_WIDTH_RATIO + mTailSize;
        final float ratio = (float) w / h;
        final int bubbleHeight = (int) (ratio > MAX_RATIO ? maxWidth / MAX_RATIO
                : ratio > MIN_RATIO ? maxWidth / ratio : maxWidth / MIN_RATIO);

        // maxWidth is zero only when both width and tail are zero. Returning here skips bitmap
        // creation, which Bitmap.createBitmap rejects at zero size.
        if (Float.compare(maxWidth, 0) == 0) {
            return 0;
        }

        // Outgoing bubbles sit against the right padding, incoming ones against the left.
        if (mMessage.isMyMessage()) {
            final int left = width - (int) maxWidth - getPaddingRight();
            mBubbleBounds = new RectF(left,
                    getPaddingTop(), left + maxWidth, getPaddingTop()
                    + bubbleHeight);
        }

        else {
            mBubbleBounds = new RectF(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + maxWidth, getPaddingTop() + bubbleHeight);
        }

        // A pending photo is scaled once to the current bounds and dropped; later measures keep
        // the scaled result.
        if (mUnscaled != null) {
            mPhoto = scaleBitmap(mUnscaled);
            mUnscaled = null;
        }

        else if (mPhoto == null) {
            mPlaceholder = generatePlaceholder();
        }

        if (mSender != null) {

            // The caption wraps within the bubble width minus its inner left and right padding.
            mSenderLayout = new StaticLayout(mSender, mSenderPaint, (int) maxWidth
                    - getBubblePaddingRight() - getBubblePaddingLeft(),
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        } else {
            mSenderLayout = null;
        }

        return bubbleHeight + getPaddingTop() + getPaddingBottom();
    }

    /**
     * Photo and placeholder are both built at the bounds' size, so drawing at the top-left corner
     * fills the bubble.
     */
    private void drawBubble(Canvas canvas) {
        if (null == mMessage) return;
        if (mPhoto != null) {
            canvas.drawBitmap(mPhoto, mBubbleBounds.left, mBubbleBounds.top,
                    mPhotoPaint);
        }
        // Draw the placeholder
        else {
            canvas.drawBitmap(mPlaceholder, mBubbleBounds.left, mBubbleBounds.top,
                    mPhotoPaint);
        }
    }

    private void updateDateStyle() {

        if (mMessage == null) {
            return;
        }

        // Alpha 51 is 20% opacity for own messages still sending; 153 is 60% otherwise.
        if (mMessage.isMyMessage() && isSending()) {
            mSenderPaint.setAlpha(51);
        } else {
            mSenderPaint.setAlpha(153);

        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawBubble(canvas);
        updateDateStyle();

        canvas.save();
        if (mSenderLayout != null) {
            // The caption's top is set one layout height plus the inner padding above the bubble's
            // bottom; incoming bubbles shift right by the tail, which is on their left. Example:
            // bottom 300, padding 8, layout height 20 gives y 272.
            canvas.translate(getBubblePaddingLeft() + mBubbleBounds.left
                    + (mMessage.isMyMessage() ? 0 : mTailSize), mBubbleBounds.bottom
                    - getBubblePaddingTop() - mSenderLayout.getHeight());
            mSenderLayout.draw(canvas);
        }

        // restore undoes the translate so later drawing is not shifted.
        canvas.restore();
    }

    /**
     * Returns the first segment whose fragment type is "attachment", or null when the list is
     * null, empty or has none.
     */
    private STMessageSegment getPhotoSegment(final STMessage message) {
        STMessageSegment photoPart = null;
        ArrayList<STMessageSegment> segments = message.getMessageSegments();
        if (segments != null && !segments.isEmpty()) {

            for (STMessageSegment segment : segments) {
                if (segment.getFragmentType().equals("attachment")) {
                    photoPart = segment;
                    break;
                }
            }
        }
        return photoPart;
    }

    public STMessage getMessage() {
        return mMessage;
    }

    public int getBubblePaddingLeft() {
        return mBubblePaddingLeft;
    }

    public void setBubblePaddingLeft(int bubblePadding) {
        this.mBubblePaddingLeft = bubblePadding;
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

    public void setSender(String sender) {
        this.mSender = sender;
    }

    public void setTime(String time) {
        this.mTime = time;
    }

    public void setImageSource(ImageBubbleCache cache) {
        this.mCache = cache;
    }

    /**
     * Overrides the cache callback. It stores a mutable ARGB_8888 copy and leaves scaling to the
     * next measure, when the bounds are known. A null bitmap leaves nothing pending, so the
     * placeholder is shown.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        release(mUnscaled);
        release(mPhoto);
        mPhoto = null;
        mUnscaled = null;

        if (bitmap != null) {
            mUnscaled = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        } else {
            mUnscaled = null;
        }

        requestLayout();
        invalidate();
    }

    private void release(Bitmap b) {
    }

    /**
     * Paints the bubble in the background colour at the bounds' size. The rounded rectangle leaves
     * a tail-wide strip on the tail side, and a triangle fills the bottom corner there. Example
     * with tail 10, radius 12 and a 310x155 bubble: the outgoing triangle is (310,155), (288,155),
     * (288,133).
     */
    private Bitmap generatePlaceholder() {
        final int width = (int) (mBubbleBounds.right - mBubbleBounds.left);
        final int height = (int) (mBubbleBounds.bottom - mBubbleBounds.top);
        Bitmap w = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(w);
        final Rect mRect = new Rect(0, 0, width, height);

        canvas.drawARGB(0, 0, 0, 0);
        RectF rect;
        final Path path = new Path();

        float top = 0;
        float left = 0;

        final int tailTotal = mTailSize + mCornerRadius;
        final Bitmap progressSymbol = getProgressIcon();

        if (mMessage.isMyMessage()) {
            rect = new RectF(left, top, width - mTailSize, height);
            canvas.drawRoundRect(rect, mCornerRadius, mCornerRadius, mBgPaint);

            path.moveTo(width, height);
            path.lineTo(width - tailTotal, height);
            path.lineTo(width - tailTotal, height - tailTotal);
        } else {
            rect = new RectF(mTailSize, top, width, height);
            canvas.drawRoundRect(rect, mCornerRadius, mCornerRadius, mBgPaint);

            path.moveTo(left, height);
            path.lineTo(tailTotal, height);
            path.lineTo(tailTotal, height - tailTotal);
        }

        canvas.drawPath(path, mBgPaint);
        if (null != progressSymbol) {

            final Rect rImage = new Rect(0, 0, progressSymbol.getWidth(),
                    progressSymbol.getHeight());

            // Centres the icon by halving: a 48x48 icon in 310x155 lands at (131,53)-(179,101).
            // Odd sizes lose a pixel to integer division.
            final Rect rDisplay = new Rect(mRect.width() / 2 - rImage.width() / 2,
                    mRect.height() / 2 - rImage.height() / 2, mRect.width() / 2
                            + rImage.width() / 2, mRect.height() / 2
                            + rImage.height() / 2);
            canvas.drawBitmap(progressSymbol, rImage, rDisplay, mBgPaint);
        }
        return w;
    }

    /**
     * Wide photos are scaled to the bubble height and cropped at the horizontal centre. Tall
     * photos are scaled to the bubble width and cropped at the vertical centre. Other photos are
     * stretched to the bounds, whose height came from the same ratio.
     */
    private Bitmap scaleBitmap(Bitmap unscaled) {
        int oWidth = unscaled.getWidth();
        int oHeight = unscaled.getHeight();

        float ratio = (float) oWidth / oHeight;
        final int tWidth = (int) (mBubbleBounds.right - mBubbleBounds.left);
        final int tHeight = (int) (mBubbleBounds.bottom - mBubbleBounds.top);

        Bitmap scaled = null;
        if (ratio > MAX_RATIO) {
            int newWidth = (int) (tHeight * ratio);
            scaled = Bitmap.createScaledBitmap(unscaled, newWidth, tHeight, true);
            // Example with bounds 310x77 and a 2000x250 photo: newWidth 616, so the crop starts at
            // x (616 - 310) / 2 = 153.
            Bitmap cropped = Bitmap.createBitmap(scaled, (newWidth - tWidth) / 2, 0,
                    tWidth, tHeight);
            scaled.recycle();
            scaled = cropped.copy(Bitmap.Config.ARGB_8888, true);
            cropped.recycle();
        } else if (ratio < MIN_RATIO) {
            Bitmap.createScaledBitmap(unscaled,
                    (int) (mBubbleBounds.right - mBubbleBounds.left),
                    (int) (mBubbleBounds.bottom - mBubbleBounds.top), true);
            int newHeight = (int) (tWidth / ratio);
            scaled = Bitmap.createScaledBitmap(unscaled, tWidth, newHeight, true);
            // Example with bounds 310x413 and a 300x600 photo: newHeight 620, so the crop starts
            // at y (620 - 413) / 2 = 103.
            Bitmap cropped = Bitmap.createBitmap(scaled, 0, (newHeight - tHeight) / 2,
                    tWidth, tHeight);
            scaled.recycle();
            scaled = cropped.copy(Bitmap.Config.ARGB_8888, true);
            cropped.recycle();
        } else {
            scaled = Bitmap.createScaledBitmap(unscaled, tWidth, tHeight, true);
        }

        Canvas canvas;

        try {
            // A Canvas needs a mutable bitmap and throws otherwise; the failure is logged and null
            // is returned in place of a photo.
            canvas = new Canvas(scaled);
        } catch (Exception e) {
            EPOCLogger.e("ImageBubbleView", "Wrong bitmap in scaleBitmap()", e);
            return null;
        }

        final int w = scaled.getWidth();
        final int h = scaled.getHeight();

        Bitmap transparent = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas transparentCanvas = new Canvas(transparent);
        final Rect mRect = new Rect(0, 0, w, h);
        transparentCanvas.drawARGB(0, 0, 0, 0);

        // SRC writes the bubble shape at full opacity regardless of what is below it.
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        RectF rect;
        final Path path = new Path();

        float top = 0;
        float left = 0;

        final int tailTotal = mTailSize + mCornerRadius;

        if (mMessage.isMyMessage()) {
            rect = new RectF(left, top, w - mTailSize, h);
            transparentCanvas.drawRoundRect(rect, mCornerRadius, mCornerRadius,
                    mMaskPaint);

            path.moveTo(w, h);
            path.lineTo(w - tailTotal, h);
            path.lineTo(w - tailTotal, h - tailTotal);
        } else {
            rect = new RectF(mTailSize, top, w, h);
            transparentCanvas.drawRoundRect(rect, mCornerRadius, mCornerRadius,
                    mMaskPaint);

            path.moveTo(left, h);
            path.lineTo(tailTotal, h);
            path.lineTo(tailTotal, h - tailTotal);
        }

        transparentCanvas.drawPath(path, mMaskPaint);
        // SRC_IN keeps photo pixels only where the mask is opaque, clipping the photo to the
        // bubble and tail.
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The gradient runs from transparent to mGradientColor over the bottom mGradientSize
        // pixels; CLAMP keeps everything above the strip transparent. Example: h 155 and size 40
        // fade from y 115 to y 155.
        Shader shader = new LinearGradient(0, h - mGradientSize, 0, h, 0,
                mGradientColor, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);
        // The gradient goes onto the photo before it is copied through the mask, so the fade is
        // clipped too.
        canvas.drawPaint(paint);
        transparentCanvas.drawBitmap(scaled, mRect, mRect, mMaskPaint);

        return transparent;
    }

    @Override
    public void setImageResource(int resId) {
        // Decodes a mutable bitmap and passes it on; setImageBitmap still makes its own copy.
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inMutable = true;
        setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(),
                resId, o));
    }

    /**
     * Advances every dot to the current animation time, invalidates, and reposts itself every 15
     * ms until removed.
     */
    private Runnable animator = new Runnable() {

        @Override
        public void run() {
            long time = AnimationUtils.currentAnimationTimeMillis();

            for (Dot d : mDots) {
                d.update(time);
            }

            postDelayed(this, 15);
            invalidate();
        }

    };

    private void loadDots() {
        mDotDrawable = getContext().getResources().getDrawable(
                R.drawable.img_progress_dot_2);

        for (int i = 0; i < mDots.length; ++i) {
            // Starting alphas of 0, 1/3 and 2/3 keep the three dots pulsing out of phase.
            mDots[i] = new Dot(i * 1.0f / mDots.length);
        }

        // Removing first keeps a single repost chain running when loadDots is called again.
        removeCallbacks(animator);
        post(animator);
    }

    /**
     * One drawable is reused for every dot, with its bounds and alpha reset before each draw.
     */
    private void drawDots(Canvas canvas) {

        for (Dot d : mDots) {
            mDotDrawable.setBounds(d.bounds);
            mDotDrawable.setAlpha(d.getAlpha());
            mDotDrawable.draw(canvas);
        }
    }

    /**
     * Alpha bounces between 0 and 1 at 1/500 per millisecond, so a full sweep takes 500 ms.
     */
    public class Dot {
        private static final float CYCLE_TIME_MS = 500;
        private float velocity;
        private long lastTime;
        public Rect bounds;
        public float alpha;

        public Dot(float alpha) {
            this.alpha = alpha;
            this.velocity = 1 / CYCLE_TIME_MS;
            lastTime = AnimationUtils.currentAnimationTimeMillis();
        }

        public int getAlpha() {
            return (int) (255 * this.alpha);
        }

        public void update(long time) {
            // The delta is capped at 50 ms, so after a pause alpha moves at most 0.1. Example:
            // 0.95 + 40/500 = 1.03 is clamped to 1, and the direction flips.
            long delta = Math.min(time - lastTime, 50);
            alpha += velocity * delta;

            if (alpha > 1.0) {
                alpha = 1.0f;
                velocity = -velocity;
            } else if (alpha < 0) {
                alpha = 0;
                velocity = -velocity;
            }

            lastTime = time;
        }

    }

    // states 1 and 2: message still being sent
    private boolean isSending() {
        return mMessage.getState() == 1
                || mMessage.getState() == 2;
    }

}
