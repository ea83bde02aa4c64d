/*
 * Shows a message with an optional title and up to two buttons in a dialog fragment. Builder
 * collects the strings, and create() stores them in the fragment's arguments Bundle. onCreate
 * reads them back, and onCreateView builds the view from them: with a title the message goes into
 * a TextView, without one it goes into a WebView. A button tap calls the caller's listener and
 * then dismisses the dialog, guarded so this runs once. Show and dismiss events are forwarded to
 * listeners that are set on the instance after create().
 */
package com.melsanex.stm.ui.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.nio.charset.StandardCharsets;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;

public class STFullScreenDialog extends DialogFragment {

    private View mView;


    /**
     * Each add method overwrites the earlier value for its slot. The resource-id overloads resolve
     * their string at once through the context passed to the constructor.
     */
    public static class Builder {

        private Context mContext = null;
        private String mText = null;
        private Spanned mTextSpanned = null;
        private String mTitleText = null;
        private String mPositiveText = null;
        private String mNegativeText = null;

        public Builder(Context context) {
            mContext = context;
        }


        public Builder addText(String text) {
            mText = text;
            return this;
        }

        public Builder addTextSpanned(Spanned spanned) {
            mTextSpanned = spanned;
            return this;
        }


        public Builder addTitleText(String titleText) {
            mTitleText = titleText;
            return this;
        }
        public Builder addText(int textId) {
            mText = mContext.getResources().getString(textId);
            return this;
        }
        public Builder addPositiveButton(String message) {
            mPositiveText = message;
            return this;
        }
        public Builder addNegativeButton(int negativeResourceId) {
            mNegativeText = mContext.getResources().getString(negativeResourceId);
            return this;
        }

        public Builder addNegativeButton(String message) {
            mNegativeText = message;
            return this;
        }
        public Builder addPositiveButton(int positiveResourceId) {
            mPositiveText = mContext.getResources().getString(positiveResourceId);
            return this;
        }

        /**
         * Subclasses of Builder can override this so that create() returns a subclass instance
         * filled with the same arguments.
         */
        protected STFullScreenDialog getNewDialog(){
            return new STFullScreenDialog();
        }

        public STFullScreenDialog create() {
            STFullScreenDialog dialog = getNewDialog();
            dialog.setArguments(mText, mTitleText, mPositiveText, mNegativeText, mTextSpanned);
            return dialog;
        }
    }

    /**
     * Only non-null values are stored, so a missing key reads back as null in onCreate, and the
     * matching button or title is hidden.
     */
    public void setArguments(String message, String titleText, String positiveMessage, String negativeMessage, Spanned textSpanned) {
        Bundle args = new Bundle();
        if (message != null) {
            args.putString("text", message);
        }
        if (positiveMessage != null) {
            args.putString("positiveText", positiveMessage);
        }
        if (negativeMessage != null) {
            args.putString("negativeText", negativeMessage);
        }
        if (titleText != null) {
            args.putString("titleText", titleText);
        }
        if (textSpanned != null) {
            args.putCharSequence("textSpanned", textSpanned);
        }

        setArguments(args);
    }

    private String mText = null;
    private Spanned mTextSpanned = null;
    private String mTitleText = null;
    private String mPositiveText = null;
    private String mNegativeText = null;
    /**
     * Set on the first button tap, so further taps on either button call no listener and no second
     * dismiss.
     */
    protected boolean mIsDismissed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // the texts are passed to us in the arguments bundle
        mText = getArguments().getString("text");
        mTitleText = getArguments().getString("titleText");
        mPositiveText = getArguments().getString("positiveText");
        mNegativeText = getArguments().getString("negativeText");
        // The spanned message is stored as a CharSequence and converted back to a Spanned here; it
        // stays null when none was given.
        CharSequence spanned = getArguments().getCharSequence("textSpanned");
        mTextSpanned = spanned != null ? SpannedString.valueOf(spanned) : null;

