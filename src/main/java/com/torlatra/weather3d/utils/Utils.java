/*
 * Small stateless helpers: null coalescing, the app's version and build from the package manager,
 * integer parsing, joining string arrays, cutting a string, and setting or testing bits in long
 * masks.
 */
package com.torlatra.weather3d.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class Utils 
{
	public static <T> T coalesce(T val0, T val1)
	{
		return (val0 != null) ? val0 : val1;
	} 
	
	public static String getAppVersion(Context context)
	{
		String result = "";

		try
		{
		   PackageManager localPackageManager = context.getPackageManager();
		   PackageInfo localPackageInfo = localPackageManager.getPackageInfo(context.getPackageName(), 0);
		   // For versionName "1.2" and versionCode 34 this gives "1.2.34"; any failure gives "".
		   result = localPackageInfo.versionName + "." + String.valueOf(localPackageInfo.versionCode); 
		}
		catch (Exception e)
		{
		}

		return result;
	}
	
	public static int getAppBuild(Context context)
	{
		int result = 0;
		
		try
		{
		   PackageManager localPackageManager = context.getPackageManager();
		   PackageInfo localPackageInfo = localPackageManager.getPackageInfo(context.getPackageName(), 0);
		   // Gives 0 on failure, which IPAddress reads as "no ban".
		   result = localPackageInfo.versionCode; 
		}
		catch (Exception e)
		{
		}

		return result;
	}
	
	
	public static int safeParseInt(String value)
	{
		if (value == null || value.length() == 0)
		{
			return 0;
		}
		
		// Only null and "" map to 0; other non-numeric text still throws NumberFormatException.
		return Integer.parseInt(value);
	}

	public static Integer tryParse(String text) 
	{
		try 
		{
			// Null input also throws NumberFormatException, so it returns null as well.
			return Integer.valueOf(text);
		}
		catch (NumberFormatException e) 
		{
			return null;
		}

	}
	

	public static String array2str(String[] data, int count)
	{
		String result;

		// A single element comes back with no newline, but with two or more each one gets a
		// newline: ["a","b"] gives "a\nb\n".
		if (count == 0)
		{
			result = "";
		}
		else
		if (count == 1)
		{
			result = data[0];
		}
		else
		{
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < count; ++i)
			{
				sb.append(data[i]).append('\n');
			}

			result = sb.toString();
		}

		return result;
	}

	public static String array2str(String[] messages)
	{
		return array2str(messages, messages.length);
	}
	
	// removes the 4 characters starting at offset
	public static String s2s(String url, int offset)
	{
		// s2s("abcdefgh", 2) gives "ab" + "gh" = "abgh".
		return url.substring(0, offset) + url.substring(offset + 4, url.length());
	}
	
	
	////------------ BIT OPERATIONS -------------------////
	public static boolean isBitChecked(final int bit, final long mask)
    {
    	// Bit indexes start at 0: bit 3 with mask 10 (binary 1010) gives 8 & 10 = 8, so true.
    	long index = (1 << bit);
    	
    	return (( index & mask ) != 0L);
     }
    	 
     public static long setBitValue(final int bit, final long srcMask, final boolean bSetChecked)
     {
        if (isBitChecked(bit, srcMask))
        {
       	 if (!bSetChecked)
       	 {
       		 // XOR runs only when the bit is set, so here it clears it: mask 10, bit 1 gives 10 ^
       		 // 2 = 8.
       		 return srcMask ^ (1 << bit);
       	 }
        }
        else //bit is not checked
        {
       	 if (bSetChecked)
       	 {
           		 return srcMask | (1 << bit);
       	 }
        }
        
        return srcMask;
     }
     
     public static boolean isFlagChecked(final long flag, final long mask)
     {
    	 // True if any bit of flag is set in mask.
    	 return (flag & mask) != 0;
     }

	/**
	 * Works like setBitValue but takes a ready mask value instead of a bit index.
	 */
	public static long setFlagValue(final long flag, final long srcMask, final boolean bSetChecked)
    {
        if (isFlagChecked(flag, srcMask))
        {
       	 	if (!bSetChecked)
       	 	{
       	 	 	return srcMask ^ flag;
       	 	}
        }
        else //flag is not checked
        {
       	 	if (bSetChecked)
       	 	{
           	 	return srcMask | flag;
       	 	}
        }
        
        return srcMask;
    }
     
     ////------------ BIT OPERATIONS -------------------////
}
