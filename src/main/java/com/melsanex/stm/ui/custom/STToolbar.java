/*
 * A toolbar that drives its own title, logo, navigation icon, badge and padding child views from
 * its layout. Each method gets its view through getView, which finds the view by id on first use
 * and caches it in a field. As an Observer of STNavigation, it sets the badge count on change
 * codes 1 and 2 and the title on code 3. The home-as-up and drawer setters switch between the
 * custom navigation icon and a padding view.
 */
package com.melsanex.stm.ui.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.melsanex.directory.view.STBadge;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.data.model.STNavigation;

import java.util.Observable;
import java.util.Observer;

public class STToolbar extends Toolbar implements Observer {

    private TextView mTitle;
    private View mNavIcon;
    private View mLogo;
    private STBadge mNavIconBadge;
    private View mPaddingView;

    public STToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public STToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    /**
     * Writes to the layout's own title TextView instead of the base toolbar's title.
     */
    @Override
    public void setTitle(int resId) {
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
        // resId 0 hides the logo, and setBackgroundResource(0) also clears its background.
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
        // A null drawable hides the logo and clears its background.
        if (logo == null) {
            mLogo.setVisibility(GONE);
        } else {
            mLogo.setVisibility(VISIBLE);
        }

        mLogo.setBackgroundDrawable(logo);
    }

    public void showLogo(boolean enable) {
        mLogo = getView(mLogo, R.id.toolbar_logo);
        if (enable) {
            mLogo.setVisibility(VISIBLE);
        } else {
            mLogo.setVisibility(GONE);
        }
    }

    public void showTitle(boolean enable) {
        mTitle = (TextView) getView(mTitle, R.id.toolbar_title);
        if (enable) {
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

    public void showBadge(boolean showIt) {
        mNavIconBadge = (STBadge) getView(mNavIconBadge, R.id.toolbar_navicon_badge);
        mNavIconBadge.setShowBadge(showIt);
    }

    // Looks the view up on first use; throws if the layout lacks it
    private View getView(View view, int id) {
        // Callers pass their cached field and must assign the result back to it. This method
        // cannot set the field itself, because Java passes the reference by value.
        if (view == null) {
            view = findViewById(id);
            EPOCLogger.d(getClass(), "Initializing Views for first time");
        }
        if (view == null) {
            throw new NullPointerException(
                    "The View is not found in STToolbar. Please stick to the naming convention of the Views");
        }
        return view;
    }

    @Override
    public void update(Observable observable, Object data) {
        // data must be a non-null Integer, or the cast and unboxing throw. Codes 1 and 2 set the
        // badge to the navigation's total count, and code 3 copies its toolbar title. Other codes,
        // and observables that are not STNavigation, change nothing.
        switch ((Integer) data) {
        case 1:
        case 2:
            if (observable instanceof STNavigation) {
                int count = ((STNavigation) observable).getTotalCount();
                setBadgeCount(count);
            }
            break;
        case 3:
            if (observable instanceof STNavigation) {
                CharSequence title = ((STNavigation) observable).getToolbarTitle();
                setTitle(title);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public Drawable getNavigationIcon() {
        // Reports no navigation icon, whatever was set on the base toolbar.
        return null;
    }

    /**
     * The custom navigation icon is hidden here in both cases. The padding view appears only when
     * the up arrow is off: showHomeAsUp false gives padding visible and the icon gone.
     */
    public void setDisplayHomeAsUpEnabled(ActionBar actionBar, boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
        mNavIcon = getView(mNavIcon, R.id.toolbar_navicon);
        mNavIcon.setVisibility(GONE);
        mPaddingView = getView(mPaddingView, R.id.padding_view);
        if (showHomeAsUp) {
            mPaddingView.setVisibility(GONE);
        } else {
            mPaddingView.setVisibility(VISIBLE);
        }
    }

    /**
     * The padding view is always hidden here, and the custom navigation icon follows the flag.
     */
    public void setDisplayHomeAsDrawerEnabled(boolean drawerIndicatorEnabled) {
        mNavIcon = getView(mNavIcon, R.id.toolbar_navicon);
        mPaddingView = getView(mPaddingView, R.id.padding_view);
        mPaddingView.setVisibility(GONE);
        if (drawerIndicatorEnabled) {
            mNavIcon.setVisibility(VISIBLE);
        } else {
            mNavIcon.setVisibility(GONE);
        }

    }
}
