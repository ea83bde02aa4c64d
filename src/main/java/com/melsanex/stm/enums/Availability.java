/*
 * Holds each availability choice's display string and busy minutes, loaded once from app resources
 * when the enum class loads; both getters just look up those maps.
 */
package com.melsanex.stm.enums;

import android.content.res.Resources;

import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;

import java.util.EnumMap;

public enum Availability {

	AVAILABLE, HR_1, HR_2, HR_4, HR_8, HR_24;
	private static EnumMap<Availability, String> STRING_MAP = new EnumMap<Availability, String>(Availability.class);
	private static EnumMap<Availability, Integer> MINUTE_MAP = new EnumMap<Availability, Integer>(Availability.class);
	
	static {
		Resources rsrc = STAppControl.getInstance().getContext().getResources();
		String [] choices = rsrc.getStringArray(R.array.status_choices);
		int[] minute = rsrc.getIntArray(R.array.status_choices_minutes_busy);
		// Resource arrays are read by declaration order, so each needs at least six entries in
		// enum order or class loading fails.
		int i = 0;
		for (Availability busyInt : values()) {
			STRING_MAP.put(busyInt, choices[i]);
			MINUTE_MAP.put(busyInt, minute[i]);
			i++;
		}
	}
	
	public String getDisplayString() {
		return STRING_MAP.get(this);
	}
	
	public int getMinutesBusy() {
		return MINUTE_MAP.get(this);
	}

}
