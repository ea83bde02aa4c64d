/*
 * A custom dialog fragment that renders, from one layout, a title with an optional icon, then a
 * custom view, a message or an adapter-backed list, plus up to two buttons. Settings arrive in two
 * ways. The Builder (through setArguments) packs strings, colours and flags into the arguments
 * bundle and keeps the adapter and listeners in fields, while subclasses call the protected
 * setters directly. onCreate copies bundle values into the fields and onCreateView builds the
 * views from them, so every setting must be in place before the view is created. A button tap
 * calls its listener and then dismisses; framework cancel and dismiss events go to their own
 * listeners.
 */
package com.melsanex.directory.fragment.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melsanex.directory.R;

import java.util.List;

public class PDAlertDialog extends StyledDialog {

	/**
	 * Callback for button, dismiss and cancel events; it receives this dialog rather than the raw
	 * DialogInterface.
	 */
	public interface OnClickListener {
		void onClick(PDAlertDialog dialog);
	}

	/**
	 * Row-tap callback that passes the list's own arguments through, with the dialog in front.
	 */
	public interface OnItemClickListener {
		void onItemClick(PDAlertDialog dialog, AdapterView<?> parent, View view, int position, long id);
	}

	
	/**
	 * When this is non-null and no custom view is set, a list backed by this adapter replaces the
	 * message text.
	 */
	private BaseAdapter mAdapter;

	/**
	 * Takes priority over both the message and the adapter when set.
	 */
	private View mCustomView;

	private String mMessage;
	/**
	 * A value of zero in either colour field keeps the layout's own colour.
	 */
	private int mMessageTextColor = 0;
	private int mButtontsTextColor = 0;

	private String mTitle;
	private int mTitleIconId = 0;

	private String mPositiveText;
	private String mNegativeText;
	
	/**
	 * Applied through setCancelable every time the view is created.
	 */
	private boolean mCancelable = true;
	private boolean mDisablePositiveButton;

	private OnClickListener mPositiveListener;
	private OnClickListener mNegativeListener;
	private OnClickListener mDismissListener;
	private OnClickListener mCancelListener;
	private OnItemClickListener mItemClicklistener;
	/**
	 * Assigned only when positive text is present, and otherwise left null, which is what
	 * getPositiveButton then returns.
	 */
	private Button mPositiveButton;


	/**
	 * Only non-null strings and non-zero ints go into the bundle, while cancelable is always
	 * stored. The adapter cannot go in a bundle, so it goes straight to its field. For example,
	 * title "Info", textColor 0 and cancelable false give a bundle holding only title and
	 * cancelable.
	 */
	public void setArguments(
			String title, 
			String message, 
			int textColor,
			String positiveText, 
			String negativeText,
			int btnColor, 
			int titleIconId, 
			boolean disablePositiveBtn,
			boolean cancelable,
			BaseAdapter adapter) {
		
		Bundle args = new Bundle();
		
		if (title!=null)
			args.putString("title", title);
		
		if (message!=null)
			args.putString("text", message);

		if (positiveText!=null)
			args.putString("positiveText", positiveText);

		if (negativeText!=null)
			args.putString("negativeText", negativeText);
		
		if (textColor!=0)
			args.putInt("messageTextColor", textColor);
		
		if (btnColor!=0)
			args.putInt("buttontsTextColor", btnColor);
		
		if (titleIconId!=0)
			args.putInt("titleIcon", titleIconId);
		
		if (disablePositiveBtn)
			args.putBoolean("disablePositiveButton", disablePositiveBtn);
		
		args.putBoolean("cancelable", cancelable);
		
		
		mAdapter = adapter;
		
		setArguments(args);
	}


	public void setListeners(
			OnClickListener positiveListener,
			OnClickListener negativeListener, 
			OnClickListener dismissListener,
			OnClickListener cancelListener,
			OnItemClickListener itemClicklistener) {
		
		mPositiveListener = positiveListener;
		mNegativeListener = negativeListener;
		mDismissListener = dismissListener;
		mCancelListener = cancelListener;
		mItemClicklistener = itemClicklistener;
	}
	
