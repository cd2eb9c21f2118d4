/*
 * Bundles one weather snapshot in fields set once by the constructor: current and next-day
 * temperature in Celsius, a weather code, area, description, day, observation time and provider
 * id.
 */
package com.torlatra.weather3d.data;

import android.text.format.Time;

public class CompactWeatherData {
    public final double TemperatureC;
    public final double TomorrowTemperatureC;
    public final int WeatherCode;
    public final String AreaName;
    public final String WeatherDescription;
    /**
     * The reference is final, but the android Time object it points to stays mutable, so a holder
     * can still change it.
     */
    public final Time Day;
    public final String ObservationTime;
    public final int ProviderId;

    public CompactWeatherData(double temperatureC, double tomorrowTemperatureC, int weatherCode, String areaName, String weatherDescription, Time day, String observationTime, int providerId){
        TemperatureC = temperatureC;
        WeatherCode = weatherCode;
        AreaName = areaName;
        Day = day;
        ObservationTime = observationTime;
        ProviderId = providerId;
        WeatherDescription = weatherDescription;
        TomorrowTemperatureC = tomorrowTemperatureC;
    }
}
