/*
 * Robolectric tests of PluginFacade built on a started W3DActivity. Each checks what a facade call
 * leaves behind: stored settings, window flags, the intent of the activity it started, broadcasts
 * to the wallpaper, dialogs, log lines and statistics log lines. Intents started through the
 * application context are read from the Kernel's shadow, and those started from the activity from
 * the activity's shadow. deviceFacts changes the JVM-wide default locale and time zone, so both
 * are saved when the class loads and put back after every test.
 */
package com.torlatra.weather3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.view.WindowManager;

import com.torlatra.weather3d.data.ConfigParams;
import com.torlatra.weather3d.data.LocationInfo;
import com.torlatra.weather3d.dbic.ApsalarStat;
import com.torlatra.weather3d.utils.TimeZoneUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(W3DTestRunner.class)
public class PluginFacadeTest {

    /**
     * Captured when the class loads, before any test changes the defaults.
     */
    private static final Locale LOCALE = Locale.getDefault();
    private static final TimeZone ZONE = TimeZone.getDefault();

    private Kernel _Kernel;
    private W3DActivity _Activity;
    private PluginFacade _Facade;

    @Before
    public void setUp() {
        _Kernel = (Kernel) RuntimeEnvironment.getApplication();
        _Activity = Robolectric.buildActivity(W3DActivity.class).setup().get();
        _Facade = new PluginFacade(_Activity);
    }

    @After
    public void tearDown() {
        // Restores the JVM-wide defaults, so later tests see the original locale and zone.
        Locale.setDefault(LOCALE);
        TimeZone.setDefault(ZONE);
    }

    private Intent next_from_app() {
        // Only intents started through the application context land here, not those started from
        // _Activity.
        return shadowOf(_Kernel).getNextStartedActivity();
    }

    private static Intent chosen(Intent chooser) {
        // Checks that the outer intent is a chooser, then returns the intent it wraps.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void configurationIsStoredAndApplied() throws Exception {
        _Facade.setConfigurationParam(_Activity, ConfigParams.TUTORIAL_SHOWN, "1");
        assertEquals("1", _Facade.getConfigurationParam(ConfigParams.TUTORIAL_SHOWN));
        // With no language stored, the test expects en_US under the runner's default locale.
        assertEquals("en_US", _Facade.getConfigurationParam(ConfigParams.GLOBAL_LANGUAGE));

        _Facade.setConfigurationParam(_Activity, ConfigParams.HIDE_STATUS_BAR, "1");
        // Runs the queued main-thread work, so the window flag is applied before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((_Activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void unitsChangeSendsWallpaperTheSelectedWeather() throws Exception {
        Device.startWeatherApi();
        LocationInfo tokyo = Device.listedCity("Tokyo");
        Device.load(tokyo);
        // Tokyo must have weather and be selected, so the units change has something to send.
        new LocationsManager(_Kernel).setSelectedLocation(LocationInfo.getSingleJsonLL(tokyo));

        _Facade.setConfigurationParam(_Activity, ConfigParams.METRIC_UNITS, "0");
        // The units change sends the selected city's weather to the wallpaper together with the
        // new settings.
        Intent sent = LocationsManagerTest.last_wallpaper_intent();
        assertEquals("Tokyo,Japan", LocationInfo.parseSingleJsonLL(sent.getStringExtra("location")).LocationId);
        assertEquals("0", new JSONObject(sent.getStringExtra("settings")).getString("metric"));
        assertNotNull(sent.getStringExtra("weather"));
    }

