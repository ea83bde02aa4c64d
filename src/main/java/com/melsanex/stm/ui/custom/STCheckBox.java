package com.melsanex.stm.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * On/off check box for the settings cells. A tap or doSwitch notifies the listener when the state
 * changes; doSilentSwitch sets the state without notifying.
 */
public class STCheckBox extends CheckBox {

	public interface OnStateChangedListener {
		public void onChanged(boolean isOn);
	}

	private OnStateChangedListener mStateListener;

	private boolean mSilent = false;

	public STCheckBox(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);

		setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!mSilent && mStateListener != null) {
					mStateListener.onChanged(isChecked);
				}
			}
		});
	}

	public boolean getIsOn() {
		return isChecked();
	}

	public void doSwitch(final boolean switchToOn) {
		setChecked(switchToOn);
	}

	public void doSilentSwitch(final boolean switchToOn) {
		mSilent = true;
		setChecked(switchToOn);
		mSilent = false;
	}

	public void setOnStateChangedListener(OnStateChangedListener listener) {
		mStateListener = listener;
	}

}
