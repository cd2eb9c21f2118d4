/*
 * Widget provider that defines the widget intent actions and extra keys used elsewhere, and leaves
 * update, delete and broadcast dispatch to the base AppWidgetProvider.
 */
package com.torlatra.weather3d;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class W3DPProviderInfo extends AppWidgetProvider {

	public static final int WIDGET_ID_UPDATE_ALL = -1;
	public static final String PARAM_WIDGET_ID = "com.torlatra.weather3d.appWidgetId";
	public static final String PARAM_SUBWIDGET_ID = "com.torlatra.weather3d.appSubWidgetId";
	public static final String PARAM_BACKUP_ID = "com.torlatra.weather3d.appBackupId";
	public static final String PARAM_WIDGET_POSITION = "com.torlatra.weather3d.widgetPos";
	public static final String ACTION_WIDGET_CONTROL = "com.torlatra.weather3d.WIDGET_CONTROL";
	public static final String ACTION_UPDATE_WIDGET_CONTEXT = "com.torlatra.weather3d.UPDATE_WIDGET_CONTEXT";
	public static final String URI_SCHEME = "com.torlatra.weather3d.AppWidgetProvider";
	public static final String PARAM_CONTACT_URI = "com.torlatra.weather3d.contactUri";
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any exception while reading the broadcast is logged and swallowed, so the base class
		// still dispatches it below.
		try {
			String action = intent.getAction();
			
			if(ACTION_WIDGET_CONTROL.equals(action)) {
				intent.getData();
			}
			else if(ACTION_UPDATE_WIDGET_CONTEXT.equals(action)){
				intent.getData();
			}
		}
		catch(Exception e) {
			Kernel.logError(e, 49);
		}
		
		// The base dispatch turns standard widget broadcasts into the onUpdate and onDeleted calls
		// above.
		super.onReceive(context, intent);
	}
}
