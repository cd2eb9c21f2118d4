/*
 * Checks a cold launch of W3DActivity: the application is Kernel, the launch starts WeatherService
 * and arms an alarm, and a stored setting and a desk dock already in place show in the window
 * flags. A second test compares every field of the generated R classes with the id the packaged
 * resources give for the same name and type.
 */
package com.torlatra.weather3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;


import com.torlatra.weather3d.data.ConfigParams;
import com.torlatra.weather3d.service.WeatherService;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(W3DTestRunner.class)
public class StartTest {

    @Test
    public void launchStartsKernelServiceAlarmAndAppliesSettings() {
        Kernel kernel = (Kernel) RuntimeEnvironment.getApplication();
        kernel.getSettingsManager().setValue(ConfigParams.HIDE_STATUS_BAR, "1");
        // Sent sticky before the activity exists, so the dock state is already in place when the
        // activity starts.
        Intent dock = new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_DESK);
        kernel.sendStickyBroadcast(dock);

        ActivityController<W3DActivity> controller = Robolectric.buildActivity(W3DActivity.class).setup();
        W3DActivity activity = controller.get();

        assertTrue(activity.getApplication() instanceof Kernel);
        Intent service = shadowOf(kernel).getNextStartedService();
        assertNotNull(service);
        assertEquals(WeatherService.class.getName(), service.getComponent().getClassName());
        AlarmManager am = (AlarmManager) kernel.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(am).getNextScheduledAlarm());
        int flags = activity.getWindow().getAttributes().flags;
        // FLAG_FULLSCREEN follows from the stored hide-status-bar value 1, and FLAG_KEEP_SCREEN_ON
        // from the desk dock.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void everyResourceIdMatchesThePackagedResources() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                int id = context.getResources().getIdentifier(field.getName(), type.getSimpleName(), context.getPackageName());
                // The message names the resource, for example layout.widget, so a mismatch points
                // at the field.
                assertEquals(type.getSimpleName() + "." + field.getName(), field.getInt(null), id);
            }
        }
    }
}
