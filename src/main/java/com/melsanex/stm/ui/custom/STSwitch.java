/*
 * A two-state switch that shows either an "on" child view or an "off" child view. The starting
 * state comes from the switchOn attribute, and a click on the switch flips it. After a click, the
 * registered listener gets the new state once the views have changed. Calling doSwitch directly
 * changes the state without notifying the listener.
 */
package com.melsanex.stm.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.melsanex.stm.R;

public class STSwitch extends LinearLayout {

	public interface OnStateChangedListener {
		public void onChanged(boolean isOn);
	}

	private boolean mIsOn = false;

	private OnStateChangedListener mStateListener;

	public STSwitch(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);

		final TypedArray a = ctx.obtainStyledAttributes(attrs,
				R.styleable.Switch, 0, 0);
		// The attribute is read as a string. Only "true", in any letter case, turns the switch on.
		// Any other value, or a missing attribute, leaves it off.
		final String attrValue = a.getString(R.styleable.Switch_switchOn);
		if (attrValue != null) {
			mIsOn = attrValue.toLowerCase().equals("true");
		}
		a.recycle();

		final String infService = Context.LAYOUT_INFLATER_SERVICE;
		final LayoutInflater li = (LayoutInflater) ctx
				.getSystemService(infService);
		// Must come before doSwitch, which looks up on_button and off_button in the inflated
		// layout.
		li.inflate(R.layout.comp_switch, this, true);
		doSwitch(mIsOn);

		setOnClickListener(new SwitchOnClickListener());
	}

	public boolean getIsOn() {
		return mIsOn;
	}

	public void doSwitch(final boolean switchToOn) {
		mIsOn = switchToOn;
		// INVISIBLE rather than GONE keeps both views' space, so the switch keeps the same size in
		// both states.
		findViewById(R.id.on_button).setVisibility(
				switchToOn ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.off_button).setVisibility(
				switchToOn ? View.INVISIBLE : View.VISIBLE);
	}

	private class SwitchOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			doSwitch(!mIsOn);
			if (mStateListener != null) {
				mStateListener.onChanged(mIsOn);
			}
		}
	}

	public void setOnStateChangedListener(OnStateChangedListener listener) {
		mStateListener = listener;
	}

}
