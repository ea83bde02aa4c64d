/*
 * A variant of STToolbar that keeps the parent's title handling and ignores both setLogo calls.
 * Calls to setLogo leave the logo view untouched, but the parent's showLogo still acts on it.
 */
package com.melsanex.stm.ui.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class STToolbarForm extends STToolbar {

    public STToolbarForm(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public STToolbarForm(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Both setTitle overrides pass straight to the parent, so the title behaves exactly as in
     * STToolbar.
     */
    @Override
    public void setTitle(int resId) {
        super.setTitle(resId);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
    }

    @Override
    public void setLogo(int resId) {
        // logos are ignored on this toolbar
    }

    @Override
    public void setLogo(Drawable logo) {
        // logos are ignored on this toolbar
    }
}
