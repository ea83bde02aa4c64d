package com.melsanex.stm.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

import com.melsanex.stm.R;

/**
 * ImageButton with a checked state, exposed as state_checked so drawable selectors can react to
 * it.
 */
public class STToggleImageButton extends ImageButton implements Checkable {

    private boolean mChecked;
    private boolean mBroadcasting;
    private OnCheckedChangeListener mOnCheckedChangeListener;
    private static final int[] CHECKED_STATE_SET = {
        android.R.attr.state_checked
    };

    public STToggleImageButton(Context context) {
        super(context);
    }

    public STToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,
              R.styleable.ToggleImageButton, 0, 0);
        // Reads the first attribute of the ToggleImageButton styleable, defaulting to false. No
        // listener is registered yet, so no callback fires from the constructor.
        setChecked(a.getBoolean(R.styleable.ToggleImageButton_toggleChecked, false));
        a.recycle();
    }

    public STToggleImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ToggleImageButton, defStyle, 0);
        setChecked(a.getBoolean(R.styleable.ToggleImageButton_toggleChecked, false));
        a.recycle();
    }

    /**
     * <p>Changes the checked state of this button.</p>
     *
     * @param checked true to check the button, false to uncheck it
     */
    @Override
    public void setChecked(boolean checked) {
        // Nothing happens when the state is unchanged, so listeners only see real changes. A
        // listener that calls setChecked still updates the state and drawable, but gets no nested
        // callback.
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();

            // Avoid infinite recursions if setChecked() is called from a listener
            if (mBroadcasting) {
                return;
            }

            mBroadcasting = true;
            if (mOnCheckedChangeListener != null) {
                mOnCheckedChangeListener.onCheckedChanged(this, mChecked);
            }

            mBroadcasting = false;
        }
    }

    /**
     * Register a callback to be invoked when the button's state
     * has changed.
     *
     * @param listener the callback to call on checked state change
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    /**
     * @return The current button's state.
     */
    @Override
    public boolean isChecked() {
        return mChecked;
    }

    /**
     * <p>Changes the checked state of this button.</p>
     */
    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot so there is room to merge state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public boolean performClick() {
        // The state toggles before super, so click listeners read the new state.
        toggle();
        return super.performClick();
    }

    /**
     * Interface definition for a callback to be invoked when the checked state
     * of a button changed.
     */
    public interface OnCheckedChangeListener {
        /**
         * Called when the checked state of a button has changed.
         *
         * @param button The button view whose state has changed.
         * @param isChecked The new checked state of buttonView.
         */
        void onCheckedChanged(STToggleImageButton button, boolean isChecked);
    }
}