        this.setStyle(STYLE_NORMAL, R.style.Theme_AppCompat_Light_Dialog_Alert);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.frag_fullscreen_dialog, container);

        // Each button is shown with its label only when one was supplied; otherwise it is GONE.
        // Its click listener below is attached either way.
        if (mPositiveText != null) {
            setViewText(R.id.fullscreen_positive_btn, mPositiveText);
        } else {
            mView.findViewById(R.id.fullscreen_positive_btn).setVisibility(View.GONE);
        }

        if (mNegativeText != null) {
            setViewText(R.id.fullscreen_negative_btn, mNegativeText);
        } else {
            mView.findViewById(R.id.fullscreen_negative_btn).setVisibility(View.GONE);
        }

        // The WebView is loaded with mText every time, even when the title branch below hides it
        // and shows the TextView instead.
        setWebViewText(R.id.fullscreen_dialog_message, mText);
        WebView webView = (WebView)mView.findViewById(R.id.fullscreen_dialog_message);
        webView.canScrollVertically(+1);
        TextView tv = (TextView)mView.findViewById(R.id.fullscreen_dialog_message_textView);
        webView.setBackgroundColor(Color.TRANSPARENT);

        // Whether a title exists decides which view shows the message. With a title, the TextView
        // shows mTextSpanned if set, otherwise mText parsed as HTML. Without a title, only the
        // WebView is visible, so mTextSpanned is not shown at all.
        if (mTitleText != null) {
            setmTitleText(R.id.fullscreen_dialog_title, mTitleText);
            if (mTextSpanned != null) {
                tv.setText(mTextSpanned);
            } else if (mText != null) {
                tv.setText(Html.fromHtml(mText));
            }
            webView.setVisibility(View.GONE);
            tv.setVisibility(View.VISIBLE);
        } else {
            mView.findViewById(R.id.fullscreen_dialog_title).setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            tv.setVisibility(View.GONE);
        }
        // The positive listener runs before dismiss(), so it can still use the dialog's state.
        mView.findViewById(R.id.fullscreen_positive_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!mIsDismissed) {
                    if (mPositiveListener != null) {
                        mPositiveListener.onClick(view);
                    }
                    dismiss();
                }

                mIsDismissed = true;
            }
        });

        mView.findViewById(R.id.fullscreen_negative_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (!mIsDismissed) {
                    if (mNegativeListener != null) {
                        mNegativeListener.onClick(view);
                    }
                    dismiss();
                }
                mIsDismissed = true;
            }
        });

        // Registered here because the Dialog already exists by the time onCreateView runs. On
        // show, it sizes the window to wrap its content, dims what is behind it, and then forwards
        // the event to mOnShowListener.
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                if (getDialog() != null && getDialog().getWindow() != null) {
                    WindowManager.LayoutParams p = getDialog().getWindow().getAttributes();
                    if (p != null) {
                        p.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        // A dim amount of 0.5 is halfway between no dimming (0) and fully black
                        // (1).
                        p.dimAmount = BACKGROUND_TRANSPARENCY;
                        getDialog().getWindow().setAttributes(p);
                    }
                } else {
                    EPOCLogger.e("Couldn't get window for a dialog");
                }

                if (mOnShowListener != null) {
                    mOnShowListener.onShow(dialogInterface);
                }
            }
        });

        return mView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The transparent window background lets the layout's own background show. Touching
        // outside the dialog does not cancel it.
        if (dialog != null && dialog.getWindow() != null) {

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCanceledOnTouchOutside(false);
        }
        return dialog;
    }


    /**
     * These are plain fields rather than Bundle arguments, so they must be set on the instance
     * after create(). They are not restored if the framework recreates the fragment.
     */
    private View.OnClickListener mPositiveListener = null;
    private View.OnClickListener mNegativeListener = null;
    private DialogInterface.OnShowListener mOnShowListener = null;
    private DialogInterface.OnDismissListener mOnDismissListener = null;

    public void setPositiveButtonListener(View.OnClickListener listener) {
        mPositiveListener = listener;
    }

    public void setNegativeButtonListener(View.OnClickListener listener) {
        mNegativeListener = listener;
    }

    public void setOnShowListener(final DialogInterface.OnShowListener listener)
    {
        mOnShowListener = listener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener)
    {
        mOnDismissListener = listener;
    }


    /**
     * Runs the base fragment dismissal first, then notifies the caller's listener if one is set.
     */
    @Override public void onDismiss(final DialogInterface dialog)
    {
        super.onDismiss(dialog);
        if (mOnDismissListener != null)
        {
            mOnDismissListener.onDismiss(dialog);
        }
    }

    private void setViewText(int dialogResourceId, String text) {

        TextView tView = (TextView)mView.findViewById(dialogResourceId);

        if (text != null && tView != null) {
            tView.setVisibility(View.VISIBLE);
            tView.setText(text);
        }
    }

    /**
     * The HTML is encoded as UTF-8 bytes and then base64 before loadData, with "base64" as the
     * encoding. This stops characters such as '#' or '%' in the markup from being read as URL
     * syntax. JavaScript is enabled for the loaded page.
     */
    private void setWebViewText(int dialogResourceId, String text) {
        WebView webView = (WebView)mView.findViewById(dialogResourceId);
        webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        if (text != null && webView != null) {
            webView.setVisibility(View.VISIBLE);
            webView.loadData(Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),"text/html; charset=utf-8", "base64");
            Log.i("TAG**", "****Text Height = " + getTextHeight(text, 29));

        }
    }
    /**
     * Measures the tight bounding box of the whole text drawn on a single line in sans-serif at
     * textSize pixels, so it gives the glyph height of one line, not of wrapped text.
     */
    private int getTextHeight(String text, int textSize) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.SANS_SERIF);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);

        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        return bounds.height();

    }

    /**
     * Works the same way as setViewText, but is used for the title view.
     */
    private void setmTitleText(int dialogResourceId, String titleText) {

        TextView tView = (TextView)mView.findViewById(dialogResourceId);

        if (titleText != null && tView != null) {
            tView.setVisibility(View.VISIBLE);
            tView.setText(titleText);
        }
    }
    /**
     * On each layout pass, caps the view's layout height at the screen height minus 110 pixels
     * (maxHeight 130, minus 20). On a 1920-pixel-high screen, a 2000-pixel view is set to 1810.
     */
    private class OnViewGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private View view;
        int deviceHeight;
        private final int maxHeight = 130;
        public OnViewGlobalLayoutListener(View webView) {
            view = webView;
            final DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            deviceHeight = dm.heightPixels-maxHeight+20;
        }
        @Override
        public void onGlobalLayout() {
            Log.i("TAG**", "****View Height fff = " + view.getHeight());
            if(view.getHeight()> deviceHeight ) {
                view.getLayoutParams().height = deviceHeight;
            }
        }
    }


    private static final float BACKGROUND_TRANSPARENCY = 0.5f;

}
