/*
 * Maps a parameter name to a preference key by adding "APP_", and back by removing it; for
 * example, "units" becomes "APP_units" and then "units" again.
 */
package com.torlatra.weather3d.utils;

public class DataStorage {
	private static final String APP_PREFIX = "APP_";
	
	public static String getApplicationPrefName(String paramName)
	{
		return APP_PREFIX + paramName;
	}
	
	public static String extractParamNameFromApplicationPrefName(String applicationPrefName)
	{
		// Preconditions
		assert applicationPrefName != null;
		assert applicationPrefName.length() > APP_PREFIX.length();
		
		return applicationPrefName.substring(APP_PREFIX.length(), applicationPrefName.length());
	}
}
