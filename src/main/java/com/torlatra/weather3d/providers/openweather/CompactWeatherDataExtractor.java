package com.torlatra.weather3d.providers.openweather;

import com.torlatra.weather3d.data.WeatherData;
import com.torlatra.weather3d.utils.JsonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the current conditions (first reply) and the forecast (second reply) of OpenWeatherMap.
 */
public class CompactWeatherDataExtractor {

	private final JSONObject _Current;
	private final JSONArray _Forecast;

	/**
	 * Throws JSONException when the current-conditions reply is missing or malformed.
	 */
	public CompactWeatherDataExtractor(WeatherData wd) throws JSONException {
		String[] jsons = wd.getDataJsonsAsOW();
		_Current = new JSONObject(jsons[0]);
		_Forecast = jsons.length > 1 && jsons[1] != null ? new JSONObject(jsons[1]).optJSONArray("list") : null;
	}

	public double getTemperatureC() throws JSONException {
		return _Current.getJSONObject("main").getDouble("temp");
	}

	/**
	 * The forecast entry nearest to a day after the observation; 0 without a forecast.
	 */
	public double getTomorrowTemperatureC() throws JSONException {
		double result = 0.0;
		if (_Forecast != null) {
			final long tomorrow = _Current.getLong("dt") + 24 * 60 * 60;
			long best = Long.MAX_VALUE;
			for (int i = 0; i < _Forecast.length(); i++) {
				JSONObject item = _Forecast.getJSONObject(i);
				final long distance = Math.abs(item.getLong("dt") - tomorrow);
				if (distance < best) {
					best = distance;
					result = item.getJSONObject("main").getDouble("temp");
				}
			}
		}
		return result;
	}

	public int getWeatherCode() throws JSONException {
		return Integer.parseInt(JsonUtils.getMultiLevelArray(_Current, "weather:id"));
	}

	public String getWeatherDescription() throws JSONException {
		return JsonUtils.getMultiLevelArray(_Current, "weather:description");
	}

	/**
	 * Observation time in UTC, e.g. "07:24 AM".
	 */
	public String getForecastTime() throws JSONException {
		SimpleDateFormat format = new SimpleDateFormat("hh:mm a", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(_Current.getLong("dt") * 1000L));
	}
}
