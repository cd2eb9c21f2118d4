package com.torlatra.weather3d.data;

import android.content.Context;

import com.torlatra.weather3d.Kernel;

public final class ServiceManagerUtils {
	private static final long DEBUG_DEFAULT_SERVICE_LAUNCH_INTERVAL_MS = 1 * 60 * 1000; // Every minute.
	private static final long DEFAULT_SERVICE_LAUNCH_INTERVAL_MS = 120 * 60 * 1000; // Every 2 hours.
	
	/************************************************************************
	 * Get time period of service updating weather.
	 */
	public static long getServiceLaunchIntervalMS(Context context) {
		// The stored interval, else the two-hour default. Errors from the settings lookup are only
		// logged.
		try {
			final String stored = Kernel.app(context).getSettingsManager().getValue(ConfigParams.SERVICE_LAUNCH_INTERVAL_MS);
			if (stored != null)
				return Long.valueOf(stored);
		} catch (Exception e) {
			Kernel.logError(e);
		}
		return DEFAULT_SERVICE_LAUNCH_INTERVAL_MS;
	}
}
