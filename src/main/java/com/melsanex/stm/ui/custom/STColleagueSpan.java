package com.melsanex.stm.ui.custom;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;

/**
 * Recipient bubble in the To field. It covers the name text, keeps the colleague's user id or the
 * group's id (-1 for the other), and draws the name on a rounded background no wider than
 * maxWidth. A selected bubble uses the selected colour.
 */
public class STColleagueSpan extends ReplacementSpan {

	private static final float PADDING = 8.0f;

	private final int mUserId;
	private final int mGroupId;
	private final int mMaxWidth;
	private final int mColor;
	private final int mSelectedColor;
	private final Paint mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean mSelected = false;
	private int mWidth;

	public STColleagueSpan(int userId, int groupId, int maxWidth, int color, int selectedColor) {
		mUserId = userId;
		mGroupId = groupId;
		mMaxWidth = maxWidth;
		mColor = color;
		mSelectedColor = selectedColor;
	}

	public int getUserId() {
		return mUserId;
	}

	public int getGroupId() {
		return mGroupId;
	}

	public boolean isGroup() {
		return mGroupId != -1;
	}

	public boolean isSelected() {
		return mSelected;
	}

	public void setSelected(boolean selected) {
		mSelected = selected;
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		mWidth = (int) Math.min(paint.measureText(text, start, end) + 2 * PADDING, mMaxWidth);
		return mWidth;
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
			int bottom, Paint paint) {
		mBgPaint.setColor(mSelected ? mSelectedColor : mColor);
		canvas.drawRoundRect(new RectF(x, top, x + mWidth, bottom), PADDING, PADDING, mBgPaint);
		// A name wider than the bubble is cut with an ellipsis; the plain name is measured, as the text
		// itself still carries this span.
		CharSequence name = TextUtils.ellipsize(text.subSequence(start, end).toString(), new TextPaint(paint),
				mWidth - 2 * PADDING, TextUtils.TruncateAt.END);
		canvas.drawText(name, 0, name.length(), x + PADDING, y, paint);
	}
}
