/*
 * Computes refresh periods: the stored service interval parsed as a long, with ConfigParams'
 * default when it is absent or unreadable, and fixed periods for inactive locations.
 */
package com.torlatra.weather3d.data;

import android.content.Context;

import com.torlatra.weather3d.Kernel;

public final class SettingsManagerUtils {
	/************************************************************************
	 * Get service launch interval in MS.
	 */
	public static long getServiceLaunchIntervalMS(Context context) {
		long result = ConfigParams.DefaultValues.ServiceLaunchIntervalMS;
		try {
			SettingsManager sm = Kernel.app(context).getSettingsManager();
			String LaunchIntervalMs = sm.getValue(ConfigParams.SERVICE_LAUNCH_INTERVAL_MS);
			if (LaunchIntervalMs != null)
				result = Long.valueOf(LaunchIntervalMs);
		} catch (Exception e) {
			Kernel.logError(e);
		}
		return result;
	}
	
	public static long getCheckWeatherPeriodMS(Context context) {
		return getServiceLaunchIntervalMS(context);
	}
	
	public static long getCheckWeatherPeriodMS_ForInactiveLocations(boolean isCurrent) {
		// Twelve hours (43,200,000 ms) for the current location, doubled to 24 hours (86,400,000
		// ms) for any other location.
		long result = 12 * 60 * 60 * 1000;
		if (!isCurrent)
			result *= 2;
		return result;
	}
}
