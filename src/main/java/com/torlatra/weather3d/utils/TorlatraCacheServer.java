/*
 * Downloads provider content and records a direct-provider access statistic. It also holds helpers
 * for a caching proxy: a ban-window test and a download that rewrites http URLs onto the cache
 * host.
 */
package com.torlatra.weather3d.utils;

import android.annotation.SuppressLint;
import android.net.http.AndroidHttpClient;
import android.text.format.Time;

import com.torlatra.weather3d.Kernel;
import com.torlatra.weather3d.data.ConfigParams;
import com.torlatra.weather3d.data.IKernel;
import com.torlatra.weather3d.dbic.ApsalarStat;

import java.io.IOException;

import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;

public final class TorlatraCacheServer
{
	/**
	 * 10800000 ms is three hours.
	 */
	private static final long BANNING_TIME_MS = 10800000L;
	private static final int CONNECTION_TIMEOUT_MS = 4000;
	private static final int SOCKET_TIMEOUT_MS = 5000;
	private static final String MF_CACHE_SERVER_URL = "http://cache.weatherapp.example/";
	
	/**
	 * Downloads url directly through DownloadUtils once the statistic is registered; exceptions
	 * from the download reach the caller.
	 */
	public static String downloadContent(IKernel kernel, AndroidHttpClient httpClient, HttpGet httpGet, String url) throws ParseException, IOException
	{
		kernel.getSettingsManager().getValue(ConfigParams.TORLATRA_CACHE_SERVER_STATUS);
		Time now = new Time();
		now.setToNow();
		
		ApsalarStat.registerDirectProviderAccess();
		
		return DownloadUtils.downloadContent(httpClient, httpGet, url);
	}
	
	private static boolean is_ban_expired(String serverStatus, Time now)
	{
		Time ban_time = new Time();
		// The status string must be a millisecond timestamp; other text makes Long.parseLong
		// throw.
		ban_time.set(Long.parseLong(serverStatus));
		
		return DateTimeUtils.getDifferenceInMS(now, ban_time) < BANNING_TIME_MS;
	}
	
	@SuppressLint("DefaultLocale")
	private static String download_content_from_cache_server (AndroidHttpClient httpClient, HttpGet httpGet, String url) throws ParseException, IOException
	{
		String result = null;
		
		try
		{
			String shttp = url.substring(0, 7);
			if (shttp.toLowerCase().equals("http://"))
			{
				String cache_url = MF_CACHE_SERVER_URL + url.substring(7, url.length());
				
				// These timeouts change the shared client's params, so later requests made with
				// the same client use them too.
				HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), CONNECTION_TIMEOUT_MS);
				HttpConnectionParams.setSoTimeout(httpClient.getParams(), SOCKET_TIMEOUT_MS);
				
				result = DownloadUtils.downloadContent(httpClient, httpGet, cache_url);
			}
		}
		catch (Exception e)
		{
			// Any failure, including a URL shorter than seven characters, is logged and gives
			// null.
			Kernel.logError(e, 8);
		}
		
		return result;
	}
}
