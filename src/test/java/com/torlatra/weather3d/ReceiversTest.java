/*
 * Drives the app's broadcast receivers, its exchange with the live wallpaper, the widget provider
 * and what the first start leaves behind, each test against the Robolectric application cast to
 * Kernel. Broadcasts go through a helper that sends them and then idles the main looper, so
 * receivers have run before any assertion. Broadcasts the app itself sends are read back from the
 * shadow application's record, which also holds those sent while the application started. Several
 * tests use helpers of Device, LocationsManagerTest and WeatherServiceTest to load weather and to
 * read the last wallpaper or Unity message.
 */
package com.torlatra.weather3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.WindowManager;

import com.torlatra.weather3d.data.ConfigParams;
import com.torlatra.weather3d.data.LocationInfo;
import com.torlatra.weather3d.utils.Network;
import com.torlatra.weather3d.wp.DataExchange;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The receivers, the wallpaper bridge and the first start after install.
 */
@RunWith(W3DTestRunner.class)
public class ReceiversTest {

    /**
     * The application under test; the cast in setUp fails unless the runner's application class is
     * Kernel.
     */
    private Kernel _Kernel;

    @Before
    public void setUp() {
        _Kernel = (Kernel) RuntimeEnvironment.getApplication();
    }

    private void broadcast(Intent intent) {
        _Kernel.sendBroadcast(intent);
        // Robolectric queues broadcast delivery on the main looper, so without idling it the
        // receivers would not yet have run when the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts every broadcast the application has sent so far that has the wallpaper action and a
     * message extra equal to the given text. Broadcasts from application start are included, so a
     * count of 1 can come from the start alone.
     */
    private int sent_to_wallpaper(String message) {
        int count = 0;
        for (Intent intent : shadowOf(_Kernel).getBroadcastIntents()) {
            count += "com.torlatra.weather3d.intent2lwp".equals(intent.getAction()) && message.equals(intent.getStringExtra("message")) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void bootArmsTheAlarmAtTheStoredInterval() {
        // 21600000 ms is 6 hours; the alarm armed on boot must repeat at this stored value.
        _Kernel.getSettingsManager().setValue(ConfigParams.SERVICE_LAUNCH_INTERVAL_MS, "21600000");
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AlarmManager am = (AlarmManager) _Kernel.getSystemService(Context.ALARM_SERVICE);
        assertEquals(21600000L, shadowOf(am).getNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void deskDockKeepsResumedScreenOnAndUndockClearsIt() {
        ActivityController<W3DActivity> controller = Robolectric.buildActivity(W3DActivity.class).setup();
        broadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_DESK));
        assertTrue(keeps_screen_on(controller.get()));
        broadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED));
        assertFalse(keeps_screen_on(controller.get()));

        // Once paused, the activity no longer reacts to a desk dock, so the flag stays clear after
        // the undock above.
        controller.pause();
        broadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_DESK));
        assertFalse(keeps_screen_on(controller.get()));
    }

    private static boolean keeps_screen_on(W3DActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void widgetCanBePlacedAndHandlesItsActions() {
        // createWidget places a widget of this provider with the given layout and returns its id;
        // finding the image view for that id shows the layout was inflated.
        int id = shadowOf(AppWidgetManager.getInstance(_Kernel)).createWidget(W3DPProviderInfo.class, R.layout.widget);
        assertNotNull(shadowOf(AppWidgetManager.getInstance(_Kernel)).getViewFor(id).findViewById(R.id.widget_image_view));
        // Each action goes straight to a fresh provider instance through onReceive, without
        // broadcast delivery; the log check below is the only result the test reads.
        new W3DPProviderInfo().onReceive(_Kernel, new Intent(W3DPProviderInfo.ACTION_WIDGET_CONTROL));
        new W3DPProviderInfo().onReceive(_Kernel, new Intent(W3DPProviderInfo.ACTION_UPDATE_WIDGET_CONTEXT));
        assertFalse(Kernel.getLog().contains("ERROR code 49"));
    }

    @Test
    public void installNoticeGoesOutOncePerBuild() {
        // The notice counted here went out during application start, before the test body ran; the
        // direct call below must not send a second one.
        assertEquals(1, sent_to_wallpaper("install"));
        DataExchange.notifyLWPThatApplicationIsInstalled(_Kernel);
        assertEquals(1, sent_to_wallpaper("install"));
    }

    @Test
    public void wallpaperRequestIsAnsweredWithSelectedWeather() throws Exception {
        Device.startWeatherApi();
        LocationInfo seoul = Device.listedCity("Seoul");
        Device.load(seoul);
        // Seoul is both loaded and stored as the selected location, so the reply to the
        // wallpaper's request can be built from stored weather.
        _Kernel.getSettingsManager().setValue(ConfigParams.SELECTED_LOCATION, LocationInfo.getSingleJsonLL(seoul));

        broadcast(new Intent(DataExchange.INTENT_FROM_LWP));
        // The reply is taken as the last intent the app sent to the wallpaper.
        Intent answer = LocationsManagerTest.last_wallpaper_intent();
        assertEquals("Seoul,South Korea", LocationInfo.parseSingleJsonLL(answer.getStringExtra("location")).LocationId);
        // The settings extra is a JSON object; with no language chosen, its language field reads
        // default.
        assertEquals("default", new JSONObject(answer.getStringExtra("settings")).getString("language"));
    }

    @Test
    public void withoutSelectionWallpaperGetsCurrentLocationWeather() throws Exception {
        Device.startWeatherApi();
        // The reply below is expected to resolve this fix, -33.9 and 151.2, to Sydney.
        Device.giveLocationFix(-33.9, 151.2);
        Device.load(new LocationInfo(2));
        // Clearing the record first leaves only what clearing the selection sends, so the last
        // wallpaper intent is the reply to that change.
        shadowOf(_Kernel).clearBroadcastIntents();
        // With an empty selection, the wallpaper is sent the current location's weather.
        new LocationsManager(_Kernel).setSelectedLocation("");

        Intent answer = LocationsManagerTest.last_wallpaper_intent();
        assertEquals("Sydney", LocationInfo.parseSingleJsonLL(answer.getStringExtra("location")).AreaName);
    }

    @Test
    public void firstStartStoresInstallTimeAndAsksForShortcut() {
        assertNotNull(_Kernel.getSettingsManager().getValue(ConfigParams.FIRST_INSTALLATION_TIME));
        List<Intent> sent = shadowOf(_Kernel).getBroadcastIntents();
        Intent shortcut = null;
        // Keeps the last shortcut request; if none was sent, shortcut stays null and the next line
        // fails the test with a NullPointerException.
        for (Intent intent : sent) {
            shortcut = "com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction()) ? intent : shortcut;
        }
        Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(W3DActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("3D Weather", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
    }

    @Test
    public void updateModeGatesTheNetwork() {
        ConnectivityManager cm = (ConnectivityManager) _Kernel.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile network, which counts as available under the default update mode.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
        assertTrue(Network.isNetworkAvailableForW3DOperations(_Kernel));
        // Mode 1 refuses mobile but, as the next check shows, still allows Wi-Fi; mode 0 then
        // refuses even Wi-Fi.
        _Kernel.getSettingsManager().setValue(ConfigParams.UPDATE_WEATHER_MODE, "1");
        assertFalse(Network.isNetworkAvailableForW3DOperations(_Kernel));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        assertTrue(Network.isNetworkAvailableForW3DOperations(_Kernel));
        _Kernel.getSettingsManager().setValue(ConfigParams.UPDATE_WEATHER_MODE, "0");
        assertFalse(Network.isNetworkAvailableForW3DOperations(_Kernel));
    }

    @Test
    public void unityMessagesAreDroppedWhileNoActivityIsResumed() {
        ActivityController<W3DActivity> controller = Robolectric.buildActivity(W3DActivity.class).setup();
        // This message is delivered while the activity is resumed; the one sent after the pause is
        // dropped, so exactly one message 2 is counted.
        W3DActivity.notifyUnity("2");
        controller.pause();
        W3DActivity.notifyUnity("2");
        assertEquals(1, WeatherServiceTest.unity_messages("2"));
    }
}
