/*
 * Builds OpenWeatherMap URLs for the current conditions and the forecast of a location, and
 * reduces a current-conditions reply to ShortWeatherData. Both URL builders choose the same key in
 * the same order: an OpenWeather city ID, then coordinates, then the name with an optional
 * country. This keeps the two requests pointed at the same place.
 */
package com.torlatra.weather3d.providers.openweather;

import com.torlatra.weather3d.Kernel;
import com.torlatra.weather3d.data.LocationInfo;
import com.torlatra.weather3d.data.ProvidersManager;
import com.torlatra.weather3d.data.ShortWeatherData;
import com.torlatra.weather3d.utils.JsonUtils;
import com.torlatra.weather3d.utils.Utils;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

public class WeatherProvider {

	private static final String URL_CC_BY_CITY_ID = 
			"http://api.openweathermap.org/data/2.5/weather?id=%d&units=metric&mode=json";
	private static final String URL_FORECAST_BY_CITY_ID = 
			"http://api.openweathermap.org/data/2.5/forecast?id=%d&units=metric&mode=json";
	
	private static final String URL_CC_BY_COORDINATES = 
			"http://api.openweathermap.org/data/2.5/weather?lat=%s&lon=%s&units=metric&mode=json";
	private static final String URL_FORECAST_BY_COORDINATES = 
			"http://api.openweathermap.org/data/2.5/forecast?lat=%s&lon=%s&units=metric&mode=json";
	
	private static final String URL_CC_BY_NAME = 
			"http://api.openweathermap.org/data/2.5/weather?q=%s&units=metric&mode=json";
	private static final String URL_FORECAST_BY_NAME = 
			"http://api.openweathermap.org/data/2.5/forecast?q=%s&units=metric&mode=json";
	


	public static String getForecastURL(LocationInfo location) {
		
		// By City ID
		if (location.ProviderId == ProvidersManager.PROVIDER_OPENWEATHER){
			// A city ID is used only for locations from this provider whose LocationId yields a
			// number; otherwise coordinates and then the name are tried.
			Integer city_id = Utils.tryParse(location.LocationId);
			if (city_id != null)
				return String.format(Locale.ENGLISH, URL_FORECAST_BY_CITY_ID, city_id);
		}			
			
		// By Latitude/Longitude
		if (location.Latitude != null && location.Longitude != null)
			return String.format(Locale.ENGLISH, URL_FORECAST_BY_COORDINATES, location.Latitude.toString(), location.Longitude.toString());

		// By Name
		if (location.AreaName != null)
			return String.format(Locale.ENGLISH, URL_FORECAST_BY_NAME, URLEncoder.encode(location.Country != null? location.AreaName + "," + location.Country : location.AreaName));
		
		// Null when the location has no ID, no full coordinate pair and no area name; a name
		// search sends AreaName,Country URL-encoded, e.g. Paris,FR.
		return null;
	}
	
	public static String getCurrentConditionsURL(LocationInfo location) {
		
		// By City ID
		if (location.ProviderId == ProvidersManager.PROVIDER_OPENWEATHER){
			// Same precedence as getForecastURL; keep the two in step so that current conditions
			// and forecast describe one place.
			Integer city_id = Utils.tryParse(location.LocationId);
			if (city_id != null)
				return String.format(Locale.ENGLISH, URL_CC_BY_CITY_ID, city_id);
		}			
			
		// By Latitude/Longitude
		if (location.Latitude != null && location.Longitude != null)
			return String.format(Locale.ENGLISH, URL_CC_BY_COORDINATES, location.Latitude.toString(), location.Longitude.toString());

		// By Name
		if (location.AreaName != null)
			return String.format(Locale.ENGLISH, URL_CC_BY_NAME, URLEncoder.encode(location.Country != null? location.AreaName + "," + location.Country : location.AreaName));
		
		return null;
	}
	
	public static ShortWeatherData extractShortWeatherData(String jsonCC, LocationInfo location){
		ShortWeatherData data = null;
		// No reply yields null rather than an exception.
		if (jsonCC == null)
			return data;
		
		try{
			JSONObject jmain = new JSONObject(jsonCC);
	

			// A reply without a main object throws here, and the method returns null after
			// logging.
			JSONObject jmain2 = jmain.getJSONObject("main");
			String t = JsonUtils.get_safe(jmain2, "temp");
			String weather_code = JsonUtils.getMultiLevelArray(jmain, "weather:id");					
			
			// Temperature is rounded to whole degrees, e.g. 21.5 becomes 22 and -0.6 becomes -1; a
			// missing temp or weather id is passed on as null.
			data = new ShortWeatherData(		    	
				location, 
				ProvidersManager.PROVIDER_OPENWEATHER,					  
				t==null?null:(int) Math.round(Double.parseDouble(t)),
				weather_code==null?null:Integer.parseInt(weather_code));	    	  

        }
        catch(Exception ex)
        {
      	  // Any parse failure, including a non-numeric temp or id, leaves data null.
      	  Kernel.logError(ex); 
        }
        
		return data;        
	}
}
