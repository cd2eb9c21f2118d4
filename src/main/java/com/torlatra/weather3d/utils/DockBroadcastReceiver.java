/*
 * Receives dock broadcasts and passes whether the device sits in a desk dock to the application's
 * updateDockStatus. Any exception is logged with code 14, so onReceive does not throw.
 */
package com.torlatra.weather3d.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torlatra.weather3d.Kernel;

public class DockBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Kernel.logInfo("DockBroadcastReceiver.start");
			Kernel.app(context).updateDockStatus(DockUtils.checkDocked(intent));
			Kernel.logInfo("DockBroadcastReceiver.end");
		}
		catch (Exception e)
		{
			Kernel.logError(e, 14);
		}
	}
}
