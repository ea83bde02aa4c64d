/*
 * Manages the PIN and encryption state for the app. It starts and binds STPinService, forwards
 * PIN-hash and temporary-key caching to it, and hands hashing, key setup, database-key decryption
 * and cipher streams to a Crypto object. Until onServiceConnected sets mPinTimeoutService, most
 * calls do nothing or return null or false, and isReady reports that state. The temporary key is
 * also kept in keyFromInstance, so it can be pushed back into the service and saved to a Bundle
 * when an activity is recreated. unlock checks a PIN against the stored hash and keeps the failure
 * count in preferences.
 */
package com.melsanex.stm.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.user.STUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.codec.binary.Hex;

public class STSecurityManager {
	public static final boolean LOG_CRYPTO = false;

	private final PinServiceConnection mPinServiceConnection = new PinServiceConnection();
	private volatile STPinService mPinTimeoutService = null;

	/**
	 * With 4, unlock returns PIN_STATE_WRONG after the 1st and 2nd failure, PIN_STATE_LAST_TRY
	 * after the 3rd and PIN_STATE_MAX_REACHED after the 4th.
	 */
	public static final int MAX_PIN_TRIES = 4;
	public static final int PIN_STATE_OK = 0;
	public static final int PIN_STATE_WRONG = 1;
	public static final int PIN_STATE_MAX_REACHED = 4;
	public static final int PIN_STATE_LAST_TRY = 3;

	/**
	 * unlock reloads this from preferences on every call, so the persisted count is the real one.
	 */
	private int mInvalidTries = 0;

	private Crypto mCrypto;
	private Context context;

	public boolean isReady() {
		return mPinTimeoutService != null;
	}

	public static void Log(String message) {
		if (LOG_CRYPTO) {
			EPOCLogger.v("crypto", message);
		}
	}

	public STSecurityManager(Context context) {
		this.context = context;
		// SQLCipher's native libraries must be loaded before any encrypted database is opened.
		SQLiteDatabase.loadLibs(context);
		Intent bindingIntent = new Intent(this.context, STPinService.class);
		Log("STPinTimeoutManager() starting the PIN service");
		STPinService.enqueueWork(this.context, bindingIntent);
		Log("STPinTimeoutManager() binding to PIN service");
		// Binding is asynchronous, so mPinTimeoutService is still null when the constructor
		// returns.
		this.context.bindService(bindingIntent, mPinServiceConnection, Context.BIND_ABOVE_CLIENT | Context.BIND_AUTO_CREATE);
		mCrypto = new Crypto(this);
	}

	public void startTimeout() {
		Log("startTimeout, mPinTimeoutService is" + (mPinTimeoutService == null ? " null" : " not null"));
		if (mPinTimeoutService != null) {
			// The timeout from preferences goes straight to Handler.postDelayed, so it is in
			// milliseconds.
			mPinTimeoutService.expireAfter(STAppControl.getInstance().getPreferenceManager().getPinExpiredTime());
		}
	}

	public void expirePin() {
		if (mPinTimeoutService != null) {
			// a zero delay expires the PIN right away
			mPinTimeoutService.expireAfter(0L);
		}
	}

	public void cancelTimeout() {
		Log("cancelTimeout, mPinTimeoutService is" + (mPinTimeoutService == null ? " null" : " not null"));
		if (mPinTimeoutService != null) {
			mPinTimeoutService.cancelExpiration();
		}
	}

	public String getCachedPinHash() {
		if (mPinTimeoutService != null) {
			// Through the service getter this also cancels the pending expiry and stops a running
			// one from clearing the hash.
			return mPinTimeoutService.getCachedPinHash();
		}
		return null;
	}

	public void cachePinHash(String hash) {
		if (mPinTimeoutService != null) {
			mPinTimeoutService.cachePinHash(hash);
		} else {
			if (hash != null) {
				Log("Trying to store a hash while service is not started");
			}
		}
	}

	/**
	 * Local copy of the temporary key. It is kept even when no service is bound and can be backed
	 * up to, or restored from, a Bundle.
	 */
	private byte[] keyFromInstance = null;

	protected void cacheTmpKey(byte[] key) {
		if (key != null) {
			Log("Mgr.cacheTmpKey: " + new String(Hex.encodeHex(key)));
		} else {
			Log("Mgr.cacheTmpKey: null");
		}
		keyFromInstance = key;
		if (mPinTimeoutService != null) {
			mPinTimeoutService.cacheTmpKey(key);
		} else {
			if (key != null) {
				Log("Trying to store a hash while service is not started");
			}
		}
	}

