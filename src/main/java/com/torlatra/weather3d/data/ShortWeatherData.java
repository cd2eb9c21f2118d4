/*
 * Immutable snapshot of one location's temperature and weather code and the provider that produced
 * it, with a serializer that writes an array of these snapshots to versioned JSON.
 */
package com.torlatra.weather3d.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShortWeatherData {
	public static final int JSON_SWD_CURRENT_VERSION = 0;
	
	public final LocationInfo Location;
	public final Integer Temperature;
	public final Integer WeatherCode;
	public final int RealProviderId;
	
	public ShortWeatherData(LocationInfo location, int realProviderId, Integer temperature, Integer weatherCode) {
		Temperature = temperature;
		WeatherCode = weatherCode;
		RealProviderId = realProviderId;
		Location = location;
	}
	
	public static String toJsonSWD(ShortWeatherData[] w) throws JSONException {
		JSONObject jmain = new JSONObject();
		jmain.put("version", JSON_SWD_CURRENT_VERSION);
		JSONArray j = new JSONArray();
		// Each element and its Location must be non-null. Only the location id is written, not the
		// whole LocationInfo. A null Temperature or WeatherCode passed to JSONObject.put removes
		// that key, so the field is left out.
		for (int i=0;i<w.length;i++) {
			JSONObject jitem = new JSONObject();
			jitem.put("temperature", w[i].Temperature);
			jitem.put("location", w[i].Location.LocationId);
			jitem.put("weather_code", w[i].WeatherCode);
			jitem.put("provider_id", w[i].RealProviderId);
			j.put(jitem);
		}
		jmain.put("list", j);
		return jmain.toString();
	}
}
