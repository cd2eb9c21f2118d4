/*
 * Exposes the shared download, provider, weather-repository and settings managers behind one
 * interface.
 */
package com.torlatra.weather3d.data;

import com.torlatra.weather3d.utils.DownloadManager;

public interface IKernel {
    DownloadManager getDownloadManager();
    ProvidersManager getProvidersManager();
    WeatherRepository getWeatherRepository();
    SettingsManager getSettingsManager();
}