	/**
	 * Runs only when a bundle exists. Strings are replaced only if their key is present, but
	 * colours, the icon and the flags are always read, with fallbacks of 0, false and true. So any
	 * bundle resets those values if they were set earlier through setters.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args =  getArguments();
		
		if (args != null) {
			
			mTitle = args.containsKey("title") ? args.getString("title") : mTitle;
			mMessage = args.containsKey("text") ? args.getString("text") : mMessage;
			
			mPositiveText = args.containsKey("positiveText") ? args.getString("positiveText") : mPositiveText;
			mNegativeText = args.containsKey("negativeText") ? args.getString("negativeText") : mNegativeText;
			
			mMessageTextColor = args.getInt("messageTextColor");
			mButtontsTextColor = args.getInt("buttontsTextColor");
			mTitleIconId = args.getInt("titleIcon");
			mDisablePositiveButton = args.getBoolean("disablePositiveButton", false);
			mCancelable = args.getBoolean("cancelable", true);
			
		}
	}
	
	 /**
	  * The cancel listener runs before the base handling.
	  */
	 @Override
	public void onCancel(DialogInterface dialog) {
		 if (mCancelListener!=null)
			 mCancelListener.onClick(this);
		 super.onCancel(dialog);
	}
	 
	/**
	 * Fires on every dismissal, including the ones the buttons trigger after calling their own
	 * listeners.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (mDismissListener!=null)
			mDismissListener.onClick(this);
		super.onDismiss(dialog);
	}


	/**
	 * Joins the messages into bullet lines and returns a dialog with a fixed title and an OK
	 * button that only dismisses. For example, ["Name", "Phone"] gives "• Name\n• Phone". The trim
	 * drops the last newline, and an empty list gives an empty message.
	 */
	public static PDAlertDialog newInstanceForValidations(Context context, List<String> messages) {

		
		
		StringBuilder message = new StringBuilder();
		
		for(String msg: messages) {
			message.append("\u2022 ").append(msg).append("\n");
		}
		
		
		Builder builder = new Builder(context);
		
		builder.setTitle(R.string.directory_more_info_required);
		builder.setMessage(message.toString().trim());
		builder.setPositiveButton(R.string.okButton, null);
		builder.setButtonsColor(context.getResources().getColor(R.color.dialog_title));
		return builder.create();
		
		
	}
	
	/**
	 * Inflates the shared layout and fills it from the fields, so setters must run before this.
	 * Field changes made later do not reach a view that is already built.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup rootTag, Bundle savedInstanceState) {
		int id = R.layout.directory_validation_dialog;
		
		View v = inflater.inflate(id, rootTag);
		

		// A null or empty title hides both the title row and its separator; the icon shows only
		// when there is a title.
		if (mTitle!=null && !TextUtils.isEmpty(mTitle)) {
			TextView titleText = (TextView) v.findViewById(R.id.dialog_title);
			titleText.setText(mTitle);
			
			if (mTitleIconId != 0) {
				ImageView titleIcon = (ImageView) v.findViewById(R.id.dialog_title_icon);
				titleIcon.setVisibility(View.VISIBLE);
				titleIcon.setImageResource(mTitleIconId);
			}
		} else {
			
			v.findViewById(R.id.dilog_title_container).setVisibility(View.GONE);
			v.findViewById(R.id.dialog_title_separator).setVisibility(View.GONE);
		}
		
		// The body follows a precedence. A custom view replaces the scroll view's contents.
		// Without one, the message shows when there is no adapter. Otherwise the message area is
		// hidden and the list is shown.
		if (mCustomView != null) {
			ScrollView scrollView = (ScrollView) v.findViewById(R.id.dialog_message);
			scrollView.removeAllViews();
			scrollView.addView(mCustomView);
		} else if (mAdapter == null) {
			TextView messageText = (TextView) v.findViewById(R.id.dialog_text);
			messageText.setText(mMessage);
			if (mMessageTextColor != 0)
				messageText.setTextColor(mMessageTextColor);
		} else {
			
			v.findViewById(R.id.dialog_message).setVisibility(View.GONE);
			ListView lv = (ListView) v.findViewById(R.id.dialog_list);
			lv.setVisibility(View.VISIBLE);
			lv.setAdapter(mAdapter);
			
			// Without an item listener, rows still render, but taps do nothing and the dialog
			// stays open.
			if (mItemClicklistener != null) {
				lv.setOnItemClickListener(new ListView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position,
						long id) {
						mItemClicklistener.onItemClick(PDAlertDialog.this, adapterView, view, position, id);
						
					}

				});
				
			}
		
		}

		// The button and its separator appear whenever the negative text is non-null, an empty
		// string included.
		if (mNegativeText != null || !TextUtils.isEmpty(mNegativeText)) {
			Button b = (Button) v.findViewById(R.id.dialog_negative);
			b.setText(mNegativeText);
			b.setVisibility(View.VISIBLE);
			((ImageView)v.findViewById(R.id.dialog_btn_separator)).setVisibility(View.VISIBLE);
			
			// Calls the negative listener first and then dismisses, so listeners do not need to
			// dismiss the dialog themselves.
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mNegativeListener!=null)
						mNegativeListener.onClick(PDAlertDialog.this);
					PDAlertDialog.this.dismiss();
				}
			});
			
			b.setText(mNegativeText);
			if (mButtontsTextColor != 0) {
				b.setTextColor(mButtontsTextColor);
			}
			
		}

		if (mPositiveText != null || !TextUtils.isEmpty(mPositiveText)) {
			mPositiveButton = (Button) v.findViewById(R.id.dialog_positive);
			mPositiveButton.setVisibility(View.VISIBLE);
			mPositiveButton.setText(mPositiveText);
            if (mButtontsTextColor != 0) {
                mPositiveButton.setTextColor(mButtontsTextColor);
            }
            mPositiveButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					if (mPositiveListener!=null)
						mPositiveListener.onClick(PDAlertDialog.this);
					PDAlertDialog.this.dismiss();
				}
			});
		} 
		
		// This runs after the button block because mPositiveButton is only looked up there; with
		// no positive text there is nothing to disable.
		if (mDisablePositiveButton && mPositiveButton != null) {
			mPositiveButton.setEnabled(false);
		}

		// Cancelability is set from mCancelable on every view creation, so setDialogCancelable is
		// the setting that decides it.
		this.setCancelable(mCancelable);
		
		this.styleDialog();
		
		return v;
	}
	
	
	
	/**
	 * Must be set before the view is created; it then replaces the contents of the message area.
	 */
	public void setCustomView(View view) {
		mCustomView = view;
	}

	
	/**
	 * Stays null until onCreateView has run with positive text.
	 */
	public Button getPositiveButton() {
		return mPositiveButton;
	}


