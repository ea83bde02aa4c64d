/*
 * Base for screens with a left-side drawer: it installs the drawer layout, puts the drawer
 * fragment supplied by PDBridge into it and hides the toolbar until the drawer opens. An
 * ActionBarDrawerToggle listens for open and close, switching the toolbar badge, logo and title
 * and calling drawerDidToggle, which subclasses may override. Views appearing in or disappearing
 * from the container slide vertically by the toolbar height through a LayoutTransition. The
 * navigation button and the home item both call toggleDrawer, and onStop closes an open drawer
 * except under one host app.
 */
package com.melsanex.directory.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melsanex.directory.R;
import com.melsanex.directory.integration.HostApp;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.logger.EPOCLogger;

/**
 * This is a base activity that must be extended in case if one wants support
 * for Action bar with Drawer .
 */

public abstract class DrawerBaseActivity extends PDBaseActivity {

	/**
	 * Must implement DrawerLayout.DrawerListener, because onDrawerOpened casts it and would throw
	 * otherwise.
	 */
	private Fragment mDrawerFragment;


	private DrawerLayout mDrawer;

	private ActionBarDrawerToggle mDrawerToggle;


	@Override
	protected void actionBarHook() {

		setTheme(R.style.AppCompatActionBar);
    }

	/**
	 * GONE rather than INVISIBLE takes the toolbar out of layout, so surrounding views reclaim its
	 * space.
	 */
	public void showActionBar(boolean flag) {
		if (flag) {
			mToolbar.setVisibility(View.VISIBLE);
		} else {
			mToolbar.setVisibility(View.GONE);
		}
	}

	@Override
	protected void setupActionBar() {

		// Configure the toolbar for the home button and the drawer toggle
		super.setupActionBar();

		getToolbar().setDisplayHomeAsUpEnabled(getSupportActionBar(),true);
		getToolbar().setDisplayHomeAsDrawerEnabled(true);
	}

