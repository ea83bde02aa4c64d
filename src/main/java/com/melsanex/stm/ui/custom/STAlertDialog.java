/*
 * Shows a dialog fragment with an optional title, a body and positive and negative buttons. The
 * body is plain text, clickable spannable text or a caller-supplied view. Settings travel in the
 * arguments Bundle, written by newInstance, setArguments or Builder.create(). onCreate reads them
 * back into fields, and onCreateView applies them to the inflated layout. Button listeners, show
 * and dismiss listeners, and the custom view live only in fields, so they must be set on the
 * instance before it is shown. A shared flag lets only the first button tap run a listener.
 */
package com.melsanex.stm.ui.custom;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;

/**
 * Alert dialog with a title, text and positive / negative buttons.
 *
 */
public class STAlertDialog extends DialogFragment {

	// this sets the transparency for the background of the dialog
	private final static float BACKGROUND_TRANSPARENCY = 0.5f;
	/**
	 * Filled from the arguments in onCreate. A null text or title leaves its view as the layout
	 * defines it.
	 */
	private String mTitle = null;
	private String mText = null;
	private Spannable mSpannableText = null;
	private String mPositiveText = null;
	private String mNegativeText = null;
	/**
	 * A value of 0 means the layout's own color is kept, because setViewText skips 0.
	 */
	private int mTextColor = 0;
	private int mPositiveTextColor = 0;
	private int mNegativeTextColor = 0;
	private View mView;
	/**
	 * Both button handlers share this flag, so after either fires, later taps on either button do
	 * nothing.
	 */
	protected boolean mIsDismissed = false; // flag used to guard against multiple calls to onClick handlers.
	private View mCustomView = null;
	private View.OnClickListener mPositiveListener = null;
	private View.OnClickListener mNegativeListener = null;
	private DialogInterface.OnShowListener mOnShowListener = null;
    private DialogInterface.OnDismissListener mOnDismissListener = null;
	/**
	 * Defaults to true. A dialog made by newInstance stores no such argument, and onCreate falls
	 * back to true.
	 */
	private boolean mIsEnablePositiveBtn = true;

	public static STAlertDialog newInstance(String title, String text, String positiveText, String negativeText,
			int textColor, int positiveTextColor, int negativeTextColor) {
		
		// attached to a new dialog
		STAlertDialog df = new STAlertDialog();
				
		Bundle args = new Bundle();
		
		// Null strings are not stored, so getString returns null for them in onCreate.
		if (title != null)
			args.putString("title", title);
		if (text != null)
			args.putString("text", text);
		if (positiveText != null)
			args.putString("positiveText", positiveText);
		if (negativeText != null)
			args.putString("negativeText", negativeText);
				
		args.putInt("textColor", textColor);
		args.putInt("negativeTextColor", negativeTextColor);
		args.putInt("positiveTextColor", positiveTextColor);
				
		df.setArguments(args);
		return df;
	}
	
