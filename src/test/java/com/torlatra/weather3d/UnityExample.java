/*
 * Runs as a test under W3DTestRunner. It gives the device a location fix, starts W3DActivity, then
 * drives LocationsManager and WeatherLoader, first for a city chosen from the location list and
 * then for the current location. Each load must end with status 2, and lists, statuses, errors and
 * results are printed along the way.
 */
package com.torlatra.weather3d;

import static org.junit.Assert.assertEquals;

import com.torlatra.weather3d.data.LocationInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The start example: plays Unity's part. It launches W3DActivity against the weather API
 * stand-in and calls the app's classes as the Unity scripts do, printing each answer.
 * System properties: w3d.lat and w3d.lon (the device's fix), w3d.city (a listed city to load).
 */
@RunWith(W3DTestRunner.class)
public class UnityExample {

    @Test
    public void run() throws Exception {
        Device.startWeatherApi();
        // Without these properties the fix is 48.85, 2.35.
        Device.giveLocationFix(Double.parseDouble(System.getProperty("w3d.lat", "48.85")),
                Double.parseDouble(System.getProperty("w3d.lon", "2.35")));
        W3DActivity activity = Robolectric.buildActivity(W3DActivity.class).setup().get();

        LocationsManager locations = new LocationsManager(activity);
        String list = locations.getListLocations();
        System.out.println("getListLocations: " + list);

        // With no w3d.city set, the first listed city is taken.
        LocationInfo city = pick_city(LocationInfo.parseJsonLL(list), System.getProperty("w3d.city"));
        assertEquals(2, load("city " + city.AreaName, new WeatherLoader(activity, 0, LocationInfo.getSingleJsonLL(city))));
        assertEquals(2, load("current location", new WeatherLoader(activity, 0, LocationInfo.getSingleJsonLL(new LocationInfo(2)))));

        System.out.println("getListLocations: " + locations.getListLocations());
        System.out.println("getKnownShortWeatherData: " + locations.getKnownShortWeatherData());
    }

    /**
     * Returns the first entry with SpecialLocation 0 whose AreaName matches the name ignoring
     * case, or the first such entry when the name is null. It throws if none matches, so the run
     * fails with the requested name in the message.
     */
    private static LocationInfo pick_city(List<LocationInfo> list, String name) {
        for (LocationInfo location : list) {
            if (location.SpecialLocation == 0 && (name == null || name.equalsIgnoreCase(location.AreaName))) {
                return location;
            }
        }
        throw new IllegalArgumentException("no listed city " + name);
    }

    private static String shorten(String text) {
        // Texts over 400 characters are cut: a 1000-character result prints its first 400 followed
        // by "... (1000 characters)".
        return text == null || text.length() <= 400 ? text : text.substring(0, 400) + "... (" + text.length() + " characters)";
    }

    private static int load(String what, WeatherLoader loader) throws InterruptedException {
        // Prints loadData's immediate answer, then waits through Device.await and prints the final
        // status with the loader's error and results; the status is returned for the caller's
        // check.
        System.out.println("WeatherLoader " + what + ": loadData " + loader.loadData(false, 60000));
        int status = Device.await(loader);
        System.out.println("WeatherLoader " + what + ": status " + status + ", error " + loader.getErrorCode()
                + " " + loader.getErrorMessage() + ", results " + shorten(loader.getResults()));
        return status;
    }
}
