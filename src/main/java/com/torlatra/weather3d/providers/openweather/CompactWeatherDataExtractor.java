package com.torlatra.weather3d.providers.openweather;

import com.torlatra.weather3d.data.WeatherData;

public class CompactWeatherDataExtractor {

	public CompactWeatherDataExtractor(WeatherData wd) {
	}
}
