/*
 * Builds WWO weather request URLs and reduces a weather reply to a ShortWeatherData holding the
 * current temperature and weather code. The query part comes from CityLocator.getQuery, so
 * location priority is the same as in location search.
 */
package com.torlatra.weather3d.providers.wwo;

import com.torlatra.weather3d.GlobalConstants;
import com.torlatra.weather3d.Kernel;
import com.torlatra.weather3d.data.LocationInfo;
import com.torlatra.weather3d.data.ProvidersManager;
import com.torlatra.weather3d.data.ShortWeatherData;
import com.torlatra.weather3d.utils.JsonUtils;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherProvider {
	
	// URL Parameters
	
	static private final String URL_PREMIUM_2013 = GlobalConstants.WWO.getURLPrefix(true) + 
												   "weather.ashx?" + 
												   "format=json&extra=utcDateTime";

	static private final String[] URL_PARAMS = {	"&q",  				// PARAM_QUERY=0
													"&num_of_days",     // PARAM_NUM_DAYS=1
													"&tp", 			    // PARAM_TIME_PERIOD=2
													"&key",				// PARAM_KEY=3
													"&feedkey"			// PARAM_FEEDKEY=4
												};
	static private final int PARAM_QUERY=0;
	static private final int PARAM_NUM_DAYS=1;
	static private final int PARAM_TIME_PERIOD=2;
	static private final int PARAM_KEY=3;
	static private final int PARAM_FEEDKEY=4;
	
	/**
	 * Used when no time period is given; it is written as the number 3 into the tp parameter.
	 */
	static private final int DEFAULT_TIME_PERIOD=3;
	static public final int 	DEFAULT_TIME_PERIOD_VALUE = DEFAULT_TIME_PERIOD;

	static public final int DEFAULT_COUNT_DAYS_VALUE = 4;

	static public String getWeatherURL(LocationInfo location, int countDays, String timePeriod){
		String query = CityLocator.getQuery(location);
		// Example: countDays 4 with a null timePeriod gives ...&num_of_days=4&tp=3&key=... The
		// one-argument URLEncoder.encode uses the platform default charset, whereas CityLocator
		// passes UTF-8.
		String dest = URL_PREMIUM_2013 + 
				   URL_PARAMS[PARAM_QUERY] + '=' + URLEncoder.encode(query) +
				   URL_PARAMS[PARAM_NUM_DAYS] + '=' + countDays+
				   URL_PARAMS[PARAM_TIME_PERIOD] + '=' + ((timePeriod == null)? DEFAULT_TIME_PERIOD : timePeriod) +
				   URL_PARAMS[PARAM_KEY] + '=' + GlobalConstants.WWO.getKey(true);
		return dest;
	}
	
	/**
	 * Returns null for null input, a missing or empty current_condition array, or any exception,
	 * which is logged. A temp_C such as "21.5" makes Integer.valueOf throw, so the whole result
	 * becomes null rather than a partial value.
	 */
	public static ShortWeatherData extractShortWeatherData(String jsonWeatherWWO, LocationInfo location) {
		ShortWeatherData data = null;

		if(jsonWeatherWWO != null) {
			try {
				final String data_id = "data";
				JSONObject jdata = new JSONObject(jsonWeatherWWO).getJSONObject(data_id);
				if(jdata != null) {
					String cc_id = "current_condition";
					JSONArray jcc = jdata.getJSONArray(cc_id);
					if((jcc != null) && (jcc.length() != 0)) {
						JSONObject jitem = jcc.getJSONObject(0);
						String t = JsonUtils.get_safe(jitem, "temp_C");
						String weather_code = JsonUtils.get_safe(jitem, "weatherCode");

						data = new ShortWeatherData(
								location, 
								ProvidersManager.PROVIDER_WWO_PREMIUM,
								(t        == null)? null : Integer.valueOf(t), 
								(weather_code == null)? null : Integer.valueOf(weather_code)
								);
					}
				}
			}
			catch(Exception ex){ Kernel.logError(ex); }
		}

		return data;
	}
}
