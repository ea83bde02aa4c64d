package com.melsanex.epocdevice;

import android.content.Context;

/**
 * Told by the base activities each time one of them is created, resumed, paused or destroyed.
 */
public interface ActivityStateChangeMonitor {

	public enum STATE {
		CREATE, DESTROY, PAUSE, RESUME
	}

	public void stateHasChangedTo(Context context, STATE state);
}
