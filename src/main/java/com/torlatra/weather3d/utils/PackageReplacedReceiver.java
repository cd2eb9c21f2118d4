/*
 * Asks the home-screen launcher to add a shortcut that opens this app's launch activity, using the
 * app name and icon. It sends an INSTALL_SHORTCUT broadcast rather than acting as a receiver.
 */
package com.torlatra.weather3d.utils;

import android.content.Context;
import android.content.Intent;

import com.torlatra.weather3d.Kernel;
import com.torlatra.weather3d.R;

public class PackageReplacedReceiver 
{
	public static void addShortcut(Context context)
	{
	    Intent shortcut_intent = new Intent();
	    
	    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    // NEW_TASK with CLEAR_TOP makes the shortcut bring the app's task forward, removing
	    // activities above the launch one.
	    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	   
	    shortcut_intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
	    
	    shortcut_intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
	   
	    Intent.ShortcutIconResource icon = 
	    		Intent.ShortcutIconResource.fromContext(Kernel.app(context), R.drawable.app_icon);

	    shortcut_intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

	    // Asks the launcher not to add a second shortcut when one with this name already exists.
	    shortcut_intent.putExtra("duplicate", false);
	    
	    shortcut_intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
	   
	    context.sendBroadcast(shortcut_intent);
	}
}
