package com.melsanex.directory.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.melsanex.directory.data.BusinessRule;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.logger.EPOCLogger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Centralize the logic for tracking elapsed idle seconds.
 */
public abstract class IdleTimeoutActivity extends PDBaseActivity {

	private boolean mInitialized = false;
    private int mMaxIdleSeconds;
	private Timer mTimer;
	private volatile int mElapsedSeconds;
	private boolean mDisabled = false;

	public IdleTimeoutActivity() {
		super();

		// Read once, when the activity is constructed; PDBridge must already hold a context by
		// then. Defaults to 5 seconds.
		SharedPreferences sp = PDBridge.getInstance().getContext().getSharedPreferences("directory_preferences", Context.MODE_PRIVATE);
		mMaxIdleSeconds = sp.getInt(BusinessRule.ProfileModalDelayTime.toString(), 5);
    }

	//region Activity lifecycle events
	@Override
	protected void onDestroy() {
		pauseIdleTimer();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		pauseIdleTimer();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Nothing in this class clears mDisabled, so once disabled the timer never restarts on
		// resume.
		if (mDisabled) {
			return;
		}

		startIdleTimer();
	}

	/**
	 * Any time the user touches the screen, or presses a key on the keyboard call this method to reset
	 * our idle timer.
	 */
	@SuppressWarnings("WeakerAccess")
	public void idleReset() {
		synchronized (this) {
			mElapsedSeconds = 0;
		}
	}

	@SuppressWarnings("WeakerAccess")
    public int getMaxIdleSeconds() {
        return mMaxIdleSeconds;
    }

	public void disableIdleTimeout() {
		mDisabled = true;
		pauseIdleTimer();
	}

	@SuppressWarnings("WeakerAccess")
	public boolean isIdleTimeoutDisabled() {
		return mDisabled;
	}

	/**
	 * Starts the timer; this is called automatically when the Activity is resumed.
	 */
	@SuppressWarnings("WeakerAccess")
	public void startIdleTimer() {
		if (mDisabled) {
			return;
		}

		// The flag stops a second Timer from being scheduled. A cancelled Timer cannot be reused,
		// so each start creates a new one.
		if (!mInitialized) {
			mInitialized = true;
			mElapsedSeconds = 0;
			mTimer = new Timer();
			// No initial delay and a one-second period, so the first tick counts 1 at once. With
			// the default of 5, idleTrigger fires on the fifth tick, about 4 s after the start or
			// last reset.
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					timerSecondsCounter();
				}
			}, 0, 1000);
		}
	}

	/**
	 * Stop the idle timer; this can be called to temporarily suspend the timer; it is
	 * automatically called when the Activity is destroyed, or paused.
	 */
	@SuppressWarnings("WeakerAccess")
	public void pauseIdleTimer() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		// Clearing the flag lets the next startIdleTimer create a fresh Timer.
		mInitialized = false;
	}
	//endregion

	//region Timer / timeout related internal methods
	/**
	 * When our timer callback is fired this method is invoked once per second.
	 * If no touch or key events have been triggered within the configurable
	 * max idle seconds this activity will simply timeout.
	 */
	private void timerSecondsCounter() {
		// This runs on the Timer thread, not the UI thread. Once the count reaches the limit,
		// idleTrigger is called on every tick until the timer is paused.
		final int elapsed;
		synchronized (this) {
			mElapsedSeconds += 1;
			elapsed = mElapsedSeconds;
		}

		EPOCLogger.d("TIMER: " + elapsed);

		if (elapsed >= mMaxIdleSeconds) {
			idleTrigger();
		}
	}

	/**
	 * This method is executed when the maximum idle timeout is reached.
	 *
	 * Methods overriding this should be sure to call {@link #pauseIdleTimer()} to avoid
	 * triggering idle timeout again.
	 */
	@SuppressWarnings("WeakerAccess")
	protected abstract void idleTrigger();
	//endregion

	//region Activity overrides for detecting user touches and keyboard input
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Events are always passed on; only the idle count reset depends on the timeout being
		// enabled.
		if (mDisabled) {
			return super.dispatchTouchEvent(ev);
		} else {
			// Every time the user touches the screen, reset our timeout / counter
			idleReset();
			return super.dispatchTouchEvent(ev);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (mDisabled) {
			return super.dispatchKeyEvent(event);
		} else {
			// Every time the user focuses a text box and types, reset our timeout / counter
			idleReset();
			return super.dispatchKeyEvent(event);
		}
	}
	//endregion
}