	/**
	 * Prefers the service's key and refreshes the local copy from it. If the service has none, for
	 * example after it was recreated, the local copy is used and pushed back into the service. The
	 * result is null only when both are null.
	 */
	protected byte[] getCachedTmpKey() {
		byte[] key = null;
		if (mPinTimeoutService != null) {
			key = mPinTimeoutService.getCachedTmpKey();
			if (key != null) {
				keyFromInstance = key;
			}
		} else {
			Log("Get cached tmp. Service is not running.");
		}

		if (key == null && keyFromInstance != null) {
			Log("Tmp is set from instance.");
			key = keyFromInstance;
			if (mPinTimeoutService != null) {
				mPinTimeoutService.cacheTmpKey(key);
			}
		}
		if (key != null) {
			Log("Mgr.getCachedTmpKey: " + new String(Hex.encodeHex(key)));
		} else {
			Log("Mgr.getCachedTmpKey: null");
		}
		return key;
	}

	public boolean isEncryptionReady() {
		// Checks only the service's copy, so a key held only in keyFromInstance does not count
		// until getCachedTmpKey pushes it in.
		return mPinTimeoutService != null && mPinTimeoutService.getCachedTmpKey() != null;
	}

	public boolean isExpired() {
		// Because it goes through the service getter, checking for expiry also cancels a pending
		// expiry.
		return mPinTimeoutService == null || mPinTimeoutService.getCachedPinHash() == null;
	}

