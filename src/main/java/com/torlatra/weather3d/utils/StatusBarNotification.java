/*
 * Shows the current weather of one location as a status bar notification and removes it again.
 * showNotification pulls compact current data from the weather repository, formats the temperature
 * in the units chosen in settings and passes the texts and icon to show_notification. That method
 * wraps a tap action in a back stack and posts the notification. All notifications share NOTIF_ID,
 * so each new one replaces the last and removeNotification clears it.
 */
package com.torlatra.weather3d.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.torlatra.weather3d.Kernel;
import com.torlatra.weather3d.W3DActivity;
import com.torlatra.weather3d.data.CompactWeatherData;
import com.torlatra.weather3d.data.ConfigParams;
import com.torlatra.weather3d.data.LocationInfo;
import com.torlatra.weather3d.data.ProvidersFabricaUtils;
import com.torlatra.weather3d.data.ProvidersManager;
import com.torlatra.weather3d.providers.wwo.WeatherCodes;

public final class StatusBarNotification
{
	/**
	 * Fixed id shared by notify and cancel.
	 */
	private final static int NOTIF_ID = 918771;
	
	private static void show_notification(Context context, Class<?> targetActivity, String tickerText, String titleWeather, String contextText, 
			String contentInfo, int ridSmallIcon, int ridLargeIcon, boolean autoCancel)
	{
		// The tap always opens W3DActivity; CLEAR_TOP with SINGLE_TOP reuses a running instance
		// instead of stacking a new one.
		Intent result_intent = new Intent(context, W3DActivity.class);
		result_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		Kernel.logInfo("show_notification.1");
		
		TaskStackBuilder stack_builder = TaskStackBuilder.create(context);
		
		Kernel.logInfo("show_notification.2");

		// The parent stack comes from targetActivity's declared parents, so Back from the opened
		// screen goes through them.
		stack_builder.addParentStack(targetActivity);
		stack_builder.addNextIntent(result_intent);
		
		Kernel.logInfo("show_notification.3");

		// FLAG_UPDATE_CURRENT keeps one pending intent for request code 0 and refreshes its extras
		// on each call.
		PendingIntent pending_intent = stack_builder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder =
		 new NotificationCompat.Builder(context);
		 
		Resources res = context.getResources();

		Notification notification = mBuilder
		 .setContentIntent(pending_intent)
		 .setSmallIcon(ridSmallIcon)
		 .setLargeIcon(BitmapFactory.decodeResource(res, ridLargeIcon))
		 .setTicker(tickerText)
		 .setWhen(System.currentTimeMillis())
		 .setAutoCancel(autoCancel)
		 .setContentTitle(titleWeather)
		 .setContentInfo(contentInfo)
		 .setContentText(contextText)
		 .build();
		
		// Makes the notification ongoing and not removable by the user's clear action.
		notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
			   		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		notificationManager.notify (NOTIF_ID, notification);
	}
	
	/**
	 * Shows the location's current weather from its stored forecast; nothing without one.
	 */
	public static void showNotification(Context context, Class<?> targetActivity, LocationInfo location)
	{
		Kernel kernel = Kernel.app(context);
		CompactWeatherData cwd = ProvidersFabricaUtils.extractCompactCurrentWeatherData(kernel.getWeatherRepository().getWeatherData(ProvidersManager.PROVIDER_ANY, location));
		if (cwd == null)
			return;
		
		final boolean metric = kernel.getSettingsManager().getValueAsBoolean(ConfigParams.METRIC_UNITS, true);
		// Fahrenheit is C * 9 / 5 + 32, then rounded; 20 °C shows as "20°C" or, with imperial
		// units, "68°F".
		final String temperature = Math.round(metric ? cwd.TemperatureC : cwd.TemperatureC * 9 / 5 + 32) + (metric ? "\u00B0C" : "\u00B0F");
		final int icon = WeatherCodes.weatherCode2Icon(cwd.WeatherCode);
		
		// The same weather icon serves as both the small and the large icon.
		show_notification(context, targetActivity, cwd.AreaName + " " + temperature, cwd.AreaName, temperature + ", " + cwd.WeatherDescription,
				cwd.ObservationTime, icon, icon, kernel.getSettingsManager().getNotificationAutoCancel());
	}
	
	public static void removeNotification(Context context)
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIF_ID);
	}
}
