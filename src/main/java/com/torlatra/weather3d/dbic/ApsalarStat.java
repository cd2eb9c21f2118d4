/*
 * Wraps the Apsalar analytics SDK. A stored settings flag decides whether a session starts, and a
 * static flag records that one did. Every event helper funnels into logEvent, which drops events
 * until the session exists. Callers run initSession from an Activity before logging, and until
 * then their calls are silently ignored.
 */
package com.torlatra.weather3d.dbic;

import android.app.Activity;
import android.content.Context;

import com.apsalar.sdk.Apsalar;
import com.torlatra.weather3d.GlobalConstants;
import com.torlatra.weather3d.Kernel;
import com.torlatra.weather3d.data.ConfigParams;
import com.torlatra.weather3d.data.LocationInfo;

public class ApsalarStat {
	/**
	 * Process-wide, and set only after start_session returns without throwing; nothing here resets
	 * it, so a process starts at most one session.
	 */
	private static boolean _SessionInitialized = false;
		 	
	// Config/Settings
	public static Boolean isApsalarEnabled(Context context){
		Kernel k = Kernel.app(context);			
		// Boxed so that an unset setting can be told apart; initSession treats null as a first
		// run.
		Boolean bvalue = k.getSettingsManager().getBoolean(ConfigParams.APSALAR_ENABLED);
		
    	return bvalue;
	}

	public static void setApsalarEnabled(Context context, boolean enabled){
		Kernel k = Kernel.app(context);	
		k.getSettingsManager().setBoolean(ConfigParams.APSALAR_ENABLED, enabled);		
	}

	public static Boolean isApsalarInitialized(){
		return _SessionInitialized;
	}
	
	
	// Init Session
	public static final void initSession(Activity activity){
		Kernel.logInfo("ApsalarStat.initSession");
		try{
			if (!_SessionInitialized){
				Kernel.logInfo("ApsalarStat.initSession2");
				Boolean enabled = ApsalarStat.isApsalarEnabled(activity);			
				// A first run only stores the flag as enabled and starts no session on this call,
				// so the next initSession call is the one that starts it.
				if (enabled==null){
					ApsalarStat.setApsalarEnabled(activity, true);//If it was 1st run - enable Apsalar					
				}
				else
				if (enabled.booleanValue()){
					Kernel.logInfo("ApsalarStat.initSession6");
					start_session(activity);
					_SessionInitialized = true;
				}
			}
		}
		catch(Exception ex){
			// Any failure, including one from the SDK, is logged and leaves the flag false, so a
			// later call can retry.
			Kernel.logError(ex, 1);
		}
	}
	private static void start_session(Activity activity){
		Apsalar.startSession(activity, GlobalConstants.APSALAR_API_KEY, GlobalConstants.APSALAR_SECRET);	
	}
	
	
	// Events
	public static final void logEvent(String eventName, Object... args){
		// Events sent before initialization are dropped, and SDK exceptions are swallowed so an
		// analytics failure does not reach the caller.
		if (_SessionInitialized)
			try{ 
				Apsalar.event(eventName, args);
			}
			catch(Exception ex){}		
	}	
		
	
	public static void logEventError(int errorCode){
		logEvent("error", "code", errorCode);
	}

	public static void registerUnityEvent(int unityEventCode, String ... kvp){		
		// The event code goes first, then kvp's strings as the alternating key and value arguments.
		Object[] args = new Object[kvp.length + 2];
		// For code 5 with kvp ("k", "v"), args becomes ["code", 5, "k", "v"].
		args[0] = "code";
		args[1] = unityEventCode;
		System.arraycopy(kvp, 0, args, 2, kvp.length);
		logEvent("uevent", args);
	}

	public static void logEventFindLocations(int providerId, LocationInfo location, int attempt){
		logEvent("find", "provider", providerId, "location", location.LocationId, "attempt", attempt);		
	}
	
	public static void logEventDownloadWeatherForecast(int providerId, LocationInfo location){
		logEvent("wquery", "provider", providerId, "location", location.LocationId);		
	}

	public static void reportUnknownWeatherCode(int weatherCode) {
		logEvent("unknown_wwo_weather_code", "code", weatherCode);
	}
	
	public static void registerMFCacheServerAccess(boolean success) {
		logEvent("mfserver", "result", success);		
	}	
	
	public static void registerDirectProviderAccess() {
		logEvent("no_mfserver");		
	}

	public static void logEventProviderNegativeStatus(int status){
		logEvent("pstatus", "status", status);		
	}
	
	public static void downloadUrl(String surl) {
		logEvent("download", "url", surl);		
	}

	public static void logProStatusChanged(boolean proStatus) {
		// Sent as 1 or 0 rather than as a boolean.
		logEvent("change_pro", "status", proStatus?1:0);		
	}

	public static void logEventTimeZoneThroughWWO(double longitude, double latitude, Double results, String locationId) {
		// Coordinates are cast to int, truncating toward zero, so 48.9 becomes 48 and -2.3 becomes
		// -2.
		logEvent("tz", "long", (int) longitude, "lat", (int)latitude, "zone", results,"location",locationId);					
	}

	public static void logEventWP() {
		logEvent("wp_request");		
	}
	
	public static void logEventConfig(String paramName, String paramValue) {
		logEvent("config", "name", paramName, "value", paramValue);		
	}
	
	public static void logAction(String action) {
		logEvent("url", "code", action);		
	}				
}