    @Test
    public void linksOpenOtherApps() throws Exception {
        _Facade.openUrl("http://example.org/page");
        assertEquals("http://example.org/page", next_from_app().getDataString());

        _Facade.openFacebookPage(12345L, "http://facebook.example/w3d");
        // The expected address is the given page URL with a slash appended.
        assertEquals("http://facebook.example/w3d/", next_from_app().getDataString());

        _Facade.openCalendar("2026-12-24");
        // The day is parsed with the same pattern in the default zone, so both sides give the same
        // milliseconds.
        long day = new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-24").getTime();
        assertEquals(Uri.parse("content://com.android.calendar/time/" + day), next_from_app().getData());
        try {
            // A day in any other format makes openCalendar throw java.text.ParseException to the
            // caller.
            _Facade.openCalendar("24.12.2026");
            throw new AssertionError("no ParseException");
        } catch (ParseException expected) {
        }

        _Facade.openAlarmClock();
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, next_from_app().getAction());
        _Facade.openLocationSystemSettings(_Kernel);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next_from_app().getAction());
    }

    @Test
    public void wallpaperOpensStorePageUntilInstalled() {
        // Without the wallpaper package installed, openWallpaper opens its store page instead.
        assertFalse(_Facade.isWallpaperInstalled());
        _Facade.openWallpaper();
        assertEquals("market://details?id=com.torlatra.lwp", next_from_app().getDataString());

        PackageInfo lwp = new PackageInfo();
        lwp.packageName = "com.torlatra.lwp";
        // Installing the package in the shadow package manager switches openWallpaper to the live
        // wallpaper chooser.
        shadowOf(_Kernel.getPackageManager()).installPackage(lwp);
        assertTrue(_Facade.isWallpaperInstalled());
        _Facade.openWallpaper();
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, next_from_app().getAction());
    }

    @Test
    public void mailAndSharingGoThroughChoosers() {
        // Mounted storage lets the temporary log file be created, and the logged line makes that
        // file non-empty.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Kernel.logInfo("a line for the log");

        _Facade.sendFeedbackByEmail(_Activity);
        Intent feedback = chosen(shadowOf(_Activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, feedback.getAction());
        assertEquals("3D Weather Feedback 2.4.24", feedback.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body starts with the separator and the device lines built by LogCollectorUtils.
        assertTrue(feedback.getStringExtra(Intent.EXTRA_TEXT).startsWith("\n\n\n---\nManufacturer: "));
        Uri log = feedback.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(log.getPath()).length() > 0);

        _Facade.collectAndSendLogFile(_Activity);
        Intent developmentLog = chosen(shadowOf(_Activity).getNextStartedActivity());
        assertEquals("W3D Development Log", developmentLog.getStringExtra(Intent.EXTRA_SUBJECT));
        assertNotNull(developmentLog.getParcelableExtra(Intent.EXTRA_STREAM));

        // The share is started through the application context, so it is read with next_from_app.
        _Facade.shareImage("/sdcard/shot.png", "My weather", "Look");
        Intent chooser = next_from_app();
        // The chooser title comes from the share_using string.
        assertEquals("Share using", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chosen(chooser);
        assertEquals(Uri.fromFile(new File("/sdcard/shot.png")), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Look", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void logCollectorDialogSendsTheLogOnOk() {
        _Activity.showLogCollectorDialog(_Activity);
        // The dialog is shown through the main looper, so the looper is idled before the dialog is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(_Activity.getString(R.string.log_collector_instruction), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling again lets the button's click handler start the mail chooser.
        shadowOf(Looper.getMainLooper()).idle();
        Intent mail = chosen(shadowOf(_Activity).getNextStartedActivity());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App version: 2.4.24"));
    }

    @Test
    public void statisticsReachApsalarOnlyOnceASessionStarted() throws Exception {
        // setUp has already started an activity, so the private static flag is reset by reflection
        // to test the state before a session starts.
        Field started = ApsalarStat.class.getDeclaredField("_SessionInitialized");
        started.setAccessible(true);
        started.setBoolean(null, false);
        // Before a session starts, an event writes nothing under the Apsalar log tag.
        _Facade.reportEvent0(7);
        assertTrue(ShadowLog.getLogsForTag("Apsalar").isEmpty());

        // Setting up another activity is expected to start the session, after which events reach
        // the log.
        Robolectric.buildActivity(W3DActivity.class).setup();
        _Facade.reportEvent1(7, "screen", "map");
        _Facade.reportEvent2(8, "city", "Tokyo", "units", "C");
        // The line lists "code" and the number, then each name and value pair in order.
        assertEquals("uevent [code, 7, screen, map]", last_apsalar_line(1));
        assertEquals("uevent [code, 8, city, Tokyo, units, C]", last_apsalar_line(0));
    }

    private static String last_apsalar_line(int fromEnd) {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Apsalar");
        // fromEnd 0 is the newest line, and 1 the one before it.
        return logs.get(logs.size() - 1 - fromEnd).msg;
    }

    @Test
    public void deviceFacts() {
        // Both the United States and Liberia are expected to default to non-metric units, and
        // Germany to metric.
        Locale.setDefault(Locale.US);
        assertFalse(_Facade.isDefaultUnitsIsMetric());
        Locale.setDefault(new Locale("en", "LR"));
        assertFalse(_Facade.isDefaultUnitsIsMetric());
        Locale.setDefault(Locale.GERMANY);
        assertTrue(_Facade.isDefaultUnitsIsMetric());

        // The system TIME_12_24 setting decides is24HourFormat.
        Settings.System.putString(_Kernel.getContentResolver(), Settings.System.TIME_12_24, "24");
        assertTrue(_Facade.is24HourFormat());
        Settings.System.putString(_Kernel.getContentResolver(), Settings.System.TIME_12_24, "12");
        assertFalse(_Facade.is24HourFormat());

        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // The offset is in hours with fractions, so Kolkata gives 5.5.
        assertEquals(5.5, _Facade.getLocatlUtcOffset(), 0.0001);
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Singapore"));
        assertEquals(8.0, _Facade.getLocatlUtcOffset(), 0.0001);
        assertEquals(8.0, TimeZoneUtils.getDefaultTimeZone(), 0.0001);
        assertEquals("com.torlatra.weather3d", _Facade.getPluginPackageName());
        assertFalse(_Facade.isPro());

        _Facade.sendMessageToLog("from unity");
        _Facade.moveTaskToBack(_Activity);
        // The trailing newline checks that each message ends its own line in getLog's text.
        assertTrue(Kernel.getLog().contains("from unity\n"));
        assertTrue(Kernel.getLog().contains("moveTaskToBack2\n"));
    }

    @Test
    public void purchaseResultsFallToTheActivity() {
        Intent purchase = new Intent("purchase");
        _Activity.startActivityForResult(purchase, 5);
        // Delivers result code 0 with an empty data intent for request code 5.
        shadowOf(_Activity).receiveResult(purchase, 0, new Intent());
        String log = Kernel.getLog();
        assertTrue(log.contains("onActivityResult(5,0,"));
        // The absent line shows the result reached the activity and not the purchase helper.
        assertFalse(log.contains("handled by IABUtil"));
    }
}
