/*
 * Gives time zone offsets in hours, either from the device default or from the public geonames web
 * service for given coordinates.
 */
package com.torlatra.weather3d.utils;

import com.torlatra.weather3d.Kernel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.Nullable;

public class TimeZoneUtils
{
	public static Double getDefaultTimeZone()
	{
		// Uses the standard offset in force now, so current daylight saving is ignored. For
		// example, 19800000 ms gives 5.5 hours.
		long millisOffsetToFixTimeZone = TimeZone.getDefault().getRawOffset();
		double hoursFromGreenwich = millisOffsetToFixTimeZone / 1000.0 / 60.0 / 60.0;
		return hoursFromGreenwich;
	}

	/**
	 * Returns null on any network or parse failure. A read error partway through is logged, and
	 * whatever text was already read is still parsed.
	 */
	public static @Nullable Double getTimeZoneFromGeonames(double longitude, double latitude)
	{
		try
		{
			URL timeZoneUrl = new URL(getGeonamesURL(longitude, latitude));
			InputStream input = timeZoneUrl.openConnection().getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(input)); 
			StringBuilder sBuf = new StringBuilder(); 
			String line = "";

			try
			{
				while ((line = reader.readLine()) != null)
				{
					// Lines are joined without newlines, which the tag regex below does not need.
					sBuf.append(line);
				}
			}
			catch (IOException e)
			{
				Kernel.logError(e, 23);
			}
			finally
			{
				try
				{
					input.close();
				}
				catch (IOException e)
				{
					Kernel.logError(e, 24);
				}
			}

			String sxml = sBuf.toString();
			
			if (sxml == null)
			{
				return null;
			}

			return extractTimeZoneFromGeonameResultXml(sxml);
		}
		catch (Exception e)
		{
			Kernel.logError(e, 26);

			return null;
		}		
	}

	/**
	 * Longitude comes first in the arguments but latitude first in the query, so callers must keep
	 * that order.
	 */
	public static String getGeonamesURL(double longitude, double latitude) throws UnsupportedEncodingException
	{
		return "http://ws.geonames.org/timezone?lat=" + latitude + "&lng=" + longitude + "&style=full";
	}

    public static @Nullable Double extractTimeZoneFromGeonameResultXml(String sxml)
    {	
    	// Reads only the first gmtOffset tag, case-insensitively and allowing spaces: "<gmtOffset>
    	// -3.5 </gmtOffset>" gives -3.5. A match like "1-2" fails Double.valueOf and yields null.
    	Pattern p = Pattern.compile("<gmtOffset>\\s*([-\\d\\.]+)\\s*</gmtOffset>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE );
    	Matcher m = p.matcher(sxml);
	    	
    	if (m.find())
    	{ 
    		String dest = m.group(1);
    		try 
    		{
    			return Double.valueOf(dest);
    		} 
    		catch (Exception e)
    		{
    			Kernel.logError(e, 25);
    		}
    	}
    	
    	return null; 
    }
}
