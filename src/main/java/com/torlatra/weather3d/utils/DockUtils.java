/*
 * Dock helpers: read the current dock state from the sticky dock broadcast, classify a dock intent
 * as desk or not, and switch the window's keep-screen-on flag.
 */
package com.torlatra.weather3d.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.WindowManager;

import com.torlatra.weather3d.Kernel;

public final class DockUtils {
	
	public interface IOnDockStatusUpdate {
		public void onChangeDock(Context context, boolean docked);
	}
	
	public static boolean isDocked(Activity activity)
	{
		Kernel.logError(new String[] {"isDocked.1"});
		// A null receiver registers nothing; the call only returns the last sticky dock intent, or
		// null if none has been sent.
		Intent dock_intent = Kernel.app(activity).registerReceiver(null, new IntentFilter(android.content.Intent.ACTION_DOCK_EVENT));
		boolean bDocked = false;
		
		if (dock_intent == null)
		{
			Kernel.logError(new String[] {"isDocked.2"});
		}
		else
		{
			Kernel.logError(new String[] {"isDocked.3"});
			bDocked = checkDocked(dock_intent);
		}		
		
		return bDocked;
	}
	
	public static boolean checkDocked(Intent dock_intent)
	{
		// A missing extra reads as -1. Only the three desk states count, so a car dock or no dock
		// gives false.
		final int dockState = dock_intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);
		return (dockState == Intent.EXTRA_DOCK_STATE_DESK || dockState == Intent.EXTRA_DOCK_STATE_LE_DESK || dockState == Intent.EXTRA_DOCK_STATE_HE_DESK);
	}
	
	public static void setKeepScreenOn(Activity activity, boolean bOn)
	{
		Kernel.logInfo("setKeepScreenOn: " + bOn);
		if (bOn)
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
