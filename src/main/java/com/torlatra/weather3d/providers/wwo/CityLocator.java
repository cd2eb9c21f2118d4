/*
 * Builds request URLs for the WWO location search endpoint and parses its JSON replies, either
 * into a list of LocationInfo entries or into a single time zone offset. getQuery turns a
 * LocationInfo into the query text and is also used by WeatherProvider, so its priority order
 * affects both location search and weather requests. Both URL builders share one base address and
 * the URL_PARAMS table.
 */
package com.torlatra.weather3d.providers.wwo;

import com.torlatra.weather3d.GlobalConstants;
import com.torlatra.weather3d.data.LocationInfo;
import com.torlatra.weather3d.utils.JsonUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityLocator {		
	
	// URL Parameters
	public static final int MAX_COUNT_RESULTS = 50;
	 
	static private final String URL_PREMIUM_2013 = GlobalConstants.WWO.getURLPrefix(false) + 
											   "search.ashx?" + 
											   "format=json&timezone=yes";

	/**
	 * Each entry carries its leading '&' and gets '=' plus a value appended; the PARAM_ constants
	 * below index this array, so reordering it means renumbering them.
	 */
	static private final String[] URL_PARAMS = {	"&query",  			// PARAM_QUERY=0
													"&num_of_results",  // PARAM_NUM_RESULTS=1
													"&popular", 		// PARAM_POPULAR_ONLY=2
													"&key",				// PARAM_KEY=3
													"&feedkey"			// PARAM_FEEDKEY=4
												};
	static private final int PARAM_QUERY=0;
	static private final int PARAM_NUM_RESULTS=1;
	static private final int PARAM_POPULAR_ONLY=2;
	static private final int PARAM_KEY=3;
	static private final int PARAM_FEEDKEY=4;
	
	
	/**
	 * The popular parameter is appended only when showPopularOnly is non-null; null leaves the
	 * server default. maxCountResults is passed through as given, and MAX_COUNT_RESULTS is not
	 * applied here.
	 */
	public static String getSearchLocationURL(LocationInfo location, int maxCountResults, @Nullable Boolean showPopularOnly) throws UnsupportedEncodingException {
		String query = getQuery(location);
		// Example: query "48.85,2.35" with 10 results gives
		// ...&query=48.85%2C2.35&num_of_results=10&key=..., since URLEncoder turns the comma into
		// %2C.
		String dest =  URL_PREMIUM_2013 + 
					   URL_PARAMS[PARAM_QUERY] + '=' + URLEncoder.encode(query, "UTF-8") +
					   URL_PARAMS[PARAM_NUM_RESULTS] + '=' + maxCountResults + 
					   URL_PARAMS[PARAM_KEY] + '=' + GlobalConstants.WWO.getKey(false);
		if(showPopularOnly != null) {
			dest += URL_PARAMS[PARAM_POPULAR_ONLY] + '=' + (showPopularOnly ? "yes" : "no");				
		}
		return dest;
	}
	
	/**
	 * Picks the query by priority: "lat,lon" when both coordinates are set, else OriginProvider as
	 * is, else AreaName with ",Country" added when Country is set, else null. Example: AreaName
	 * Paris and Country France without coordinates gives "Paris,France". Callers encode the
	 * result, so they need a location that yields a non-null query.
	 */
	public static String getQuery(LocationInfo location) {
		return  ((location.Latitude != null) && (location.Longitude != null))? (location.Latitude + "," + location.Longitude) : 
			 ((location.OriginProvider != null)? (location.OriginProvider) : 
				 ((location.AreaName != null)? 
					(((location.Country != null)? (location.AreaName + ","  + location.Country) : location.AreaName))
					 : null));
	}
	
	public static List<LocationInfo> parseResultJson(String json, int providerId) throws JSONException{
		List<LocationInfo> dest = null;
		JSONObject jmain = new JSONObject(json);		
		final String jsearch_api_id = "search_api";		
		// A "search_api" value whose string form is "null" makes the method return null rather
		// than an empty list; a missing key throws JSONException.
		if(!jmain.getString(jsearch_api_id).equals("null")){				
			JSONObject jsearch_api = jmain.getJSONObject(jsearch_api_id);
			final String jresult_id = "result";
			JSONArray jresult = jsearch_api.getJSONArray(jresult_id);
			dest = new ArrayList<LocationInfo>(jresult.length());
			for(int i=0;i<jresult.length();i++){
				JSONObject j = jresult.getJSONObject(i);
				String area_name = JsonUtils.getMultiLevelArray(j, "areaName:value");
				String country = JsonUtils.getMultiLevelArray(j, "country:value");
				String region = JsonUtils.getMultiLevelArray(j, "region:value");
				// A coordinate or offset that Double.parseDouble cannot read throws and aborts the
				// whole list, not just this entry.
				double latitude 	= Double.parseDouble(JsonUtils.get_safe(j, "latitude"));
				double longitude 	= Double.parseDouble(JsonUtils.get_safe(j, "longitude"));
				double timezone = Double.parseDouble(JsonUtils.getMultiLevelArray(j, "timezone:offset"));

				dest.add(new LocationInfo(null, area_name, country, region, latitude, longitude, timezone, providerId, false, null, 0, 0L));
			}
		}		
		return dest;	
	}
	
	// --- TIME ZONE
	
	public static String getTimeZoneURL(double longitude, double latitude) throws UnsupportedEncodingException {
		// Takes longitude first but writes latitude first in the query, matching getQuery's order;
		// no result count is sent.
		String dest = URL_PREMIUM_2013 + 
				   URL_PARAMS[PARAM_QUERY] + '=' + URLEncoder.encode(latitude + "," + longitude, "UTF-8") +
				   URL_PARAMS[PARAM_KEY] + '=' + GlobalConstants.WWO.getKey(false);
		return dest;
	}
	
	@Nullable
	public static Double parseResultJsonForTimeZone(String json) throws JSONException{
		Double dest = null;
		JSONObject jmain = new JSONObject(json);		
		final String jsearch_api_id = "search_api";		
		if(!jmain.getString(jsearch_api_id).equals("null")){				
			JSONObject jsearch_api = jmain.getJSONObject(jsearch_api_id);
			final String jresult_id = "result";
			JSONArray jresult = jsearch_api.getJSONArray(jresult_id);
			// Only the first result's offset is used; an empty result array makes getJSONObject
			// throw JSONException.
			JSONObject j = jresult.getJSONObject(0);
			dest = (j != null)? Double.valueOf(JsonUtils.getMultiLevelArray(j, "timezone:offset")) : null;
		}		
		return dest;		
	}
}