	public class PinServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (service instanceof STPinService.LocalBinder) {
				mPinTimeoutService = ((STPinService.LocalBinder) service).getService();
			}
			// Called right after binding so that a key restored into keyFromInstance reaches the
			// new service before crypto is initialized.
			byte[] cacheKey = getCachedTmpKey();
			Log("PIN service connected, cached " + (cacheKey == null ? " null" : new String(cacheKey)));
			if (cacheKey != null && mCrypto.init()) {
				STAppControl.getInstance().onSecurityInitialized();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log("PIN service disconnected");
			mPinTimeoutService = null;
		}

	}

	public boolean initDb(STDataManager dataManager) {

		STUser user = STUser.getCurrentUser();
		// A null current user makes this throw. The stored user key is decrypted into the database
		// master key.
		byte[] salt = user.getKey();

		if (mCrypto.isReady()) {
			byte[] master = mCrypto.decrypt(salt);
			if (master != null) {
				Log("Mgr.initDb: " + new String(Hex.encodeHex(master)));
			} else {
				Log("Mgr.initDb: master is null ");
			}
			// The master key is zeroed right after the database is opened. The method returns
			// false only when crypto is not ready.
			dataManager.openDatabase(master);
			mCrypto.zeroize(master);
			return true;
		} else {
			Log("Crypto is not initialized");
			return false;
		}
	}

	public boolean changePin(String oldPin, String newPin) {

		if (mCrypto.changePin(oldPin, newPin)) {
			STAppControl.getInstance().getPreferenceManager().setLastPinChangedTime(new Date().getTime());
			// After a successful change, the expiry is always set to 365 days, whatever the
			// earlier setting was.
			STAppControl.getInstance().getPreferenceManager().setPasscodeExpireAfterDay(365);
			return true;
		} else
			return false;
	}

	public void setNewPin(String pin, int expiryDays) {
		mCrypto.initialize(pin);
		STUser currentUser = STUser.getCurrentUser();
		// The value is stored and cached as the PIN hash as given, without calculateHash.
		// validatePin later matches only if it equals calculateHash of the PIN the user types.
		currentUser.setPinhash(pin);
		cachePinHash(pin);
		STAppControl.getInstance().getPreferenceManager().setLastPinChangedTime(new Date().getTime());
		STAppControl.getInstance().getPreferenceManager().setPasscodeExpireAfterDay(expiryDays);

		STAppControl.getInstance().initSecureDatabase();
	}

	public String getHashedPin(String pin) {
		return mCrypto.calculateHash(pin);
	}

	public void initialize(String pinhash) {

		mCrypto.initialize(pinhash);
	}

	/**
	 * Returns false when there is no current user or no stored hash; otherwise it compares the
	 * stored hash with calculateHash of the PIN.
	 */
	public boolean validatePin(String pin) {
		boolean pinIsValid = false;

		STUser user = STUser.getCurrentUser();
		if (user != null) {
			String hash = user.getPinhash();
			String testHash = mCrypto.calculateHash(pin);
			if ((hash != null) && hash.equals(testHash)) {
				pinIsValid = true;
			}
		}
		return pinIsValid;
	}

	//TODO... fix this to be more readable
	public int unlock(String pin) {

		int state = PIN_STATE_OK;
		// Example: prefs hold 2 and the PIN is wrong, so the count becomes 3, LAST_TRY is returned
		// and 3 is persisted. The next wrong PIN gives 4, so MAX_REACHED is returned and 0 is
		// persisted. A correct PIN persists 0.
		int pinAttempts = STAppControl.getInstance().getPreferenceManager().getPinAttempts();
		mInvalidTries = pinAttempts;

		if (validatePin(pin)) {

			// In upgrade mode, crypto is set up again from the hash and the flag is cleared;
			// otherwise the hash characters are passed to init.
			if (STAppControl.getInstance().isAppInUpgradeMode()) {
				mCrypto.initialize(mCrypto.calculateHash(pin));
				STAppControl.getInstance().setUpgradeMode(false);
			} else { // why have two forks doing almost the same thing though?
				mCrypto.init(mCrypto.calculateHash(pin).toCharArray());
			}

			STAppControl.getInstance().onSecurityInitialized();
			mInvalidTries = 0;
			state = PIN_STATE_OK;
		} else {
			mInvalidTries++;
			if (mInvalidTries >= MAX_PIN_TRIES) {
				state = PIN_STATE_MAX_REACHED;
				mInvalidTries = 0;
			} else if (mInvalidTries == (MAX_PIN_TRIES - 1)) {
				state = PIN_STATE_LAST_TRY;
			} else {
				state = PIN_STATE_WRONG;
			}
		}

		Log("Num of attempts being persisted to Prefs: " + mInvalidTries);
		STAppControl.getInstance().getPreferenceManager().setPinAttempts(mInvalidTries);

		return state;
	}

	public boolean isPinSet() {
		STUser user = STUser.getCurrentUser();

		boolean rval = false;

		if (user != null) {
			String tmp_pinhash = "";
			try {

				tmp_pinhash = user.getPinhash();
				// Only a non-null, non-empty hash counts as set; an exception while reading it is
				// logged and treated as not set.
				if (tmp_pinhash != null && !tmp_pinhash.equals("")) {
					rval = true;
				}
			} catch (Exception e) {
				EPOCLogger.e("Exception retreiving user pin hash", e);
				rval = false;
			}
		}
		return rval;
	}

	public void restoreKeyFromInstanceState(Bundle savedInstanceState) {
		if (keyFromInstance == null) {
			// If the Bundle has no entry, keyString is null and the NullPointerException is
			// caught, leaving keyFromInstance null. A null Bundle is not handled.
			String keyString = savedInstanceState.getString("keyFromInstance");
			try {
				keyFromInstance = Hex.decodeHex(keyString.toCharArray());
			} catch (Exception e) {
				EPOCLogger.e("STSecurityManager", "Couldn't decode from instance", e);
				keyFromInstance = null;
			}
			if (keyFromInstance != null) {
				Log("Initialized tmp based on instance state");
				mCrypto.init();
			}
		}
	}

	public void backupKeyToInstanceState(Bundle instanceBundle) {
		if (keyFromInstance != null) {
			// Stored as hex only when a key exists; otherwise restore finds no entry and leaves
			// the key null.
			instanceBundle.putString("keyFromInstance", new String(Hex.encodeHex(keyFromInstance)));
		}
	}

	public void destroy() {
		if (mPinTimeoutService != null) {
			// clear the key and stop the service ( we don't need it anymore )
			mPinTimeoutService.cacheTmpKey(null);
			mPinTimeoutService.stopSelf();
			// After this, mCrypto is null, so methods that delegate to it cannot be used.
			// Unbinding below runs whether or not the service was connected.
			mCrypto = null;
		}
		this.context.unbindService(mPinServiceConnection);
	}

	public OutputStream startCipherOutputStream(FileOutputStream tmpOut) {
		OutputStream outStream = null;

		try {
			// Returns null if Crypto throws; tmpOut is not closed here.
			outStream = mCrypto.getCipherOutputStream(tmpOut);
		} catch (Exception e) {
			EPOCLogger.e("STSecurityManager", "Failed to getCipherOutputStream", e);
		}

		return outStream;
	}

	public void stopCipherStream(OutputStream stream) {
	}

	/**
	 * Returns null when the file does not exist or Crypto fails. On failure, the file stream
	 * opened here is closed.
	 */
	public InputStream startCipherInputStream(String filePath) {
		InputStream inStream = null;
		File dbFile  = new File(filePath);
		if (dbFile.exists()) {
			FileInputStream tmpIn = null;
			try {
				tmpIn = new FileInputStream(dbFile);

				inStream = mCrypto.startCipherInputStream(tmpIn);
			} catch (Exception e) {
				EPOCLogger.e("STSecurityManager", "Failed to getCipherInputStream", e);
				if (tmpIn != null) {
					try {
						tmpIn.close();
					} catch (IOException ignored) {
					}
				}
			}
		}

		return inStream;
	}

	public void stopCipherStream(InputStream stream) {
	}
}
