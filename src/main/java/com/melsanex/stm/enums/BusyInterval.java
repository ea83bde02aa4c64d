/*
 * Sorts a busy duration into four bands and turns a band into a localized status string and icon;
 * callers classify with getBusyInterval, then ask the result for its text, passing the same
 * duration.
 */
package com.melsanex.stm.enums;

import android.content.res.Resources;

import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;

public enum BusyInterval {
	AVAILABLE, LESS_THAN_ONE_MINUTE, LESS_THAN_ONE_HOUR, MORE_THAN_ONE_HOUR;
	
	public static BusyInterval getBusyInterval(long busyMillis) {
		// Bounds are inclusive: 60000 is still under one minute, 3600000 still under one hour;
		// zero or negative means available.
		if (busyMillis <= 0) {
			return AVAILABLE;
		} else if (busyMillis <= 60000L) {
			return LESS_THAN_ONE_MINUTE;
		} else if (busyMillis <= 3600000L) {
			return LESS_THAN_ONE_HOUR;
		} else {
			return MORE_THAN_ONE_HOUR;
		}
	}
	
	public String getStatusString(long minutesBusy, boolean shortForm) {
		String statusString = "";
		// Resources come from the application singleton on every call, so its context must already
		// be set.
		Resources rsrc = STAppControl.getInstance().getContext().getResources();
		switch(this) {
			case AVAILABLE: {
				statusString = rsrc.getString(R.string.status_available);
				break;
			}
			case LESS_THAN_ONE_MINUTE: {
				statusString = rsrc.getString(shortForm
			            ? R.string.status_busy_less_than_one_minute_short
			            : R.string.status_busy_less_than_one_minute);
				break;
			}
			case LESS_THAN_ONE_HOUR: {
		        // The value is divided by 60000 and truncated to whole minutes, e.g. 150000 gives
		        // 2, which also picks the plural form.
		        int min = (int) (minutesBusy / 60000L);
		        statusString = shortForm
		            ? rsrc.getQuantityString(R.plurals.status_busy_min_short, min, min)
		            : rsrc.getQuantityString(R.plurals.status_busy_min, min, min);
		        break;

			}
			case MORE_THAN_ONE_HOUR: {
		        // Rounds to the nearest hour: 5400000 gives 90 minutes, (90 + 30) / 60 = 2;
		        // 5340000 gives 89, which rounds down to 1.
		        int hr = ((int) (minutesBusy / 60000L) + 30) / 60;
		        statusString = shortForm
		            ? rsrc.getQuantityString(R.plurals.status_busy_hour_short, hr, hr)
		            : rsrc.getQuantityString(R.plurals.status_busy_hour, hr, hr);
		        break;
			}
			default: {
				
			}
		}
		
		return statusString;
	}
	
	public int getStatusIconId() {
		return this == AVAILABLE ? R.drawable.ic_status_available : R.drawable.ic_status_busy;
	}
}
