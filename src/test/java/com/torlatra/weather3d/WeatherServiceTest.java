package com.torlatra.weather3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.torlatra.weather3d.data.ConfigParams;
import com.torlatra.weather3d.data.LocationInfo;
import com.torlatra.weather3d.data.ProvidersManager;
import com.torlatra.weather3d.data.WeatherRepository;
import com.torlatra.weather3d.service.WeatherService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(W3DTestRunner.class)
public class WeatherServiceTest {

    private Kernel _Kernel;

    @Before
    public void setUp() throws Exception {
        Device.startWeatherApi();
        _Kernel = (Kernel) RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the service as its alarm does; true when it ran and stopped itself.
     */
    private boolean run_service() throws InterruptedException {
        return run_service(300);
    }

    private boolean run_service(int polls) throws InterruptedException {
        WeatherService service = Robolectric.buildService(WeatherService.class).create().startCommand(0, 1).get();
        for (int i = 0; i < polls && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(100);
        }
        return shadowOf(service).isStoppedBySelf();
    }

    @Test
    public void runUpdatesCurrentLocationAndStaleCitiesAndShowsNotification() throws Exception {
        Device.giveLocationFix(48.85, 2.35);
        WeatherRepository repository = _Kernel.getWeatherRepository();
        repository.addLocations(new LocationInfo("Cairo,Egypt", "Cairo", "Egypt", null, 30.063, 31.25, 2.0, ProvidersManager.PROVIDER_WWO_PREMIUM, false, null, 0, 0L));
        assertTrue(run_service());

        assertEquals("Paris", repository.getCurrentLocation().AreaName);
        assertNotNull(repository.getWeatherData(999, repository.getCurrentLocation()));
        for (String city : new String[] {"New York", "Tokyo", "Seoul", "Cairo"}) {
            assertNotNull(city, repository.getWeatherData(999, Device.listedCity(city)));
        }
        NotificationManager nm = (NotificationManager) _Kernel.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void updateModeNeverDoesNothing() throws Exception {
        Device.giveLocationFix(48.85, 2.35);
        _Kernel.getSettingsManager().setValue(ConfigParams.UPDATE_WEATHER_MODE, "0");
        assertTrue(run_service(5));
        assertNull(_Kernel.getWeatherRepository().getCurrentLocation());
    }

    @Test
    public void unityIsToldOnlyWhenCurrentLocationChanges() throws Exception {
        Robolectric.buildActivity(W3DActivity.class).setup();
        Device.giveLocationFix(48.85, 2.35);
        assertTrue(run_service());
        assertTrue(run_service());
        assertEquals(0, unity_messages("1"));

        Device.giveLocationFix(52.5, 13.4);
        assertTrue(run_service());
        assertEquals("Berlin", _Kernel.getWeatherRepository().getCurrentLocation().AreaName);
        assertEquals(1, unity_messages("1"));
    }

    static int unity_messages(String message) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            if (item.msg.endsWith("(" + message + ")")) {
                count++;
            }
        }
        return count;
    }
}
