/*
 * Exercises the preferences screen W3DActivitySettings, built fresh before each test. The tests
 * set values on its ListPreference entries and read back the summaries, stored settings, alarm,
 * activity starts and Unity messages these changes produce. Values are durations in milliseconds,
 * update modes and provider ids, all as strings; the tests show which values the screen stores
 * unchanged and which it replaces.
 */
package com.torlatra.weather3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;

import com.torlatra.weather3d.data.ConfigParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(W3DTestRunner.class)
public class SettingsScreenTest {

    private Kernel _Kernel;
    private W3DActivitySettings _Screen;

    @Before
    public void setUp() {
        _Kernel = (Kernel) RuntimeEnvironment.getApplication();
        _Screen = Robolectric.buildActivity(W3DActivitySettings.class).setup().get();
    }

    @SuppressWarnings("deprecation")
    private Preference find(String key) {
        return _Screen.findPreference(key);
    }

    private String summary(String key) {
        // String.valueOf turns a null summary into the text null instead of throwing, so a missing
        // summary fails as a wrong value.
        return String.valueOf(find(key).getSummary());
    }

    @Test
    public void editSettingsOpensTheScreen() {
        W3DActivity activity = Robolectric.buildActivity(W3DActivity.class).setup().get();
        new PluginFacade(activity).editSettings(activity);
        // Idling lets anything editSettings posted to the main thread run before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(W3DActivitySettings.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void summariesShowStoredValuesAndVersion() {
        // Defaults: 10800000 ms shows as 3 hours and 3600000 ms as 1 hour.
        assertEquals("3 hours", summary("APP_ServiceLaunchIntervalMS"));
        assertEquals("1 hour", summary("APP_CheckCurrentLocationIntervalMS"));
        assertEquals("Always", summary("APP_UpdateMode"));
        assertEquals("Default/Open Weather", summary("APP_PrimaryProvider"));
        assertEquals("2.4.24", summary("VersionPrefUid"));
        assertFalse(find("APP_ApsalarEnabled").isEnabled());
    }

    @Test
    public void shortUpdateIntervalIsRaisedToThreeHoursAndAlarmRearmed() {
        ((ListPreference) find("APP_ServiceLaunchIntervalMS")).setValue("3600000");
        // 3600000 ms (1 hour) is stored as 10800000 ms (3 hours), and the summary follows the
        // stored value, not the chosen one.
        assertEquals(Long.valueOf(10800000L), _Kernel.getSettingsManager().getValueAsLong(ConfigParams.SERVICE_LAUNCH_INTERVAL_MS));
        assertEquals("3 hours", summary("APP_ServiceLaunchIntervalMS"));

        ((ListPreference) find("APP_ServiceLaunchIntervalMS")).setValue("21600000");
        assertEquals("6 hours", summary("APP_ServiceLaunchIntervalMS"));
        AlarmManager am = (AlarmManager) _Kernel.getSystemService(Context.ALARM_SERVICE);
        // Choosing 6 hours (21600000 ms) re-arms the repeating alarm at that interval.
        assertEquals(21600000L, shadowOf(am).getNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void otherChoicesAreKeptAndProOnlyProviderFallsBack() {
        ((ListPreference) find("APP_CheckCurrentLocationIntervalMS")).setValue("43200000");
        ((ListPreference) find("APP_UpdateMode")).setValue("1");
        ((ListPreference) find("APP_PrimaryProvider")).setValue("3");
        assertEquals("12 hours", summary("APP_CheckCurrentLocationIntervalMS"));
        assertEquals("On Wi-Fi only", summary("APP_UpdateMode"));
        // Provider 3 is kept and shown under its own name.
        assertEquals("Open Weather", summary("APP_PrimaryProvider"));

        ((ListPreference) find("APP_PrimaryProvider")).setValue("2");
        // Provider 2 is not kept: 0 is stored and the summary shows the default entry.
        assertEquals("0", _Kernel.getSettingsManager().getValue(ConfigParams.ID_PRIMARY_PROVIDER));
        assertEquals("Default/Open Weather", summary("APP_PrimaryProvider"));
    }

    @Test
    public void languageChangeRestartsScreenAndTellsUnityOnce() {
        ActivityController<W3DActivity> main = Robolectric.buildActivity(W3DActivity.class).setup();
        // The main activity is paused, so the Unity notice can only go out when it resumes.
        main.pause();
        ((ListPreference) find("APP_Language")).setValue("de");

        // Changing the language finishes the screen and starts it again.
        assertTrue(_Screen.isFinishing());
        assertEquals(W3DActivitySettings.class.getName(), shadowOf(_Screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("de_US", new PluginFacade(_Kernel).getConfigurationParam(ConfigParams.GLOBAL_LANGUAGE));
        main.resume();
        main.pause();
        main.resume();
        // Two resumes follow the change, but message 3 is counted once, so one language change
        // sends one notice.
        assertEquals(1, WeatherServiceTest.unity_messages("3"));
    }

    @Test
    public void blogAndProviderEntriesOpenTheirAddresses() {
        for (String key : new String[] {"BlogPrefUid", "pWWO", "pOW"}) {
            Preference preference = find(key);
            // Each entry's click listener is called directly; it must open a view intent whose
            // data equals the entry's summary.
            preference.getOnPreferenceClickListener().onPreferenceClick(preference);
            Intent opened = shadowOf(_Screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(summary(key), opened.getDataString());
        }
    }
}
