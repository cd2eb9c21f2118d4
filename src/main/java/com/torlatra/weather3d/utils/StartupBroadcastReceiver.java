/*
 * On any broadcast routed to it, schedules the app's alarm for its background service and logs the
 * start and end of that work.
 */
package com.torlatra.weather3d.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torlatra.weather3d.Kernel;
import com.torlatra.weather3d.service.AlarmManagerUtils;

public class StartupBroadcastReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
	    Kernel.logInfo("StartupBroadcastReceiver.start");
	    
	    AlarmManagerUtils.startAlarmManagerForService(context);
	    
	    Kernel.logInfo("StartupBroadcastReceiver.end");
	}
}
