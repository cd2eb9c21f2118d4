/*
 * Routes provider-specific work to the matching class in the wwo or openweather package: building
 * request URLs, extracting error messages, decoding location search results and reducing a weather
 * response to compact form. The URL and error methods first resolve the id with
 * ProvidersManager.getRealProviderId, so PROVIDER_DEFAULT and PROVIDER_ANY act as the default
 * provider. decodeLocationResultsEx and extractCompactCurrentWeatherData compare ids as given.
 * Outside decodeLocationResultsEx, an id that is neither PROVIDER_WWO_PREMIUM nor
 * PROVIDER_OPENWEATHER reaches assert false, which yields null when assertions are disabled.
 */
package com.torlatra.weather3d.data;

import android.text.format.Time;

import com.torlatra.weather3d.Kernel;
import com.torlatra.weather3d.providers.wwo.CityLocator;
import com.torlatra.weather3d.providers.wwo.CompactWeatherDataExtractor;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class ProvidersFabricaUtils {
	
	/************************************************************************
	 * Get weather request error message.
	 */
	public static String getWeatherDataResponseError(WeatherData data) {
		final String result;
		// The WWO validator receives the response parsed as WWO JSON, while the openweather
		// validator receives the whole WeatherData.
		if (ProvidersManager.getRealProviderId(data.RealProviderId) == ProvidersManager.PROVIDER_WWO_PREMIUM)
			result = com.torlatra.weather3d.providers.wwo.Validator.tryToExtractError(data.getDataJsonAsWWO());
		else if (ProvidersManager.getRealProviderId(data.RealProviderId) == ProvidersManager.PROVIDER_OPENWEATHER)
			result = com.torlatra.weather3d.providers.openweather.Validator.tryToExtractError(data);
		else {
			assert false;
			result = null;
		}
		
		return result;
	}
	
	/************************************************************************
	 * Get URLs for weather request.
	 */
	public static String[] getWeatherUrl(int providerId, LocationInfo location) {
		final String[] result;
		// WWO needs one URL, built with the provider's default day count and time period.
		// Openweather needs two, current conditions first and then the forecast, so callers must
		// handle arrays of length one or two.
		if (ProvidersManager.getRealProviderId(providerId) == ProvidersManager.PROVIDER_WWO_PREMIUM)
			result = new String[] { com.torlatra.weather3d.providers.wwo.WeatherProvider.getWeatherURL(location, com.torlatra.weather3d.providers.wwo.WeatherProvider.DEFAULT_COUNT_DAYS_VALUE, String.valueOf(com.torlatra.weather3d.providers.wwo.WeatherProvider.DEFAULT_TIME_PERIOD_VALUE)) };
		else if (ProvidersManager.getRealProviderId(providerId) == ProvidersManager.PROVIDER_OPENWEATHER)
			result = new String[] { com.torlatra.weather3d.providers.openweather.WeatherProvider.getCurrentConditionsURL(location), com.torlatra.weather3d.providers.openweather.WeatherProvider.getForecastURL(location) };
		else {
			assert false;
			result = null;
		}
		
		return result;
	}
	
	/************************************************************************
	 * Get URLs for request location info.
	 */
	public static String getCityLocatorUrl(int providerId, LocationInfo location, Integer maxCountResults) throws UnsupportedEncodingException {
		final String result;
		final int real_provider_id = ProvidersManager.getRealProviderId(providerId);
		// A null maxCountResults falls back to the chosen provider's own MAX_COUNT_RESULTS, and
		// the WWO call also passes false as a third argument.
		if (real_provider_id == ProvidersManager.PROVIDER_WWO_PREMIUM)
			result = com.torlatra.weather3d.providers.wwo.CityLocator.getSearchLocationURL(location, maxCountResults != null ? maxCountResults : CityLocator.MAX_COUNT_RESULTS, false);
		else if (real_provider_id == ProvidersManager.PROVIDER_OPENWEATHER)
			result = com.torlatra.weather3d.providers.openweather.CityLocator.getSearchLocationURL(location, maxCountResults != null ? maxCountResults : com.torlatra.weather3d.providers.openweather.CityLocator.MAX_COUNT_RESULTS);
		else {
			assert false;
			result = null;
		}
		
		return result;
	}
	
	/************************************************************************
	 * Get extended request location info.
	 */
	public static List<LocationInfo> decodeLocationResultsEx(Integer providerId, String data) {
		try {
			// An explicit id picks the parser directly. With null or any other id the text is
			// inspected: text containing search_api goes to the WWO parser and anything else to
			// the openweather parser. The id is not resolved here, so PROVIDER_DEFAULT (0) matches
			// neither 2 nor 3 and takes the inspection path.
			if (providerId != null && providerId == ProvidersManager.PROVIDER_WWO_PREMIUM)
				return CityLocator.parseResultJson(data, providerId);
			else if (providerId != null && providerId == ProvidersManager.PROVIDER_OPENWEATHER)
				return com.torlatra.weather3d.providers.openweather.CityLocator.parseResultJson(data, providerId);
			else if (data != null && data.contains("search_api"))
				return CityLocator.parseResultJson(data, ProvidersManager.PROVIDER_WWO_PREMIUM);
			else
				return com.torlatra.weather3d.providers.openweather.CityLocator.parseResultJson(data, ProvidersManager.PROVIDER_OPENWEATHER);
		} catch (Exception e) {
			// Any exception from the parsers is logged and the method returns null, so callers
			// must tell a null result apart from an empty list.
			Kernel.logError(e);
		}
		return null;
	}
	
	/************************************************************************
	 * Extract compact weather data.
	 */
	public static CompactWeatherData extractCompactCurrentWeatherData(WeatherData wd) {
		if (wd == null)
			return null;
		
		CompactWeatherData result;
		// The switch uses the stored id without resolving it, so PROVIDER_DEFAULT or PROVIDER_ANY
		// here lands in the default branch.
		switch (wd.RealProviderId) {
		case ProvidersManager.PROVIDER_WWO_PREMIUM:
			try {
				CompactWeatherDataExtractor extractor = new CompactWeatherDataExtractor(wd.getDataJsonAsWWO());
				Time current_date = new Time();
				// The compact record is dated with the request time, not the time the response is
				// read. A null RequestTime or Location throws, and the catch then logs it and
				// returns null.
				current_date.set(wd.RequestTime.getTime());
				result = new CompactWeatherData(
						extractor.getTemperatureC(),
						extractor.getTomorrowTemperatureC(),
						extractor.getWeatherCode(),
						wd.Location.AreaName,
						extractor.getWeatherDescription(),
						current_date,
						extractor.getForecastTime(),
						wd.RealProviderId);
			} catch (Exception e) {
				Kernel.logError(e);
				result = null;
			}
			break;
		case ProvidersManager.PROVIDER_OPENWEATHER:
			try {
				// Unlike the WWO extractor, this one takes the whole WeatherData rather than its
				// WWO JSON view; the record is then built from the same fields in the same order.
				com.torlatra.weather3d.providers.openweather.CompactWeatherDataExtractor extractor = new com.torlatra.weather3d.providers.openweather.CompactWeatherDataExtractor(wd);
				Time current_date = new Time();
				current_date.set(wd.RequestTime.getTime());
				result = new CompactWeatherData(
						extractor.getTemperatureC(),
						extractor.getTomorrowTemperatureC(),
						extractor.getWeatherCode(),
						wd.Location.AreaName,
						extractor.getWeatherDescription(),
						current_date,
						extractor.getForecastTime(),
						wd.RealProviderId);
			} catch (Exception e) {
				Kernel.logError(e);
				result = null;
			}
			break;
		default:
			assert false;
			result = null;
			break;
		}
		return result;
	}
}
