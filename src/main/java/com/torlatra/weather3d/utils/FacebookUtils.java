/*
 * Opens a social page either in the installed native app or, failing that, in the browser. It
 * first asks the package manager whether the app's login activity can be resolved. If it can and
 * the package is found, it starts a profile view URI built from the numeric page id. If it can't,
 * it opens the page's web URL. bNewTask adds FLAG_ACTIVITY_NEW_TASK, which a non-Activity context
 * needs in order to start an activity.
 */
package com.torlatra.weather3d.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public final class FacebookUtils
{
	public static void openFacebook(Context context, long facebookPageUid, final String fbPageUrl, boolean bNewTask)
    {
    	Intent intent = new Intent();	
    	
    	intent.setClassName("com.facebook.katana", "com.facebook.katana.LoginActivity");
    			
    	intent.putExtra("extra_user_id", facebookPageUid);
    	if (bNewTask)
		{ 
			//in this case intent is from context, not from Activity 
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
    	intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    	 
    	// The intent built above only serves as this probe and is never started; a new ACTION_VIEW
    	// intent replaces it below.
    	List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);

    	if (list.size() == 0) 
    	{
    		//FacebookNative is not installed
    		open_fb_site(context, fbPageUrl, facebookPageUid);
    	}
    	else
    	{
    		try 
    		{
    			context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
    			
    			intent = new Intent (Intent.ACTION_VIEW,
    				Uri.parse("fb://profile/" + String.valueOf(facebookPageUid)));
    			
    			if (bNewTask)
    	        { 
    	            //in this case intent is from context, not from Activity 
    				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	        }
    	        	
    			context.startActivity(intent);
    		}
    		catch (PackageManager.NameNotFoundException e)
    		{
    			open_fb_site(context, fbPageUrl, facebookPageUid);
    		}
    	}
    }
	
	private static void open_fb_site(Context context, String fbPageUrl, long facebookPageUid) 
	{
    	// A trailing slash is added only when missing, so "…/page" becomes "…/page/" and "…/page/"
    	// stays as it is.
    	IntentUtils.openUrl(context, fbPageUrl.endsWith("/") ? fbPageUrl : ( fbPageUrl + "/" ), true);
	}
}
