package com.melsanex.epocdevice.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.melsanex.logger.EPOCLogger;

/**
 * Object that detects a shake gesture and alerts a listener.
 *
 */
public class ShakeDetector implements SensorEventListener {
	/** Minimum g-force for a movement to count as a shake. */
	private static final float SHAKE_THRESHOLD_GRAVITY = 2.0f;

	// Don't allow shakes to be counted twice in a row.  This isn't as simple as checking the leading edge of the shake, because it can trigger on
	// pauses in the shake if you're particularly vigorous.
	private static final int SHAKE_DEBOUNCE_TIME_MS = 500;

	// The shake count is reset when no shake was counted within this time.
	private static final int SHAKE_COUNT_RESET_TIME_MS = 3000;

	private OnShakeListener mListener;
	private long mShakeTimestamp;
	private int mShakeCount;

	public void setOnShakeListener(OnShakeListener listener) {
		this.mListener = listener;
	}

	public interface OnShakeListener {
		public void onShake(int theShakeCount);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Ignore this.
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Runs only with a listener set and at least three axis values.
		if (mListener != null & event.values != null & event.values.length >= 3) {
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];

			// Android gives values in m/s^2; convert them to g.
			x /= SensorManager.GRAVITY_EARTH;
			y /= SensorManager.GRAVITY_EARTH;
			z /= SensorManager.GRAVITY_EARTH;
			// At rest this is about 1 g from gravity alone. Example: (20, 10, 0) m/s² gives about
			// 22.4 / 9.81, roughly 2.28 g, which counts. Exactly 2.0 g does not.
			float gForce = (float) Math.sqrt(x * x + y * y + z * z);

			if (gForce > SHAKE_THRESHOLD_GRAVITY) {
				final long now = System.currentTimeMillis();

				// ignore shake events too close to each other (500ms)
				if (mShakeTimestamp + SHAKE_DEBOUNCE_TIME_MS > now) {
					// Dropped events do not move the timestamp, so the 500 ms window runs from the
					// last counted shake.
					return;
				} else if (mShakeTimestamp + SHAKE_COUNT_RESET_TIME_MS < now) {
					// Reset shake count if the last one happened far enough in the past.
					mShakeCount = 0;
				}

				// mShakeTimestamp starts at 0, so the first shake resets the count and reports 1.
				// Shakes 1 s apart report 1, 2, 3, and a gap over 3 s starts again at 1.
				mShakeTimestamp = now;
				++mShakeCount;
				EPOCLogger.d("Shake is strong enough to count!  Shake number " + mShakeCount);

				mListener.onShake(mShakeCount);
			}
		}
	}

	/**
	 * Returns true if the device has a shake sensor.
	 */
	public static boolean hasShakeSensor(Context theCtx) {
		// Checks only for an accelerometer. A null context or a missing sensor service gives
		// false.
		boolean result = false;

		if (theCtx != null) {
			SensorManager sman = (SensorManager) theCtx.getSystemService(Context.SENSOR_SERVICE);
			if (sman != null) {
				Sensor s = sman.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

				if (s != null) {
					result = true;
				}
			}
		}

		return result;
	}

}
