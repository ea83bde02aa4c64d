/*
 * Gives the directory module the app's countdown timer by asking STAppControl on every call, not
 * by holding its own.
 */
package com.melsanex.stm.wrappers;

import android.os.CountDownTimer;

import com.melsanex.directory.integration.PDTimer;
import com.melsanex.stm.application.STAppControl;

public class PDTimerImpl implements PDTimer{

	@Override
	public CountDownTimer getTimer() {
		return STAppControl.getInstance().getTimer();
	}

}