	@Override
	protected void createActivity(Bundle savedInstanceState) {

		super.createActivity(savedInstanceState);

		// The drawer layout must be in place before setupActionBar runs and before the drawer and
		// container views below are looked up.
		setContentView(R.layout.directory_drawer_layout);

		setupActionBar();

		// The toolbar starts hidden and reappears only while the drawer is open.
		showActionBar(false);

		LinearLayout drawer = (LinearLayout) findViewById(R.id.drawer);
		// Despite its name this holds the screen width; the drawer gets two thirds of it, for
		// example 720 px on a 1080 px wide screen.
		int actionBarSize = getResources().getDisplayMetrics().widthPixels;
		DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) drawer.getLayoutParams();
		lp.width = (actionBarSize * 2) / 3;

		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		mDrawerFragment = PDBridge.getInstance().getDrawerFragment();
		// replace swaps out any fragment already in the drawer container, so only one drawer
		// fragment is shown.
		ft.replace(R.id.drawer, mDrawerFragment);
		ft.commit();
		EPOCLogger.d("DEBUG", "Toolbar = " + mToolbar);
		mToolbar.setToolbarNavigationClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				toggleDrawer(null);
			}
		});

		setTransitionAnimation();

		SharedPreferences badgePrefs = getSharedPreferences("Settings", 0);
		// Badge count stored under BADGE_COUNT in the Settings preferences, 0 when absent.
		int count = badgePrefs.getInt("BADGE_COUNT", 0);
		mToolbar.setBadgeCount(count);

		int titleId = PDBridge.getInstance().getAppTitle();

		mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, mToolbar, titleId, titleId) {
			@Override
			public void onDrawerClosed(View view) {

				super.onDrawerClosed(view);

				// On close the badge returns and drawerDidToggle(false) hides the toolbar again.
				mToolbar.showBadge(true);

				drawerDidToggle(false);
			}

			@Override
			public void onDrawerOpened(View drawerView) {

				super.onDrawerOpened(drawerView);

				((DrawerLayout.DrawerListener) mDrawerFragment).onDrawerOpened(drawerView);

				// On open the title is cleared and the logo is shown in its place, with the badge
				// hidden.
				getSupportActionBar().setTitle("");

				mToolbar.showLogo(true);

				mToolbar.showBadge(false);
				drawerDidToggle(true);
			}
		};
		mDrawer.setDrawerListener(mDrawerToggle);
		// The toggle draws no indicator of its own; opening is driven by the navigation click
		// listener and the home item.
		mDrawerToggle.setDrawerIndicatorEnabled(false);
		mDrawerToggle.setHomeAsUpIndicator(null);
	}

	/**
	 * Hook called with the new drawer state; by default it shows the toolbar only while the drawer
	 * is open.
	 */
	protected void drawerDidToggle(boolean drawerOpen) {

		showActionBar(drawerOpen);
	}

	private void setTransitionAnimation() {

		LayoutTransition transition = new LayoutTransition();
		// A duration of 300 ms and zero start delays make all four change types run together over
		// the same span.
		transition.setDuration(300);
		transition.setInterpolator(LayoutTransition.APPEARING, new DecelerateInterpolator());
		transition.setInterpolator(LayoutTransition.DISAPPEARING, new AccelerateInterpolator());
		transition.setInterpolator(LayoutTransition.CHANGE_APPEARING, new DecelerateInterpolator());
		transition.setInterpolator(LayoutTransition.CHANGE_DISAPPEARING, new AccelerateInterpolator());
		transition.setStartDelay(LayoutTransition.APPEARING, 0);
		transition.setStartDelay(LayoutTransition.DISAPPEARING, 0);
		transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
		transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);

		setupAnimation(transition);

		ViewGroup container = (ViewGroup) findViewById(R.id.container);
		container.setLayoutTransition(transition);
	}

	private void setupAnimation(LayoutTransition transition) {

		float toolbarHeight = getResources().getDimension(R.dimen.toolbar_height);

		// The target is null because LayoutTransition assigns each animated child itself;
		// appearing views slide down from one toolbar height above into place.
		ObjectAnimator appearAnimator = ObjectAnimator.ofFloat(null, "translationY", -toolbarHeight, 0.0f).setDuration(
				transition.getDuration(LayoutTransition.APPEARING));
		transition.setAnimator(LayoutTransition.APPEARING, appearAnimator);
		appearAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator isappearAnimator) {

				((View) ((ObjectAnimator) isappearAnimator).getTarget()).setTranslationY(0.0f);
			}
		});

		// Disappearing views slide up by the toolbar height before being removed.
		ObjectAnimator disappearAnimator = ObjectAnimator.ofFloat(null, "translationY", 0.0f, -toolbarHeight).setDuration(
				transition.getDuration(LayoutTransition.DISAPPEARING));
		transition.setAnimator(LayoutTransition.DISAPPEARING, disappearAnimator);
		disappearAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator isdisappearAnimator) {

				((View) ((ObjectAnimator) isdisappearAnimator).getTarget()).setTranslationY(0.0f);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.search_directory_actionbar, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			toggleDrawer(null);
			// The home item toggles the drawer and is consumed here.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public ActionBarDrawerToggle getmDrawerToggle() {

		return mDrawerToggle;
	}

	public void toggleDrawer(View v) {

		if (mDrawer.isDrawerOpen(Gravity.LEFT)) {
			mDrawer.closeDrawers();
		} else {
			// The keyboard is hidden first so it does not stay over the opened drawer.
			hideSoftKeyboard();
			mDrawer.openDrawer(Gravity.LEFT);
		}
	}

	@Override
	protected void onStop() {

		// The drawer is left open when stopping under the STM host app; under other hosts it is
		// closed.
		if (mDrawer.isDrawerOpen(Gravity.LEFT) && PDBridge.getInstance().getHostApp() != HostApp.STM) {
			toggleDrawer(null);
		}
		super.onStop();
	}

}
