/*
 * Finds the device's external IP by asking a public web service, and limits how often that service
 * is asked. The error count, the build that was banned, the last request time and the last IP are
 * kept as one JSON string in the settings manager; the constructor loads it and save_json_myip
 * writes it back after every call. A request happens only if the network is up, no ban is stored
 * and at least a day has passed since the last one. Otherwise the cached IP, possibly null, is
 * returned.
 */
package com.torlatra.weather3d.utils;

import android.text.format.Time;

import com.torlatra.weather3d.Kernel;
import com.torlatra.weather3d.data.ConfigParams;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class IPAddress 
{
	/**
	 * Minimum whole hours between two requests; the previous IP is reused inside this window.
	 */
	private final static int MIN_HOURS_BETWEEN_REQUESTS = 24;	
	/**
	 * Consecutive failures that ban the service for the current build.
	 */
	private final static int MAX_COUNT_ERRORS = 3;
	
	private final Kernel _Kernel;
	
	private String _Ip;
	private int _CountErrors = 0;
	/**
	 * versionCode of the build that set the ban; 0 means no ban, so a build whose code reads as 0
	 * can't be told apart from no ban.
	 */
	private int _BuildForbidden = 0;
	private Time _LastAccess = null;
	
	public IPAddress(Kernel kernel)
	{
		_Kernel = kernel;
		
		// The stored JSON uses the keys "er", "bf", "last" and "ip", as written by save_json_myip.
		String json_myip = _Kernel.getSettingsManager().getValue(ConfigParams.ID_MY_IP_SERVICE_INFO);
		try
		{
			if (json_myip != null) 
			{
				JSONObject jmain = new JSONObject(json_myip);	
				
				String scount_errors = JsonUtils.get_safe(jmain, "er");
				if (scount_errors != null) 
				{
					_CountErrors = Integer.valueOf(scount_errors);
				}
				
				String build_forbidden = JsonUtils.get_safe(jmain, "bf");
				if (build_forbidden != null)
				{
					_BuildForbidden = Integer.valueOf(build_forbidden);
				}
				
				String last_access = JsonUtils.get_safe(jmain, "last");
				if (last_access != null)
				{
					_LastAccess = new Time();
					// Read in RFC 3339 form, which is the form format3339 writes on save.
					_LastAccess.parse3339(last_access);
				}
				
				_Ip = JsonUtils.get_safe(jmain, "ip");
			}
			
			int current_build = Utils.getAppBuild(kernel);
			// A stored ban applies only to the build that set it. A ban of an older build is lifted
			// with the error count and the last access, so the new build may request at once.
			if (_BuildForbidden != 0 && _BuildForbidden != current_build) //older build
			{
				_BuildForbidden = 0;
				
				_CountErrors = 0;
				_LastAccess = null;
			}
		}
		catch (Exception ex) 
		{
			// If the stored JSON is malformed, fields parsed before the failure keep their values
			// and the rest keep their defaults.
			Kernel.logError(ex);
		}
	}
	
	public String getExternalIpUsingExternalService()
	{
		try
		{
			if (!Network.isNetworkAvailable(_Kernel))
			{
				return null;
			}
			
			if (_BuildForbidden != 0)
			{
				return _Ip;
			}
			
			//if last previous access exist - allow access only with some period
			if (_LastAccess != null)
			{
				Time tnow = new Time();
				tnow.setToNow();
				// Whole hours, truncated: a gap of 23 h 59 min gives 23, which is under 24, so the
				// cached IP is returned.
				int hours_between_previous_access = (int) ( (tnow.toMillis(false) - _LastAccess.toMillis(false)) / 3600000L );
				if (hours_between_previous_access < MIN_HOURS_BETWEEN_REQUESTS)
				{
					return _Ip;
				}
			}
			
			if (_LastAccess == null)
			{
				_LastAccess = new Time();
			}
			// The time is stamped before the download, so a failed request also waits a full day
			// before the next try.
			_LastAccess.setToNow();
			
			Downloader downloader = new Downloader();
			HashMap<String, String> http_params = new HashMap<String, String>(1);
			http_params.put("http.useragent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:12.0) Gecko/20100101 Firefox/12.0");
			
			String content = downloader.downloadContent(_Kernel, "http://automation.whatismyip.com/n09230945.asp", http_params);
			
			// When no address is found in the content, parse_content throws, which counts as a
			// failure below.
			_Ip = parse_content(content);
			
			_CountErrors = 0;
		}
		catch (Exception ex)
		{
			Kernel.logError(ex);
			
			_CountErrors++;
			
			// An exact match fires only on the third consecutive failure; any success resets the
			// count to 0.
			if (_CountErrors == MAX_COUNT_ERRORS)
			{
				_BuildForbidden = Utils.getAppBuild(_Kernel);
			}
		}
		finally
		{
			// This also runs on the early returns above, so the state is saved on every call.
			save_json_myip();
		}
		
		return _Ip;
	}
	
	
	private String parse_content(String content)
	{
	    // The first run of four dot-separated digit groups wins; the octet values are not
	    // range-checked.
	    Pattern pattern = Pattern.compile("(\\d+\\.\\d+\\.\\d+\\.\\d+)"); 
	    Matcher matcher = pattern.matcher(content);

	    if (!matcher.find())
	    {	
	    	throw new RuntimeException("my ip");
	    }
	    
	    return matcher.group(0).toString();
	}
	
	private void save_json_myip()
	{
		try
		{
			JSONObject jmain = new JSONObject();

			jmain.put("er", _CountErrors);
			jmain.put("bf", _BuildForbidden);
			jmain.put("last", _LastAccess == null ? null : _LastAccess.format3339(false));
			jmain.put("ip", _Ip);
			_Kernel.getSettingsManager().setValue(ConfigParams.ID_MY_IP_SERVICE_INFO, jmain.toString());
		}
		catch (Exception ex) 
		{
			Kernel.logError(ex);
		}
	}
	
	/**
	 * Returns the first non-loopback address of the first interface that has one, which may be
	 * IPv6; returns null when none exists or enumeration fails.
	 */
	@Deprecated
	public static String getLocalIpAddress()
	{
	    try 
	    {
	        Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
	        while (en.hasMoreElements()) 
	        {
	            NetworkInterface intf = en.nextElement();
	            Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
	            while (enumIpAddr.hasMoreElements()) 
	            {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress()) 
	                {
	                    return inetAddress.getHostAddress();
	                }
	            }
	        }
	    } 
	    catch (SocketException ex) 
	    {
	    	Kernel.logError(ex);
	    }
	    return null;
	}
}
