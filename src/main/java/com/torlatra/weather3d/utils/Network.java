/*
 * Answers whether a connected network exists, and whether the user's stored update mode lets
 * weather downloads use it.
 */
package com.torlatra.weather3d.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torlatra.weather3d.Kernel;
import com.torlatra.weather3d.data.ConfigParams;

public final class Network {

	public static boolean isNetworkAvailable(Context context) {
		final NetworkInfo info = get_active_network(context);
		return info != null && info.isConnected();
	}

	/**
	 * By the stored update mode: 0 never, 1 on Wi-Fi only, 2 whenever a network is available.
	 */
	public static boolean isNetworkAvailableForW3DOperations(Context context) {
		// coalesce falls back to the default mode when the stored value is missing.
		final int mode = Utils.coalesce(Kernel.app(context).getSettingsManager().getValueAsInteger(
				ConfigParams.UPDATE_WEATHER_MODE, ConfigParams.DefaultValues.UpdateWeatherMode), ConfigParams.DefaultValues.UpdateWeatherMode);
		if (mode == 0) {
			return false;
		}
		final NetworkInfo info = get_active_network(context);
		if (info == null || !info.isConnected()) {
			return false;
		}
		// Mode 1 also requires Wi-Fi. Any other non-zero mode, such as 2, accepts a connected
		// network of any type.
		return mode != 1 || info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	@SuppressWarnings("deprecation")
	private static NetworkInfo get_active_network(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager counts as no network.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
