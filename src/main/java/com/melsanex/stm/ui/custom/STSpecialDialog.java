/*
 * A dialog fragment that shows an optional icon, title, text, up to two buttons and a close
 * control. The newInstance factories store only resource ids above zero in the arguments.
 * onCreateView resolves those ids into a drawable and strings, wires the clicks, then shows each
 * part only when its value is non-null. The setters only store values in fields, so they must run
 * before the view is created to have any effect. A resource id in the arguments overrides the
 * value a setter stored. Each button calls its listener, if one is set, and then dismisses the
 * dialog.
 */
package com.melsanex.stm.ui.custom;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.melsanex.stm.R;

public class STSpecialDialog extends DialogFragment {

    /**
     * A null value here makes setupContent hide the matching view with GONE.
     */
    private Drawable mIcon = null;
    private CharSequence mTitle = null;
    private CharSequence mText = null;
    private CharSequence mButton1Text = null;
    private CharSequence mButton2Text = null;

    /**
     * A key is present only when its id was positive, and readArguments tests for it with
     * containsKey.
     */
    private static final String PARAM_ICON_RES = "iconResId";
    private static final String PARAM_TITLE_RES = "titleResId";
    private static final String PARAM_TEXT_RES = "textResId";
    private static final String PARAM_BUTTON1_RES = "button1ResId";
    private static final String PARAM_BUTTON2_RES = "button2ResId";

    private View.OnClickListener mListener1;
    private View.OnClickListener mListener2;

    private View mView;

    /**
     * Passes -1 for the second button, which fails the >0 test, so the dialog has only one button.
     */
    public static STSpecialDialog newInstance(final int iconResId, final int titleResId, final int textResId, final int button1ResId) {
        return newInstance(iconResId, titleResId, textResId, button1ResId, -1);
    }

    public static STSpecialDialog newInstance(final int iconResId,
                                              final int titleResId,
                                              final int textResId,
                                              final int button1ResId,
                                              final int button2ResId) {
        final STSpecialDialog retVal = new STSpecialDialog();
        final Bundle args = new Bundle();
        // An id of zero or below is left out, so that part stays hidden unless a setter supplies a
        // value.
        if (iconResId > 0) {
            args.putInt(PARAM_ICON_RES, iconResId);
        }
        if (titleResId > 0) {
            args.putInt(PARAM_TITLE_RES, titleResId);
        }
        if (textResId > 0) {
            args.putInt(PARAM_TEXT_RES, textResId);
        }
        if (button1ResId > 0) {
            args.putInt(PARAM_BUTTON1_RES, button1ResId);
        }
        if (button2ResId > 0) {
            args.putInt(PARAM_BUTTON2_RES, button2ResId);
        }
        retVal.setArguments(args);
        return retVal;
    }

    public void setButton1ClickListener(View.OnClickListener listener) {
        mListener1 = listener;
    }

    public void setButton2ClickListener(View.OnClickListener listener) {
        mListener2 = listener;
    }

    /**
     * Only keys that are present overwrite fields. For example, newInstance(0, t, x, b) keeps an
     * icon set through setIcon but replaces the title, text and first button text. It relies on
     * arguments set by newInstance and on an attached activity.
     */
    private void readArguments() {
        if (getArguments().containsKey(PARAM_ICON_RES)) {
            mIcon = getActivity().getResources().getDrawable(
                    getArguments().getInt(PARAM_ICON_RES));
        }
        if (getArguments().containsKey(PARAM_TITLE_RES)) {
            mTitle = getActivity().getResources().getString(
                            getArguments().getInt(PARAM_TITLE_RES));
        }
        if (getArguments().containsKey(PARAM_TEXT_RES)) {
            mText = getActivity().getResources().getString(
                    getArguments().getInt(PARAM_TEXT_RES));
        }
        if (getArguments().containsKey(PARAM_BUTTON1_RES)) {
            mButton1Text = getActivity().getResources().getString(
                    getArguments().getInt(PARAM_BUTTON1_RES));
        }
        if (getArguments().containsKey(PARAM_BUTTON2_RES)) {
            mButton2Text = getActivity().getResources().getString(
                    getArguments().getInt(PARAM_BUTTON2_RES));
        }
    }

    /**
     * requestFeature must come before the window gets its content, which happens after this method
     * returns. The transparent background lets the layout draw its own frame. readArguments must
     * run before setupContent so the resolved strings are what appear.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.dlg_special_dialog, container, false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        readArguments();
        setupButtons();
        setupContent();
        return mView;
    }

    /**
     * Each part is filled and made VISIBLE when its value is non-null, and set to GONE otherwise.
     * For example, when mButton2Text is null, button2 takes no space at all.
     */
    private void setupContent() {
        final View view;
        view = mView.findViewById(R.id.button1);
        view.setVisibility(mButton1Text != null ? View.VISIBLE : View.GONE);
        if (mButton1Text != null) {
            TextView textView = (TextView)mView.findViewById(R.id.button1);
            textView.setText(mButton1Text);
        }
        mView.findViewById(R.id.button2).setVisibility(mButton2Text != null ? View.VISIBLE : View.GONE);
        if (mButton2Text != null) {
            TextView textView = (TextView)mView.findViewById(R.id.button2);
            textView.setText(mButton2Text);
        }
        mView.findViewById(R.id.icon).setVisibility(mIcon != null ? View.VISIBLE : View.GONE);
        if (mIcon != null) {
            ImageView imageView = (ImageView)mView.findViewById(R.id.icon);
            imageView.setImageDrawable(mIcon);
        }
        mView.findViewById(R.id.title).setVisibility(mTitle != null ? View.VISIBLE : View.GONE);
        if (mTitle != null) {
            TextView textView = (TextView)mView.findViewById(R.id.title);
            textView.setText(mTitle);
        }
        mView.findViewById(R.id.text).setVisibility(mText != null ? View.VISIBLE : View.GONE);
        if (mText != null) {
            TextView textView = (TextView)mView.findViewById(R.id.text);
            textView.setText(mText);
        }
    }

    /**
     * These are read only in setupContent, so a value set after the view exists is not shown.
     */
    public void setTitle(final CharSequence title) {
        mTitle = title;
    }

    public void setText(final CharSequence text) {
        mText = text;
    }

    public void setButton1Text(final CharSequence button1Text) {
        mButton1Text = button1Text;
    }

    public void setButton2Text(final CharSequence button2Text) {
        mButton2Text = button2Text;
    }

    public void setIcon(final Drawable icon) {
        mIcon = icon;
    }

    /**
     * The listener fields are read at click time, so listeners can be set at any point before the
     * click. The dialog is dismissed after the listener runs, or directly when no listener is set.
     * The close view only dismisses.
     */
    private void setupButtons() {
        mView.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener1 != null) {
                    mListener1.onClick(mView.findViewById(R.id.button1));
                }
                STSpecialDialog.this.dismiss();
            }
        });
        mView.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener2 != null) {
                    mListener2.onClick(mView.findViewById(R.id.button2));
                }
                STSpecialDialog.this.dismiss();
            }
        });
        mView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                STSpecialDialog.this.dismiss();
            }
        });

    }
}
