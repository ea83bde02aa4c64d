/*
 * Composite form field that inflates a layout holding a label view (id label) and a text view (id
 * textfield), then configures them from XML attributes. Touching anywhere on the field moves focus
 * to the inner text view and, for editable fields, opens the soft keyboard after a short delay.
 * Focus changes of the inner text recolour the label through handleFocusChange and are forwarded
 * to the one listener given to setOnFocusChangeListener. Subclasses change the layout through
 * getLayout, the label behaviour through handleFocusChange and the displayed text through render.
 */
package com.melsanex.stm.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsanex.stm.R;
import com.melsanex.stm.util.STMUtil;

public class STFormEditField extends LinearLayout {

	/**
	 * Shared empty array; setting it removes every input filter, including any length limit the
	 * layout set.
	 */
	private static final InputFilter[] NO_FILTERS = new InputFilter[0];

	private TextView mText;
	private TextView mLabel;

	/**
	 * Set by setOnFocusChangeListener; it receives the inner text view's focus changes, plus a
	 * gained-focus call with that view on each touch of the field.
	 */
	OnFocusChangeListener listener = null;
	private String mDigits = "XXXXXXXXXX";
	private boolean pressed;
	private boolean isEditable = true;

	public STFormEditField(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FormEditField, 0, 0);

		// Read before inflate because getLayout picks the editable or read-only layout from it;
		// mText and mLabel exist only after inflate.
		isEditable = a.getBoolean(R.styleable.FormEditField_fieldEditable, true);
		inflate(context);

		mText.setText(a.getString(R.styleable.FormEditField_fieldText));
		mLabel.setText(a.getString(R.styleable.FormEditField_fieldLabel));

		if (isEditable) {
			mText.setInputType(a.getInt(R.styleable.FormEditField_fieldInputType, InputType.TYPE_NULL));
			mText.setImeOptions(a.getInt(R.styleable.FormEditField_fieldImeOptions, EditorInfo.IME_ACTION_NONE));
			int mLines = a.getInt(R.styleable.FormEditField_fieldLines, 1);
			mText.setLines(mLines);
		}

		mText.setTextAppearance(context, a.getResourceId(R.styleable.FormEditField_fieldTextAppearance, R.style.Chat_Text));
		mText.setHint(a.getString(R.styleable.FormEditField_fieldHint));
		mText.setHintTextColor(getResources().getColor(R.color.preview_60));

		// The default of -1 means no maximum; a value of 5 keeps at most 5 characters.
		int maxLength = a.getInt(R.styleable.FormEditField_fieldMaxLength, -1);
		if (maxLength >= 0) {
			mText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		} else {
			// must replace filters with empty filter; remove/null won't work properly
			mText.setFilters(NO_FILTERS);
		}

		boolean mOneLine = a.getBoolean(R.styleable.FormEditField_fieldOneLine, false);
		if (mOneLine) {
			mText.setSingleLine(mOneLine);
		}

		// True hides the label and centres the text view at wrap-content size.
		boolean mLabelVisibility = a.getBoolean(R.styleable.FormEditField_fieldHideLabel, false);
		if (mLabelVisibility) {
			mLabel.setVisibility(View.GONE);
			LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			mLayoutParams.gravity = Gravity.CENTER;
			mText.setLayoutParams(mLayoutParams);
		}

