/*
 * Sends broadcasts with action INTENT_TO_LWP that carry either weather data or an install notice.
 * The weather path resolves a location, fetches its weather from the repository, and packs
 * weather, location and settings as JSON strings into intent extras. The install path compares
 * against a stored build number so each newer build is announced once. A package lookup reports
 * whether com.torlatra.lwp is installed.
 */
package com.torlatra.weather3d.wp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.torlatra.weather3d.Kernel;
import com.torlatra.weather3d.LocationsManager;
import com.torlatra.weather3d.data.ConfigParams;
import com.torlatra.weather3d.data.LocationInfo;
import com.torlatra.weather3d.data.ProvidersManager;
import com.torlatra.weather3d.data.WeatherData;
import com.torlatra.weather3d.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DataExchange {

	public static final String INTENT_FROM_LWP = "com.torlatra.lwp.intent2w3d";
	private static final String INTENT_TO_LWP   = "com.torlatra.weather3d.intent2lwp";
	
	/**
	 * Always sends the "weather" broadcast when conversion succeeds: a null data or location
	 * becomes a null extra rather than skipping the send. A JSONException from the weather or
	 * location conversion is logged and nothing is sent.
	 */
	public static void updateWeatherData(Context context, LocationInfo location, WeatherData data){
		try {
			Kernel.logInfo("DataExchange.updateWeatherData.1");
			String json_weather =  data == null ? null : WeatherData.toJsonRW(data);
			Kernel.logInfo("DataExchange.updateWeatherData.2:" + json_weather);
			String location_json = location != null ? LocationInfo.getSingleJsonLL(location) : null;
			Kernel.logInfo("DataExchange.updateWeatherData.3:" + location_json);
			// Settings errors are handled inside the helper, so the "settings" extra can be null
			// while the other extras are filled.
			String json_settings = generate_json_settings_for_wallpaper(context, location);
			Kernel.logInfo("DataExchange.updateWeatherData.4: " + json_settings);
			
			Intent dest = new Intent();
	        dest.setAction(INTENT_TO_LWP);
	        dest.putExtra("message", "weather");
	        dest.putExtra("weather", json_weather);
	        dest.putExtra("location", location_json);
	        dest.putExtra("settings", json_settings);
	        context.sendBroadcast(dest);
	        Kernel.logInfo("DataExchange.updateWeatherData.5");
		} catch (JSONException e) {
	        Kernel.logError(e, 20);
		}
	}
	
	/**
	 * The last announced build lives in settings; a send happens only when none is stored or the
	 * stored one is lower. For example, stored 41 and current 42 sends and stores 42, and a second
	 * call at 42 sends nothing.
	 */
	public static void notifyLWPThatApplicationIsInstalled(Context context){
		Kernel.logInfo("notifyLWPThatApplicationIsInstalled.1");
		Kernel kernel = Kernel.app(context);
		int current_build = Utils.getAppBuild(context);
		Integer last_notified_build = kernel.getSettingsManager().getValueAsInteger(ConfigParams.NOTIFICATION_TO_LWP_ABOUT_APP_BUILD);
		Kernel.logInfo("notifyLWPThatApplicationIsInstalled.2:" + last_notified_build);
		if((last_notified_build == null) || (last_notified_build < current_build)){
			Kernel.logInfo("notifyLWPThatApplicationIsInstalled.3");
			Intent dest = new Intent();
	        dest.setAction(INTENT_TO_LWP);
	        dest.putExtra("message", "install");
	        dest.putExtra("build", current_build);
	        context.sendBroadcast(dest);
	        
	        // Stored as a string after the broadcast, and read back as an integer on the next
	        // call.
	        kernel.getSettingsManager().setValue(ConfigParams.NOTIFICATION_TO_LWP_ABOUT_APP_BUILD, String.valueOf(current_build));
		}
	}

	/**
	 * Nothing is broadcast when neither a selected nor a current location exists, or when no
	 * provider has data for the location found.
	 */
	public static void updateWeatherData(Context context){
		Kernel kernel = Kernel.app(context);
		LocationInfo location = LocationsManager.getSelectedLocationAsLocation(kernel);
		// Without a selected location the current location's weather is broadcast.
		if(location == null){
			location = Kernel.app(context).getWeatherRepository().getCurrentLocation();
			Kernel.logInfo("updateWeatherData.1, location is: " + (location == null ? "NULL" : location.LocationId));
		}
		if(location != null){
			Kernel.logInfo("updateWeatherData.2: " + location.LocationId);
			WeatherData data = Kernel.app(context).getWeatherRepository().getWeatherData(ProvidersManager.PROVIDER_ANY, location);
			if(data != null)
				DataExchange.updateWeatherData(context, location, data);
			else
				Kernel.logInfo("updateWeatherData.3, data is null");	
		}
	}	
	
	public static boolean checkIfWallpaperInstalled(Context context) {
		return isPackageExisted(context, "com.torlatra.lwp");
	}
	
	/**
	 * Only whether getPackageInfo throws matters: NameNotFoundException means false, any
	 * successful lookup means true.
	 */
	public static boolean isPackageExisted(Context context, String targetPackage){
		PackageManager pm = context.getPackageManager();
		boolean res = false;
		try {
			pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
			res = true;
		} catch (PackageManager.NameNotFoundException e) {
			res = false;
		} 
		return res;
	}

	/**
	 * Holds the metric setting and language, plus the location's configuration only when a
	 * location is given; returns null if building the JSON fails.
	 */
	private static String generate_json_settings_for_wallpaper(Context context, LocationInfo location){
		Kernel kernel = Kernel.app(context);
		try {
			JSONObject jsettings = new JSONObject();
			jsettings.put("metric", kernel.getSettingsManager().getValue(ConfigParams.METRIC_UNITS));
			jsettings.put("language", kernel.getCurrentLanguage());
			if(location != null)
				jsettings.put("location_configuration",kernel.getLocationsConfigurationDB().getLocationConfiguration(location));
			return jsettings.toString();
		}catch (JSONException ex) {
			Kernel.logError(ex);
        }
		return null;
	}

}
