/*
 * Builds OpenWeatherMap find-endpoint URLs for a location search and turns the JSON reply into
 * LocationInfo objects. The URL uses the most specific key the location has: an OpenWeather city
 * ID first, then coordinates, then the name with an optional country. parseResultJson then reads
 * each entry of the reply's list.
 */
package com.torlatra.weather3d.providers.openweather;

import com.torlatra.weather3d.data.LocationInfo;
import com.torlatra.weather3d.data.ProvidersManager;
import com.torlatra.weather3d.utils.JsonUtils;
import com.torlatra.weather3d.utils.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityLocator {

	private static final String URL_SEARCH_BY_CITY_ID = 
			"http://api.openweathermap.org/data/2.5/find?id=%s&units=metric&mode=json&cnt=%d";
	private static final String URL_SEARCH_BY_COORDINATES = 
			"http://api.openweathermap.org/data/2.5/find?lat=%s&lon=%s&units=metric&mode=json&cnt=%d";
	private static final String URL_SEARCH_BY_NAME = 
			"http://api.openweathermap.org/data/2.5/find?q=%s&units=metric&mode=json&cnt=%d";

	
	public static final int MAX_COUNT_RESULTS = 50;
	
	/**
	 * Returns null when the location has no usable ID, no full coordinate pair and no area name.
	 */
	public static String getSearchLocationURL(LocationInfo location, int maxCountResults){
		// By City ID
		if (location.ProviderId == ProvidersManager.PROVIDER_OPENWEATHER){
			Integer city_id = Utils.tryParse(location.LocationId);
			// An ID is used only for locations already from OpenWeather whose LocationId yields a
			// number from Utils.tryParse; any other ID falls through to coordinates or name.
			if (city_id != null){
				return String.format(Locale.ENGLISH, URL_SEARCH_BY_CITY_ID, URLEncoder.encode(location.LocationId), maxCountResults);
			}
		}			
			
		// By Latitude/Longitude
		if (location.Latitude != null && location.Longitude != null){
			return String.format(Locale.ENGLISH, URL_SEARCH_BY_COORDINATES, location.Latitude.toString(), location.Longitude.toString(), maxCountResults);
		}

		// By Name
		if (location.AreaName != null)
			return String.format(Locale.ENGLISH, URL_SEARCH_BY_NAME, 
					URLEncoder.encode(location.Country != null? location.AreaName + "," + location.Country : location.AreaName), maxCountResults);
						
		return null;
	}
	
	public static List<LocationInfo> parseResultJson(String json, int providerId) throws JSONException{
		JSONObject jmain = new JSONObject(json);

		List<LocationInfo> dest = null;
		
		// A count that reads as the text null yields null, which is not the same as an empty list;
		// a missing count throws JSONException.
		if (jmain.getString("count").equals( "null"))
		{
			return null;
		}
		
		JSONArray jresult = jmain.getJSONArray("list");
		dest = new ArrayList<LocationInfo>(jresult.length());
	
		for (int i = 0; i < jresult.length(); i++)
		{
			JSONObject j = jresult.getJSONObject(i);

			String area_name = JsonUtils.get_safe(j, "name");
		
			String country = JsonUtils.getMultiLevelObject(j, "sys:country");
			
			String location_id = JsonUtils.get_safe(j, "id");
			
			String subregion = null; // currently not provided
			
			// Coordinates are required: if they cannot be parsed as a number, the exception aborts
			// the whole parse rather than skipping this entry.
			double latitude = Double.parseDouble(JsonUtils.getMultiLevelObject(j, "coord:lat"));
			
			double longitude = Double.parseDouble(JsonUtils.getMultiLevelObject(j, "coord:lon"));
			
			Double timezone = null; // currently not provided
			
			// Timezone is null and flagged FLAG_UNKNOWN_TIMEZONE because the find reply is not
			// read for it here.
			LocationInfo l = new LocationInfo(location_id, area_name, country, subregion, latitude, longitude, timezone,  
					providerId, false, null, 0, LocationInfo.FLAG_UNKNOWN_TIMEZONE);
					
			dest.add(l); 
		}

		
		return dest;
	}
}
