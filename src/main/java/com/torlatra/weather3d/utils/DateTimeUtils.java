/*
 * Time helpers: the millisecond difference between two instants, and the default zone's standard
 * offset in hours.
 */
package com.torlatra.weather3d.utils;

import android.text.format.Time;

import java.util.Date;
import java.util.TimeZone;

public class DateTimeUtils {
	/**
	* return difference between dates in MILLISECONDS
	*/
	public static long getDifferenceInMS(Time tNow, Time tPast)
	{		
		return tNow.toMillis(false) - tPast.toMillis(false);
	}
	
	public static long getDifferenceInMS(Time tNow, Date tPast)
	{		
		return tNow.toMillis(false) - tPast.getTime();
	}
	
	public static double getCurrentUtcOffset() {
		// The raw offset leaves out daylight saving; for example, 19800000 ms divided by 3600000
		// gives 5.5 hours.
		return TimeZone.getDefault().getRawOffset() / 60f / 60f / 1000f;
	}

}
