/*
 * Lays out one child view for every adapter item at once, inside a plain LinearLayout, without any
 * recycling. setAdapter clears the layout and rebuilds it. Each child's id is set to its position,
 * so one click listener per child can report that position to the OnItemClickListener. The
 * insetPadding attribute adds margins around the whole group.
 */
package com.melsanex.stm.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

import com.melsanex.stm.R;

public class STListLayout extends LinearLayout {

	private Adapter mAdap;

	int mInsetPadding = 0;

	public STListLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ListLayout, 0, 0);
		mInsetPadding = a.getDimensionPixelSize(R.styleable.ListLayout_insetPadding, 0);
		a.recycle();
	}

	/**
	 * The adapter is not observed, so the children reflect its contents only at the time of this
	 * call; call setAdapter again to refresh. Views are requested with a null convertView, so none
	 * are reused.
	 */
	public void setAdapter(Adapter adap) {

		mAdap = adap;

		// clear the old state
		removeAllViews();

		for (int i = 0; i < mAdap.getCount(); ++i) {
			View v = mAdap.getView(i, null, this);

			// Overwrites any id the adapter gave the view with its position i, which the click
			// listener then reports as the item's index.
			v.setId(i);

			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					if (mListener != null && v != null) {
						mListener.onItemClick(v, v.getId());
					}
				}
			});

			if (v.getBackground() == null) {
				v.setBackgroundResource(R.drawable.bg_selectable);
			}

			// The cast expects LinearLayout.LayoutParams on the adapter's view. The inset goes on
			// the left and right of every item, on top of the first item only and on the bottom of
			// the last item only. With inset 8 and three items, the middle item gets only side
			// margins; a single item gets all four.
			LayoutParams param = (LayoutParams) v.getLayoutParams();

			// i am using this as both insets and then also, since we draw
			// backgrounds to the entire view, padding between the items
			param.setMargins(mInsetPadding + param.leftMargin, param.topMargin
					+ (i == 0 ? mInsetPadding : 0), param.rightMargin
					+ mInsetPadding, param.bottomMargin
					+ (mAdap.getCount() - 1 == i ? mInsetPadding : 0));

			addView(v);
		}

		this.requestLayout();
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private OnItemClickListener mListener;

	public interface OnItemClickListener {
		public void onItemClick(View v, int id);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mListener = listener;
	}
}
