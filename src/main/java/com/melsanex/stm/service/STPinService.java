/*
 * Holds a PIN hash and a temporary key in memory for the life of the service, and clears the PIN
 * hash after a delay unless it has been read or cached again since the timer was set. Clients
 * reach the instance through LocalBinder. expireAfter clears mOverrideTimeout and posts
 * TimeoutCancelRunnable on a new Handler. That runnable clears the hash and marks the app as in
 * background only while the flag is still false. cachePinHash and getCachedPinHash set the flag,
 * so a timer that is already running then does nothing.
 */
package com.melsanex.stm.service;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.SafeJobIntentService;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;

public class STPinService extends SafeJobIntentService {

	static final int JOB_ID = 1000;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, STPinService.class, JOB_ID, work);
    }

	public class LocalBinder extends Binder {
		public STPinService getService() {
			return STPinService.this;
		}
	}

	IBinder mBinder = new LocalBinder();

	private String mPinHashCache = null;
	private byte[] mTmpKeyCache = null;
	/**
	 * Static, so every instance shares one handler and one pending expiry; it stays null until
	 * expireAfter first runs.
	 */
	private static Handler mTimeoutHandler;
	private boolean mOverrideTimeout = false;
	private final TimeoutCancelRunnable mCancelRunner = new TimeoutCancelRunnable();

	public STPinService() {
		mPinHashCache = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		EPOCLogger.d("crypto", "PIN service, start command");
		return 1; //START_STICKY;
	}

	@Override
	public void onDestroy() {
		EPOCLogger.d("crypto", "PIN service stopped");
	}

	public void cachePinHash(String pinHash) {
		mPinHashCache = pinHash;
		// Setting the override keeps a pending expiry from wiping the hash that was just cached.
		mOverrideTimeout = true;
	}

	public void cacheTmpKey(byte[] tmpKey) {
		mTmpKeyCache = tmpKey;
	}

	public String getCachedPinHash() {
		// Reading counts as activity: it blocks any timer already running and removes the pending
		// one.
		mOverrideTimeout= true;
		cancelExpiration();
		return mPinHashCache;
	}

	public byte[] getCachedTmpKey() {
		return mTmpKeyCache;
	}

	public void cancelExpiration() {
		EPOCLogger.d("crypto", "Cancel PIN expiration");
		if (mTimeoutHandler != null) {
			mTimeoutHandler.removeCallbacks(mCancelRunner);
		}
	}

	public void expireAfter(long timeout) {
		EPOCLogger.d("crypto", "Expire the PIN after " + timeout);
		// The flag is cleared first, so the runnable posted below does clear the hash; with a
		// timeout of 0 it runs on the next pass of the looper.
		mOverrideTimeout = false;
		if (mTimeoutHandler != null) {
			mTimeoutHandler.removeCallbacks(mCancelRunner);
		}
		// The no-argument Handler binds to the calling thread's Looper, so expireAfter must be
		// called from a thread that has one.
		mTimeoutHandler = new Handler();
		mTimeoutHandler.postDelayed(mCancelRunner, timeout);
	}

	public class TimeoutCancelRunnable implements Runnable {

		@Override
		public void run() {
			if (!mOverrideTimeout) {
				mPinHashCache = null;
				STAppControl.getInstance().setIsInBackground(true);
				EPOCLogger.d("crypto", "PIN expired");
			}
		}
	}

	@Override
	protected void onHandleWork(Intent intent) {

	}
}