	protected String getMessage() {
		return mMessage;
	}


	protected void setMessage(String message) {
		this.mMessage = message;
	}
	
	/**
	 * The resource-id overloads read through the fragment's resources, so they need an attached
	 * fragment, as in onCreate; constructors use the String forms instead.
	 */
	protected void setMessage(int resId) {
		mMessage = getResources().getString(resId);
	}


	protected int getTitleIcon() {
		return mTitleIconId;
	}


	protected void setTitleIcon(int mTitleIcon) {
		this.mTitleIconId = mTitleIcon;
	}


	protected String getTitle() {
		return mTitle;
	}


	protected void setTitle(String dialogTitle) {
		this.mTitle = dialogTitle;
	}

	protected void setTitle(int resId) {
		mTitle = getResources().getString(resId);
	}


	protected String getPositiveText() {
		return mPositiveText;
	}


	protected void setPositiveText(String positiveText) {
		this.mPositiveText = positiveText;
	}
	protected void setPositiveText(int resId) {
		mPositiveText = getResources().getString(resId);
	}

	protected String getNegativeText() {
		return mNegativeText;
	}


	protected void setNegativeText(String negativeText) {
		this.mNegativeText = negativeText;
	}
	protected void setNegativeText(int resId) {
		mNegativeText = getResources().getString(resId);
	}

	protected int getMessageTextColor() {
		return mMessageTextColor;
	}


	protected void setMessageTextColor(int messageTextColor) {
		this.mMessageTextColor = messageTextColor;
	}


	protected int getButtontsTextColor() {
		return mButtontsTextColor;
	}


	protected void setButtontsTextColor(int buttontsTextColor) {
		this.mButtontsTextColor = buttontsTextColor;
	}


	protected boolean isDisablePositiveButton() {
		return mDisablePositiveButton;
	}


	protected void setDisablePositiveButton(boolean disablePositiveButton) {
		this.mDisablePositiveButton = disablePositiveButton;
	}


	protected boolean isDialogCancelable() {
		return mCancelable;
	}


	protected void setDialogCancelable(boolean cancelable) {
		this.mCancelable = cancelable;
	}


	protected OnClickListener getPositiveListener() {
		return mPositiveListener;
	}


	protected void setPositiveListener(OnClickListener positiveListener) {
		this.mPositiveListener = positiveListener;
	}


	protected OnClickListener getNegativeListener() {
		return mNegativeListener;
	}


	protected void setNegativeListener(OnClickListener negativeListener) {
		this.mNegativeListener = negativeListener;
	}