	/**
	 * Unlike newInstance, this also stores the spannable body and whether the positive button is
	 * enabled. Builder.create() uses it.
	 */
	public void setArguments(String title, String text, Spannable spannableText, String positiveText, String negativeText,
			int textColor, int positiveTextColor, int negativeTextColor, boolean enablePositiveBtn) {
					
		Bundle args = new Bundle();
				
		if (title != null)
			args.putString("title", title);
		if (text != null)
			args.putString("text", text);
		if (positiveText != null)
			args.putString("positiveText", positiveText);
		if (negativeText != null)
			args.putString("negativeText", negativeText);
						
		args.putInt("textColor", textColor);
		args.putInt("negativeTextColor", negativeTextColor);
		args.putInt("positiveTextColor", positiveTextColor);
		args.putBoolean("enablePositiveButton", enablePositiveBtn);
		args.putCharSequence("spannableText", spannableText);
						
		setArguments(args);
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() must be non-null, so the dialog has to be set up through newInstance,
		// setArguments or the Builder before it is created.
		mTitle = getArguments().getString("title");
		mText = getArguments().getString("text");
		mPositiveText = getArguments().getString("positiveText");
		mNegativeText = getArguments().getString("negativeText");
		mTextColor = getArguments().getInt("textColor");
		mPositiveTextColor = getArguments().getInt("positiveTextColor");
		mNegativeTextColor = getArguments().getInt("negativeTextColor");
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ThemeDialog);
		mIsEnablePositiveBtn = getArguments().getBoolean("enablePositiveButton", true);
		// The CharSequence is cast back to Spannable; null when none was given.
		mSpannableText = (Spannable) getArguments().getCharSequence("spannableText");
	}
	
	public void setCustomView(View v) {
		// Must be called before onCreateView. The view then replaces the text body and must not
		// already have a parent when it is added.
		mCustomView = v;
	}
	
	private void setViewText(int viewID, String text, int textColor) {
		TextView textView = (TextView) mView.findViewById(viewID);
		// When the text is null or the view is missing, nothing changes, so the view keeps its
		// layout visibility.
		if (text != null && textView != null)
		{
			textView.setVisibility(View.VISIBLE);
			textView.setText(text);
			
			if (textColor != 0) {
				textView.setTextColor(textColor);
			}
		}
	}
	
	private void setViewText(int viewID, Spannable spannableText, int textColor) {
		TextView textView = (TextView) mView.findViewById(viewID);
		if (spannableText != null && textView != null)
		{
			textView.setVisibility(View.VISIBLE);
			textView.setText(spannableText);
			// LinkMovementMethod makes clickable spans in the text respond to taps.
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			
			if (textColor != 0) {
				textView.setTextColor(textColor);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// inflate the dialog layout
		mView = inflater.inflate(R.layout.frag_alert_dialog, container);
		
		// The body source is chosen by priority: custom view first, then spannable text, then
		// plain text.
		if (mCustomView != null) {
			
			// hide the text field
			((TextView) mView.findViewById(R.id.dialog_text)).setVisibility(View.GONE);
			mCustomView.setVisibility(View.VISIBLE);
			
			ViewGroup viewParent = (ViewGroup) mView.findViewById(R.id.dialog_container);
			viewParent.addView(mCustomView);
		} else if (mSpannableText != null) {
			// support of clickable text to open web pages
			setViewText(R.id.dialog_text, mSpannableText, mTextColor);
		} else {
			setViewText(R.id.dialog_text, mText, mTextColor);
		}
		
		setViewText(R.id.dialog_positive, mPositiveText, mPositiveTextColor);
		setViewText(R.id.dialog_negative, mNegativeText, mNegativeTextColor);
		// The title always uses the layout's color, because 0 is passed.
		setViewText(R.id.dialog_title, mTitle, 0);
		
		// The separator shows only when both buttons have text; with one button or none it is
		// hidden.
		mView.findViewById(R.id.dialog_btn_separator).setVisibility((mPositiveText != null && mNegativeText != null) ? View.VISIBLE : View.GONE);
		
		((Button) mView.findViewById(R.id.dialog_positive)).setEnabled(mIsEnablePositiveBtn);
		
		((Button) mView.findViewById(R.id.dialog_positive)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// only do one
				if (!mIsDismissed && isAdded()) {
														
					// The caller's listener runs before the dismiss. The isAdded() check skips
					// both once the fragment is detached.
					if (mPositiveListener != null) {
						mPositiveListener.onClick(v);
					}
							
					// dismissAllowingStateLoss avoids the exception a plain dismiss() raises after
					// the activity has saved its state.
					dismissAllowingStateLoss();
				}
				
				// Set even when the guarded block was skipped, which blocks any later tap.
				mIsDismissed = true;
			}
		});
		
		((Button) mView.findViewById(R.id.dialog_negative)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// only do one
				if (!mIsDismissed) {
														
					if (mNegativeListener != null) {
						mNegativeListener.onClick(v);
					}
					dismissAllowingStateLoss();
				} 
				
				mIsDismissed = true;
			}
		});
		
		// This replaces the dialog's own show listener. A caller's listener reaches the dialog
		// only through setOnShowListener and is chained below.
		getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				
				// the dialog or its window may be null
				if (getDialog() != null  && getDialog().getWindow() != null) {
					// customize the transparency of the dialog
					WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
					
					if (params != null)
					{
						// Dims whatever is behind the dialog to half strength.
						params.dimAmount = BACKGROUND_TRANSPARENCY;
						getDialog().getWindow().setAttributes(params);
					}
				} else {
					EPOCLogger.e("Couldn't get window for a dialog");
				}
				
				// called after the dim is set
				if (mOnShowListener != null) {
					// Runs after the dim is applied, whether or not the window was found.
					mOnShowListener.onShow(dialog);
				}
			}
		});
		
		// Taps outside the dialog do not close it. The back key still can, unless makeModal() was
		// called.
		getDialog().setCanceledOnTouchOutside(false);
		
		return mView;
	}
	
	public void setPositiveButtonListener(View.OnClickListener listener) {
		mPositiveListener = listener;
	}
	
	public void setNegativeButtonListener(View.OnClickListener listener) {
		mNegativeListener = listener;
	}
	
	public void setOnShowListener(DialogInterface.OnShowListener listener) {
		mOnShowListener = listener;
	}
	
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }
	
	/*
	 * makes this dialog modal - i.e., the user must click on a button before
	 * leaving
	 */
	public void makeModal() {
		// With cancelable false, neither the back key nor an outside tap dismisses the dialog, so
		// only the buttons close it.
		this.setCancelable(false);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// call the OnDismissListener, if one has been set
        if (mOnDismissListener != null) {
            // Called after the fragment's own dismiss handling, for every dismissal path including
            // the buttons.
            mOnDismissListener.onDismiss(dialog);
        }
	}
	
	public TextView getNegativeButton() {
		// Needs mView, so it can only be used after onCreateView.
		return (TextView) mView.findViewById(R.id.dialog_negative);
	}
	
	public Button getPositiveButton() {
		if (mView != null) {
			return (Button) mView.findViewById(R.id.dialog_positive);
		} else {
			// Returns null before onCreateView has run.
			return null;
		}
	}
	
	public View getMView()
	{
		if (mView != null)
			return mView;
		else return null;
	}
	
	public static class Builder {
		
		private Context mContext = null;
		private String mTitle = null;
		private String mText = null;
		/**
		 * Stored separately from mText. A non-null spannable takes precedence over plain text in
		 * onCreateView.
		 */
		private Spannable mSpanableText = null;
		private String mPositiveText = null;
		private String mNegativeText = null;
		private int mTextColor = 0;
		private int mPositiveTextColor = 0;
		private int mNegativeTextColor = 0;
		/**
		 * Passed on to setArguments, so the positive button starts enabled unless this is changed.
		 */
		private boolean mEnablePositiveBtn = true;
		
		public Builder(Context mContext) {
			this.mContext = mContext;
		}

		public Builder addTitle(String title) {
			mTitle = title;
			return this;
		}
		
		public Builder addTitle(int text) {
			// Resource overloads resolve the string through the context at once, so the context
			// must be valid when they are called.
			mTitle = mContext.getResources().getString(text);
			return this;
		}
		
		public Builder addText(String text) {
			mText = text;
			return this;
		}
		
		public Builder addSpannableText(Spannable spannableText) {
			mSpanableText = spannableText;
			return this;
		}
		
		public Builder addText(int text) {
			mText = mContext.getResources().getString(text);
			return this;
		}
		
		public Builder addPositiveButton(String text) {
			mPositiveText = text;
			return this;
		}
		
		public Builder addPositiveButton(int text) {
			mPositiveText = mContext.getResources().getString(text);
			return this;
		}
		
		public Builder addNegativeButton(String text) {
			mNegativeText = text;
			return this;
		}
		
		public Builder enablePositiveButton(boolean enable) {
			mEnablePositiveBtn = enable;
			return this;
		}
		
		public Builder addNegativeButton(int text) {
			mNegativeText = mContext.getResources().getString(text);
			return this;
		}
		
		public Builder setTextColor(int color) {
			mTextColor = color;
			return this;
		}
		
		public Builder setNegativeTextColor(int color) {
			mNegativeTextColor = color;
			return this;
		}
		
		public Builder setPositiveTextColor(int color) {
			mPositiveTextColor = color;
			return this;
		}
		
		protected STAlertDialog getNewDialog() {
			// Subclasses of Builder can override this to make create() return a subclass of the
			// dialog.
			return new STAlertDialog();
		}
		
		public STAlertDialog create() {
			
			// Every builder value is copied into the arguments Bundle, so later builder changes do
			// not affect this dialog.
			STAlertDialog newModal = getNewDialog();
			newModal.setArguments(mTitle, mText, mSpanableText, mPositiveText, mNegativeText, 
					mTextColor, mPositiveTextColor, mNegativeTextColor, mEnablePositiveBtn);
						
			return newModal;
		}
	}
}
