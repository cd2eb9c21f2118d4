package com.torlatra.weather3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.torlatra.weather3d.data.ConfigParams;
import com.torlatra.weather3d.data.LocationInfo;
import com.torlatra.weather3d.data.LocationsConfigurationDB;
import com.torlatra.weather3d.providers.wwo.WeatherCodes;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(W3DTestRunner.class)
public class LocationsManagerTest {

    private Kernel _Kernel;
    private LocationsManager _Manager;

    @Before
    public void setUp() throws Exception {
        // Started once per JVM; later calls return at once.
        Device.startWeatherApi();
        // W3DTestRunner makes the application a Kernel, so the cast holds.
        _Kernel = (Kernel) RuntimeEnvironment.getApplication();
        _Manager = new LocationsManager(_Kernel);
    }

    private int count(String areaName) throws Exception {
        int n = 0;
        // Counts entries by area name in the JSON the manager returns, so a duplicate shows up as
        // a count above 1.
        for (LocationInfo location : LocationInfo.parseJsonLL(_Manager.getListLocations())) {
            n += areaName.equals(location.AreaName) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void addLooksUpTimeZoneAndSkipsDuplicates() throws Exception {
        String sydney = "{\"main\":[{\"area_name\":\"Sydney\",\"country\":\"Australia\",\"latitude\":\"-33.87\",\"longitude\":\"151.21\",\"id\":\"2147714\",\"provider\":\"3\",\"flags\":\"1\"}],\"version\":1}";
        // addLocations returns the stored entry as JSON, with its time zone filled in by a lookup.
        LocationInfo added = LocationInfo.parseSingleJsonLL(_Manager.addLocations(sydney));
        assertFalse(added.isTimeZoneUndefined());
        // The lookup is expected to give 10 hours for these Sydney coordinates.
        assertEquals(10.0, added.getTimeZone(true), 0.001);
        // Adding the same JSON again must not create a second entry.
        _Manager.addLocations(sydney);
        assertEquals(1, count("Sydney"));
        // The repository's own add with the same entry is pinned to return 1.
        assertEquals(1, _Kernel.getWeatherRepository().addLocations(added));
    }

    @Test
    public void removeTakesOutAListedCityOnce() throws Exception {
        // Pins the return codes: 0 for the first removal of the listed city and 1 for a repeat,
        // with the city gone from the list afterwards.
        assertEquals(0, _Manager.removeLocation("Tokyo,Japan"));
        assertEquals(1, _Manager.removeLocation("Tokyo,Japan"));
        assertEquals(0, count("Tokyo"));
    }

    @Test
    public void selectStoresShowsNotificationAndTellsWallpaper() throws Exception {
        LocationInfo tokyo = Device.listedCity("Tokyo");
        // Loading the weather first gives the notification data to show.
        Device.load(tokyo);
        String json = LocationInfo.getSingleJsonLL(tokyo);
        _Manager.setSelectedLocation(json);

        assertEquals(json, _Manager.getSelectedLocation());
        NotificationManager nm = (NotificationManager) _Kernel.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification title is the area name of the selected city.
        assertEquals("Tokyo", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        Intent weather = last_wallpaper_intent();
        assertEquals("weather", weather.getStringExtra("message"));
        assertEquals("Tokyo,Japan", LocationInfo.parseSingleJsonLL(weather.getStringExtra("location")).LocationId);
    }

    static Intent last_wallpaper_intent() {
        // Searches from the newest broadcast backwards, so it returns the last weather message
        // sent to the wallpaper; PluginFacadeTest uses it too.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("com.torlatra.weather3d.intent2lwp".equals(sent.get(i).getAction()) && "weather".equals(sent.get(i).getStringExtra("message"))) {
                return sent.get(i);
            }
        }
        throw new AssertionError("no weather sent to the wallpaper");
    }

    @Test
    public void configurationRoundTripIsStored() throws Exception {
        _Manager.setLocationConfiguration("Seoul,South Korea", "{\"scene\":\"night\"}");
        assertEquals("{\"scene\":\"night\"}", _Manager.getLocationConfiguration("Seoul,South Korea"));
        // A fresh LocationsConfigurationDB reads the same value, which shows it was written to
        // storage and not only held by the manager.
        assertEquals("{\"scene\":\"night\"}", new LocationsConfigurationDB(_Kernel).getLocationConfiguration("Seoul,South Korea"));
    }

    @Test
    public void shortWeatherDataOfOpenWeatherForecasts() throws Exception {
        Device.load(Device.listedCity("Seoul"));
        JSONObject current = new JSONObject(_Kernel.getWeatherRepository().getWeatherData(999, Device.listedCity("Seoul")).getDataJsonsAsOW()[0]);

        JSONArray list = new JSONObject(_Manager.getKnownShortWeatherData()).getJSONArray("list");
        // Only Seoul has weather loaded in this test, so the list holds one entry.
        assertEquals(1, list.length());
        JSONObject seoul = list.getJSONObject(0);
        assertEquals("Seoul,South Korea", seoul.getString("location"));
        assertEquals(3, seoul.getInt("provider_id"));
        // The short temperature is the current temperature rounded; for example, 21.6 becomes 22.
        assertEquals(Math.round(current.getJSONObject("main").getDouble("temp")), seoul.getInt("temperature"));
        assertEquals(current.getJSONArray("weather").getJSONObject(0).getInt("id"), seoul.getInt("weather_code"));
    }

    @Test
    public void notificationCarriesTemperatureAndIconInChosenUnits() throws Exception {
        LocationInfo tokyo = Device.listedCity("Tokyo");
        Device.load(tokyo);
        JSONObject current = new JSONObject(_Kernel.getWeatherRepository().getWeatherData(999, tokyo).getDataJsonsAsOW()[0]);
        double celsius = current.getJSONObject("main").getDouble("temp");
        int code = current.getJSONArray("weather").getJSONObject(0).getInt("id");
        NotificationManager nm = (NotificationManager) _Kernel.getSystemService(Context.NOTIFICATION_SERVICE);

        _Manager.setSelectedLocation(LocationInfo.getSingleJsonLL(tokyo));
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        // The text starts with the rounded Celsius value and its sign, and the small icon is the
        // one mapped from the weather code.
        assertTrue(shown.extras.getString(Notification.EXTRA_TEXT).startsWith(Math.round(celsius) + "\u00B0C"));
        assertEquals(WeatherCodes.weatherCode2Icon(code), shown.getSmallIcon().getResId());

        // Setting METRIC_UNITS to "0" and selecting again redraws the notification in Fahrenheit.
        _Kernel.getSettingsManager().setValue(ConfigParams.METRIC_UNITS, "0");
        _Manager.setSelectedLocation(LocationInfo.getSingleJsonLL(tokyo));
        shown = shadowOf(nm).getAllNotifications().get(0);
        // Example: 20.0 °C gives 20 × 9 / 5 + 32 = 68 °F.
        assertTrue(shown.extras.getString(Notification.EXTRA_TEXT).startsWith(Math.round(celsius * 9 / 5 + 32) + "\u00B0F"));
    }
}