		a.recycle();
	}

	/**
	 * Without attributes isEditable stays true, so the editable layout and click forwarding are
	 * used.
	 */
	public STFormEditField(Context context) {
		super(context);
		inflate(context);
	}

	public STFormEditField(Context context, CharSequence label, CharSequence text) {
		super(context);
		inflate(context);
		mText.setText(text);
		mLabel.setText(label);
	}

	/**
	 * Called from inflate inside the constructor, so a subclass override runs before that
	 * subclass's own constructor body.
	 */
	public int getLayout() {
		return (isEditable) ? R.layout.comp_form_edit_field : R.layout.comp_form_text_field;
	}

	private void inflate(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(getLayout(), this, true);

		// The outer view stays unfocusable but clickable, so touches reach it while focus lands on
		// the inner text view.
		this.setFocusable(false);
		this.setClickable(true);
		this.setFocusableInTouchMode(false);

		this.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Runs for each touch event, not only the first press. The handler returns false
				// so that onTouchEvent still gets the event.
				if (listener != null) {
					listener.onFocusChange(mText, true);
				}

				handleFocusChange(true);
				mText.setFocusable(true);
				mText.setFocusableInTouchMode(true);
				mText.requestFocus();
				mText.requestFocusFromTouch();

				// request focus and open keyboard
				mText.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Focus is requested again 100 ms later, and the keyboard is shown only
						// for editable fields.
						mText.requestFocus();

						if (isEditable) {
							STMUtil.showSoftKeyboard(getContext(), mText);
						}
					}
				}, 100);
				// don't return true to avoid touch event pass-over problem
				return false;
			}
		});

		mText = (TextView) this.findViewById(R.id.textfield);
		mLabel = (TextView) this.findViewById(R.id.label);

		// Because setOnFocusChangeListener is overridden, the outer view's own focus is never
		// reported; only this inner listener feeds the external one.
		mText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (listener != null) {
					listener.onFocusChange(v, hasFocus);
				}

				handleFocusChange(hasFocus);
			}
		});

		if (isEditable) {
			// When editable, a tap on the text becomes a click on the whole field; when read-only,
			// the text stops taking clicks so they fall to this view.
			mText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					performClick();
				}
			});

		} else {
			mText.setClickable(false);
		}

		// apply background from parent view to inner root view
		if (getBackground() != null) {
			// A background set on this view is also applied to the inner root. The root's padding
			// is saved and restored because setting a background can replace it with the
			// drawable's padding.
			LinearLayout mRoot = (LinearLayout) findViewById(R.id.root);
			Rect padding = new Rect();
			padding.left = mRoot.getPaddingLeft();
			padding.right = mRoot.getPaddingRight();
			padding.top = mRoot.getPaddingTop();
			padding.bottom = mRoot.getPaddingBottom();
			mRoot.setBackgroundDrawable(getBackground());
			mRoot.setPadding(padding.left, padding.top, padding.right, padding.bottom);
		}

	}

	/**
	 * Determines if the given points are inside the view
	 * 
	 * @param x - x coordinate of point
	 * @param y - y coordinate of point
	 * @return true if the point is inside the view, false otherwise
	 */
	public boolean isPointInView(float x, float y) {
		// Coordinates are local and the far edges are exclusive; with a width of 200, x = 200
		// counts as outside.
		return x >= 0 && y >= 0 && x < getRight() - getLeft() && y < getBottom() - getTop();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		mText.setEnabled(enabled);
		mLabel.setEnabled(enabled);

		// Disabling greys both views. Enabling resets only the text colour, and the label gets its
		// focus colour only if the text is focused.
		if (!enabled) {
			mLabel.setTextColor(getContext().getResources().getColor(R.color.preview));
			mText.setTextColor(getContext().getResources().getColor(R.color.preview));
		} else {
			mText.setTextColor(getContext().getResources().getColor(R.color.chat));

			if (mText.isFocused()) {
				mLabel.setTextColor(getContext().getResources().getColor(R.color.conversation));
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return true;
		}

		boolean flag = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			flag = false;
			pressed = true;
			break;

		case MotionEvent.ACTION_MOVE:
			flag = false;

			int x = (int) event.getX();
			int y = (int) event.getY();

			// Leaving the bounds clears the view's pressed state but not the pressed flag, so a
			// later ACTION_UP still clicks.
			if (!isPointInView(x, y)) {
				setPressed(false);
			}
			break;

		case MotionEvent.ACTION_UP:
			// Only ACTION_UP is consumed here without calling super; the other actions also go to
			// the default handling.
			flag = true;
			this.requestFocus();
			if (pressed) {
				this.performClick();
			}
			break;

		case MotionEvent.ACTION_CANCEL:
			flag = false;
			pressed = false;
			break;
		}

		return !flag ? super.onTouchEvent(event) : flag;
	}

	@Override
	public boolean performClick() {
		mText.requestFocus();
		return super.performClick();
	}

	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener l) {
		listener = l;
	}

	protected void handleFocusChange(boolean hasFocus) {
		if (hasFocus) {
			mLabel.setTextColor(getContext().getResources().getColor(R.color.conversation));
		} else {
			mLabel.setTextColor(getContext().getResources().getColor(R.color.preview));
		}
	}

	public void addTextChangedListener(TextWatcher watcher) {
		mText.addTextChangedListener(watcher);
	}

	public TextView getTextField() {
		return mText;
	}

	/**
	 * Returns the displayed text, which for subclasses includes anything render added.
	 */
	public String getText() {
		String text = mText.getText().toString();
		return text;
	}

	public void setText(CharSequence text) {
		// Null becomes empty, and the text passes through render before display.
		if (text == null) {
			text = "";
		}

		mText.setText(render(text));
	}

	public TextView getLabel() {
		return mLabel;
	}

	public void setDigit(String newDigits) {
		mDigits = newDigits;
	}

	public String getDigits() {
		return mDigits;
	}

	protected CharSequence render(CharSequence text) {
		return text;
	}

}
