/*
 * Toolbar that sends title, logo, navigation-icon and badge calls to child views found by id in
 * its own hierarchy. Each child is looked up through getView on first use and cached in a field; a
 * missing id throws. As an Observer of STNavigation, it updates the badge count or the title when
 * notified. The home-as-up and drawer modes switch between the navigation icon and a padding view.
 */
package com.melsanex.directory.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.melsanex.directory.R;
import com.melsanex.directory.data.STNavigation;
import com.melsanex.logger.EPOCLogger;

import java.util.Observable;
import java.util.Observer;

public class STToolbar extends Toolbar implements Observer {

    private TextView mTitle;
    private View mLogo;
    private View mNavIcon;
    private STBadge mNavIconBadge;
    private View mPaddingView;

    public STToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public STToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setTitle(int resId) {
        // super is not called, so the Toolbar's built-in title is never set; the text goes only to
        // the toolbar_title child.
        mTitle = (TextView) getView(mTitle, R.id.toolbar_title);
        mTitle.setText(resId);
    }

    @Override
    public void setTitle(CharSequence title) {
        mTitle = (TextView) getView(mTitle, R.id.toolbar_title);
        mTitle.setText(title);
    }

    @Override
    public void setLogo(int resId) {
        mLogo = getView(mLogo, R.id.toolbar_logo);
        // Resource id 0 hides the logo, and setBackgroundResource(0) then clears its background.
        if (resId == 0) {
            mLogo.setVisibility(GONE);
        } else {
            mLogo.setVisibility(VISIBLE);
        }
        mLogo.setBackgroundResource(resId);
    }

    @Override
    public void setLogo(Drawable logo) {
        mLogo = getView(mLogo, R.id.toolbar_logo);
        if (logo == null) {
            mLogo.setVisibility(GONE);
        } else {
            mLogo.setVisibility(VISIBLE);
        }
        // A null drawable hides the view and removes its background.
        mLogo.setBackground(logo);
    }

    public void showLogo(boolean isShow) {
        mLogo = getView(mLogo, R.id.toolbar_logo);
        if (isShow) {
            mLogo.setVisibility(VISIBLE);
        } else {
            mLogo.setVisibility(GONE);
        }
    }

    public void showTitle(boolean isShow) {
        mTitle = (TextView) getView(mTitle, R.id.toolbar_title);
        if (isShow) {
            mTitle.setVisibility(VISIBLE);
        } else {
            mTitle.setVisibility(GONE);
        }
    }

    public void setToolbarNavigationClickListener(OnClickListener listener) {
        mNavIcon = getView(mNavIcon, R.id.toolbar_navicon);
        mNavIcon.setOnClickListener(listener);
    }

    public void setBadgeCount(int count) {
        mNavIconBadge = (STBadge) getView(mNavIconBadge, R.id.toolbar_navicon_badge);
        mNavIconBadge.setBadgeCount(count);
    }

    public int getBadgeCount() {
        mNavIconBadge = (STBadge) getView(mNavIconBadge, R.id.toolbar_navicon_badge);
        return mNavIconBadge.getBadgeCount();
    }

    public void showBadge(boolean isShow) {
        mNavIconBadge = (STBadge) getView(mNavIconBadge, R.id.toolbar_navicon_badge);
        mNavIconBadge.setShowBadge(isShow);
    }

    /**
     * Returns the view passed in when non-null; otherwise it searches this toolbar by id and logs.
     * Callers store the result back into their field, which is why each search happens once. A
     * missing id throws NullPointerException.
     */
    private View getView(View progressView, int id) {
        if (progressView == null) {
            progressView = findViewById(id);
            EPOCLogger.d(getClass(), "Initializing Views for first time");
        }
        if (progressView == null) {
            throw new NullPointerException("The View is not found in STToolbar. Please stick to the naming convention of the Views");
        }
        return progressView;
    }

    @Override
    public void update(Observable observable, Object observableAction) {
        // The argument must be a non-null Integer, or unboxing throws. For the handled actions the
        // observable must be an STNavigation. Any other action value is ignored.
        int action = (Integer) observableAction;
        // 1 and 2 change the badge count, 3 changes the screen title
        switch (action) {
            case STNavigation.UPDATE_CHAT_COUNT:
            case STNavigation.UPDATE_COLLEAGUE_COUNT: {
                // Both counters feed one badge that shows STNavigation's total.
                setBadgeCount(((STNavigation) observable).getTotalCount());
                break;
            }
            case STNavigation.UPDATE_TOOLBAR_TITLE: {
                setTitle(((STNavigation) observable).getToolbarTitle());
                break;
            }
        }
    }

    /**
     * The custom navigation icon is hidden in both cases, since the action bar's own up arrow is
     * used. The padding view shows only when the arrow is off.
     */
    public void setDisplayHomeAsUpEnabled(ActionBar supportActionBar, boolean isVisible) {
        supportActionBar.setDisplayHomeAsUpEnabled(isVisible);
        mNavIcon = getView(mNavIcon, R.id.toolbar_navicon);
        mNavIcon.setVisibility(GONE);
        mPaddingView = getView(mPaddingView, R.id.padding_view);
        if (isVisible) {
            mPaddingView.setVisibility(GONE);
        } else {
            mPaddingView.setVisibility(VISIBLE);
        }
    }

    /**
     * The padding view is hidden in both cases; drawerLockMode decides only whether the custom
     * navigation icon shows.
     */
    public void setDisplayHomeAsDrawerEnabled(boolean drawerLockMode) {
        mNavIcon = getView(mNavIcon, R.id.toolbar_navicon);
        mPaddingView = getView(mPaddingView, R.id.padding_view);
        mPaddingView.setVisibility(GONE);
        if (drawerLockMode) {
            mNavIcon.setVisibility(VISIBLE);
        } else {
            mNavIcon.setVisibility(GONE);
        }
    }

    @Override
    public Drawable getNavigationIcon() {
        //DO NOT DELETE This method.
        return null;
    }
}