	protected OnClickListener getDismissListener() {
		return mDismissListener;
	}


	protected void setDismissListener(OnClickListener dismissListener) {
		this.mDismissListener = dismissListener;
	}


	protected OnClickListener getCancelListener() {
		return mCancelListener;
	}


	protected void setCancelListener(OnClickListener cancelListener) {
		this.mCancelListener = cancelListener;
	}


	protected BaseAdapter getAdapter() {
		return mAdapter;
	}


	protected void setAdapter(BaseAdapter mAdapter) {
		this.mAdapter = mAdapter;
	}


	protected OnItemClickListener getItemClicklistener() {
		return mItemClicklistener;
	}


	protected void setItemClicklistener(OnItemClickListener mItemClicklistener) {
		this.mItemClicklistener = mItemClicklistener;
	}
	

	
	/**
	 * Collects settings through chained setters; create passes them to a new PDAlertDialog through
	 * setArguments and setListeners.
	 */
	public static class  Builder {
		
		private Context mContext = null;
		private String mTitle = null;
		private String mText = null;
		private String mPositiveText = null;
		private String mNegativeText = null;
		private int mMessageTextColor = 0;
		private int mButtontsTextColor = 0;
		private int mTitleIconId = 0;
		private boolean mCancelable = true;
		private boolean mDisablePositiveButton;
		
		private OnClickListener mPositiveListener = null;
		private OnClickListener mNegativeListener = null;
		private OnClickListener mDismissListener = null;
		private OnClickListener mCancelListener;
		private BaseAdapter mAdapter;
		private OnItemClickListener mItemClicklistener;
		
		/**
		 * The context is used only to resolve resource ids in the int overloads.
		 */
		public Builder(Context context) {
			mContext = context;
		}
		
		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}
		
		public Builder setTitle(int titleId) {
			mTitle = mContext.getResources().getString(titleId);
			return this;
		}
		
		public Builder setMessage(String text) {
			mText = text;
			return this;
		}
		
		public Builder setMessage(int textId) {
			mText = mContext.getResources().getString(textId);
			return this;
		}
		
		public Builder setPositiveButton(String text, OnClickListener listener) {
			mPositiveText = text;
			mPositiveListener = listener;
			return this;
		}
		
		public Builder setPositiveButton(int textId, OnClickListener listener) {
			mPositiveText = mContext.getResources().getString(textId);
			mPositiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, OnClickListener listener) {
			mNegativeText = text;
			mNegativeListener = listener;
			return this;
		}
		
		public Builder setNegativeButton(int textId, OnClickListener listener) {
			mNegativeText = mContext.getResources().getString(textId);
			mNegativeListener = listener;
			return this;
		}
		
		public Builder setOnDismissListener(OnClickListener listener) {
			mDismissListener = listener;
			return this;
		}
		
		public Builder setOnCancelListener(OnClickListener listener) {
			mCancelListener = listener;
			return this;
		}
		
		public Builder setMessageColor(int color) {
			mMessageTextColor = color;
			return this;
		}
		
		public Builder setButtonsColor(int color) {
			mButtontsTextColor = color;
			return this;
		}
		
		public Builder setAdapter(BaseAdapter adapter, OnItemClickListener listener) {
			mAdapter = adapter;
			mItemClicklistener = listener;
			return this;
		}
		
		public Builder setDisablePositiveButton(boolean disablePositiveButton) {
			mDisablePositiveButton = disablePositiveButton;
			return this;
		}
		
		public Builder setCancelable(boolean cancelable) {
			mCancelable = cancelable;
			return this;
		}
		

		public Builder setTitleIcon(int iconId) {
			mTitleIconId = iconId;
			return this;
		}
		
		
		/**
		 * Each call builds a fresh dialog, but the adapter and listeners are shared if create is
		 * called more than once.
		 */
		public PDAlertDialog create() {
			
			PDAlertDialog dialog = new PDAlertDialog();
			
			dialog.setArguments(
					mTitle, 
					mText, 
					mMessageTextColor,
					mPositiveText, 
					mNegativeText,
					mButtontsTextColor, 
					mTitleIconId, 
					mDisablePositiveButton, 
					mCancelable,
					mAdapter);

			dialog.setListeners(
					mPositiveListener, 
					mNegativeListener, 
					mDismissListener,
					mCancelListener,
					mItemClicklistener);
			
			
			return dialog;
		}
		
		
		
		
	}


}
