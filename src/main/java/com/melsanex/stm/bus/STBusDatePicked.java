/*
 * Bus event holding a year, month and day exactly as given, with no range checks, plus a
 * formatter.
 */
package com.melsanex.stm.bus;

import java.util.Locale;

public class STBusDatePicked {

	int mYear;
	int mMonth;
	int mDay;
	
	public int getYear() {
		
		return mYear;
		
	}

	public int getDay() {
		
		return mDay;
		
	}
	
	public int getMonth() {
		
		return mMonth;
		
	}
	
	public STBusDatePicked() {
		
	}
	
	public STBusDatePicked(int year, int month, int day) {
		
		mYear = year;
		mMonth = month;
		mDay = day;
		
	}
	
	/**
	 * Pads month and day to two digits: month 3 becomes "03" and day 12 stays "12", but the year
	 * is never padded. Values of 9 or below, including negatives, get a literal leading zero.
	 */
	public String getFormattedDate() {
		
		return String.format(Locale.US, "%d-%s-%s", mYear, (mMonth > 9? String.valueOf(mMonth): String.format(Locale.US, "0%d", mMonth)), (mDay > 9? String.valueOf(mDay): String.format(Locale.US, "0%d", mDay)));
		
	}
	
}
