package com.torlatra.weather3d;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.torlatra.weather3d.data.LocationInfo;

import java.io.IOException;

import org.robolectric.RuntimeEnvironment;

import weatherapi.WeatherApiServer;

/**
 * The device's and the network's part in the tests: the weather API stand-in and a location fix.
 */
final class Device {

    private static WeatherApiServer _Api;

    /**
     * Starts the weather API stand-in once; it points the JVM's HTTP proxy at itself.
     */
    static synchronized void startWeatherApi() throws IOException {
        if (_Api == null) {
            _Api = WeatherApiServer.start();
        }
    }

    static void giveLocationFix(double latitude, double longitude) {
        Context context = RuntimeEnvironment.getApplication();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /**
     * Polls the loader as Unity does until it is no longer loading.
     */
    static int await(WeatherLoader loader) throws InterruptedException {
        int status = loader.getStatus();
        for (int i = 0; status == 1 && i < 600; i++) {
            Thread.sleep(100);
            status = loader.getStatus();
        }
        return status;
    }

    /**
     * A city of the app's list, by name.
     */
    static LocationInfo listedCity(String name) {
        for (LocationInfo location : Kernel.app(RuntimeEnvironment.getApplication()).getWeatherRepository().getFullListLocations()) {
            if (name.equals(location.AreaName)) {
                return location;
            }
        }
        throw new IllegalArgumentException(name);
    }

    /**
     * Loads a location's weather as Unity does and waits for the end.
     */
    static WeatherLoader load(LocationInfo location) throws Exception {
        WeatherLoader loader = new WeatherLoader(RuntimeEnvironment.getApplication(), 0, LocationInfo.getSingleJsonLL(location));
        loader.loadData(false, 30000);
        await(loader);
        return loader;
    }
}
