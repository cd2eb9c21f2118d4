/*
 * Schedules WeatherService to be started repeatedly by the system alarm service. The service
 * intent is wrapped in a PendingIntent and registered as an inexact repeating alarm. The alarm
 * fires first at once and then at the interval read from settings. No alarm is set for one
 * specific package name.
 */
package com.torlatra.weather3d.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.torlatra.weather3d.Kernel;
import com.torlatra.weather3d.data.SettingsManagerUtils;

public final class AlarmManagerUtils
{
	
	public static void startAlarmManagerForService(Context context)
	{
		Kernel.logInfo("startAlarmManagerForService.start");
        Intent intent = new Intent(context, com.torlatra.weather3d.service.WeatherService.class);
        PendingIntent pintent = PendingIntent.getService(context, 0, intent, 0);

        if (!context.getPackageName().equals("com.torlatra.facew3dp"))
        {
	        	AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	
		        // An equal PendingIntent is rebuilt on each call, so a new alarm replaces the
		        // earlier one. ELAPSED_REALTIME alarms do not wake a sleeping device.
		        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
		                   SystemClock.elapsedRealtime(),
		                   SettingsManagerUtils.getServiceLaunchIntervalMS(context),
		                   pintent);
        }


        Kernel.logInfo("startAlarmManagerForService.end");
	}
	
}
