/*
 * Checks the rules weather loading rests on through the application's own managers. It covers how
 * ProvidersManager counts failures and successes per provider and when it refuses one, how a
 * canceled request reports to its listener and what the free build allows. It also checks how
 * LocationDBManager answers lookups near registered points and how SettingsManager migrates
 * settings written by an old build. Most tests share the Kernel application's managers, while the
 * migration test builds a fresh SettingsManager whose constructor reads the preferences written
 * just before it.
 */
package com.torlatra.weather3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.torlatra.weather3d.data.ConfigParams;
import com.torlatra.weather3d.data.LocationDBManager;
import com.torlatra.weather3d.data.LocationInfo;
import com.torlatra.weather3d.data.ProvidersManager;
import com.torlatra.weather3d.data.ProvidersUtils;
import com.torlatra.weather3d.data.SettingsManager;
import com.torlatra.weather3d.utils.ContentDownloadTask;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The rules that weather loading rests on: provider failure counting, the location cache and the
 * settings migrations.
 */
@RunWith(W3DTestRunner.class)
public class RulesTest {

    private Kernel _Kernel;

    @Before
    public void setUp() {
        _Kernel = (Kernel) RuntimeEnvironment.getApplication();
    }

    @Test
    public void providerIsBlockedAfterSixFailuresUntilASuccess() {
        ProvidersManager pm = _Kernel.getProvidersManager();
        for (int i = 0; i < 4; i++) {
            pm.registerResult(3, false);
        }
        // After four failures provider 3 is still allowed; a fifth failure of 3 plus one of
        // provider 0 leave both refused.
        assertTrue(pm.askPermissionToUseProvider(3));
        pm.registerResult(3, false);
        pm.registerResult(0, false);
        assertFalse(pm.askPermissionToUseProvider(3));
        assertFalse(pm.askPermissionToUseProvider(0));
        // A success recorded for another provider does not unblock provider 3; only a success of 3
        // itself does.
        pm.registerResult(ProvidersManager.PROVIDER_WWO_PREMIUM, true);
        assertFalse(pm.askPermissionToUseProvider(3));
        pm.registerResult(3, true);
        assertTrue(pm.askPermissionToUseProvider(3));
    }

    /**
     * Counts the cancels a request reports.
     */
    private static final class CancelCounter implements ContentDownloadTask.INotificator {
        /**
         * Number of onCancel calls received; the test expects exactly one.
         */
        int _Cancels;

        @Override
        public void onContentDownloaded(String content) {
        }

        @Override
        public void onError(String errorMessage) {
        }

        @Override
        public void onCancel() {
            _Cancels++;
        }
    }

    @Test
    public void canceledRequestTellsItsListener() throws Exception {
        Device.startWeatherApi();
        CancelCounter listener = new CancelCounter();
        // The request is held until after the cancel; a cancel that races a running pool thread
        // makes the framework's AsyncTask report it twice.
        List<Runnable> held = new ArrayList<>();
        // The executor only collects the task's runnables, so nothing runs until the loop below.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ProvidersUtils.sendRequest("http://api.openweathermap.org/data/2.5/weather?q=Tokyo&units=metric&mode=json", listener).cancel(true);
        for (Runnable request : held) {
            request.run();
        }
        // AsyncTask delivers onCancelled on the main thread, so the looper must be idled before
        // the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, listener._Cancels);
    }

    @Test
    public void failuresWhileOfflineAreNotCounted() {
        ConnectivityManager cm = (ConnectivityManager) _Kernel.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means the device is offline; ten failures recorded then still
        // leave the provider usable, well past the count that blocks it in the first test.
        shadowOf(cm).setActiveNetworkInfo(null);
        ProvidersManager pm = _Kernel.getProvidersManager();
        for (int i = 0; i < 10; i++) {
            pm.registerResult(3, false);
        }
        assertTrue(pm.askPermissionToUseProvider(3));
    }

    @Test
    public void freeBuildUsesOpenWeatherOnly() {
        ProvidersManager pm = _Kernel.getProvidersManager();
        assertTrue(pm.askPermissionToUseProvider(ProvidersManager.PROVIDER_DEFAULT));
        assertTrue(pm.askPermissionToUseProvider(ProvidersManager.PROVIDER_ANY));
        assertFalse(pm.askPermissionToUseProvider(ProvidersManager.PROVIDER_WWO_PREMIUM));
        // A request for the premium provider resolves to provider 3, and there is no reserve
        // provider.
        assertEquals(3, ProvidersManager.getRealProviderIdEx(_Kernel, ProvidersManager.PROVIDER_WWO_PREMIUM));
        assertNull(ProvidersManager.getReserveWeatherProvider(_Kernel));
    }

    @Test
    public void locationCacheAnswersForTheSameGridCell() throws Exception {
        LocationDBManager db = _Kernel.getLocationDBManager();
        LocationInfo paris = new LocationInfo("2988507", "Paris", "France", null, 48.857, 2.352, 1.0, 3, true, null, 0, 0L);
        // Two points a tenth of a degree apart on both axes, registered to the same place.
        db.registerLocation(48.85, 2.35, paris);
        db.registerLocation(48.95, 2.45, paris);

        // Queries a few hundredths of a degree from either registered point find it. 48.75 at the
        // first point's longitude, a tenth of a degree south of it, finds nothing.
        assertEquals("2988507", db.getLocation(48.87, 2.31).LocationId);
        assertEquals("2988507", db.getLocation(48.99, 2.41).LocationId);
        assertNull(db.getLocation(48.75, 2.35));
        // After clearAll, even a query that matched before returns null.
        db.clearAll();
        assertNull(db.getLocation(48.87, 2.31));
    }

    @Test
    public void migrationsOfAnOldBuild() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_Kernel);
        // Raw preferences as an old build left them; commit writes them at once, so the
        // constructor below reads them.
        prefs.edit().clear()
                .putString("APP_AppBuild", "6")
                .putString("APP_ApsalarEnabled", "0")
                .putString("APP_ServiceLaunchIntervalMS", "3600000")
                .putString("APP_PrimaryProvider", "3")
                .commit();
        SettingsManager sm = new SettingsManager(_Kernel);

        // Each value is migrated: the build becomes 24, the disabled flag reads true, the 1-hour
        // interval (3600000 ms) is raised to 3 hours (10800000 ms), provider 3 is reset to 0, and
        // no install time is set.
        assertEquals(Integer.valueOf(24), sm.getValueAsInteger(ConfigParams.GLOBAL_APP_BUILD));
        assertEquals(Boolean.TRUE, sm.getBoolean(ConfigParams.APSALAR_ENABLED));
        assertEquals(Long.valueOf(10800000L), sm.getValueAsLong(ConfigParams.SERVICE_LAUNCH_INTERVAL_MS));
        assertEquals("0", sm.getValue(ConfigParams.ID_PRIMARY_PROVIDER));
        assertNull(sm.getValue(ConfigParams.FIRST_INSTALLATION_TIME));
    }

    @Test
    public void currentBuildKeepsItsSettings() {
        SettingsManager sm = _Kernel.getSettingsManager();
        assertNotNull(sm.getValue(ConfigParams.FIRST_INSTALLATION_TIME));
        sm.setValue(ConfigParams.ID_PRIMARY_PROVIDER, "3");
        // On the current build the stored value survives a new SettingsManager, unlike provider 3
        // in the old-build migration above.
        assertEquals("3", new SettingsManager(_Kernel).getValue(ConfigParams.ID_PRIMARY_PROVIDER));
    }
}
