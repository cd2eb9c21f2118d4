package com.torlatra.weather3d;

import com.torlatra.weather3d.data.LocationInfo;
import com.torlatra.weather3d.data.LocationUtils;
import com.torlatra.weather3d.service.WeatherServiceUtils;

/**
 * Takes a new device fix of the location library.
 */
public final class LocationBroadcastReceiver {

	/**
	 * When the fix is significantly away from the stored current location, finds the city there
	 * and downloads its weather, which stores it as the new current location. True when new data
	 * were downloaded.
	 */
	public static boolean onUpdateCurrentLocation(Kernel kernel, com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo info) {
		try {
			LocationInfo current = kernel.getWeatherRepository().getCurrentLocation();
			if (current != null && !LocationUtils.isSignificantlyDifferent(current.Latitude, current.Longitude, info.lastLat, info.lastLong)) {
				return false;
			}
			LocationInfo location = WeatherServiceUtils.getCurrentLocation(kernel, kernel.getProvidersManager(), kernel.getDownloadManager());
			return location != null && WeatherServiceUtils.downloadWeatherForecastAnyProvider(kernel, kernel, location) != null;
		} catch (Exception ex) {
			Kernel.logError(ex);
		}
		return false;
	}
}
