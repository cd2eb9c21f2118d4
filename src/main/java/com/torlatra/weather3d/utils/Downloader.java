/*
 * Wraps one AndroidHttpClient per instance for GET downloads, all routed through
 * TorlatraCacheServer.downloadContent. Each instance download method closes the client in finally,
 * so an instance serves a single download call. cancel shuts the client's connections down from
 * another thread, and the static helpers use either a client the caller gives or one of their own.
 */
package com.torlatra.weather3d.utils;

import android.net.http.AndroidHttpClient;

import com.torlatra.weather3d.Kernel;
import com.torlatra.weather3d.data.IKernel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.eclipse.jdt.annotation.Nullable;

public class Downloader {	
	private final AndroidHttpClient _Client;
	/**
	 * Keeps the connection manager from being shut down twice.
	 */
	private boolean _Canceled = false;
	
	public Downloader()
	{
		_Client = AndroidHttpClient.newInstance("Android"); 
	}			
	
	public String downloadContent(IKernel kernel, String url, @Nullable HashMap<String, String> httpParams) throws Exception 
	{
		try {
		    final HttpGet get_request = new HttpGet(url);
		    
		    if (httpParams != null)
		    {
		    	// The parameters are set on the client's shared params, not on this one request.
		    	for (Map.Entry<String, String> kvp : httpParams.entrySet())
		    		_Client.getParams().setParameter(kvp.getKey(), kvp.getValue());		    	
		    }
		    
		    return TorlatraCacheServer.downloadContent(kernel, _Client, get_request, url);
		} finally {
		    _Client.close();
		}
	} //downloadContent
	
	/**
	 * Fetches each non-null URL in order into the same index, and a null URL leaves null there.
	 * The first exception stops the loop and propagates after the client is closed.
	 */
	public String[] downloadContent(IKernel kernel, String[] url, @Nullable HashMap<String, String> httpParams) throws Exception 
	{
		final String[] results = new String[url.length];
		
		try {
			for (int i = 0; i < url.length; ++i)
			{
				if (url[i] != null)
				{
				    final HttpGet get_request = new HttpGet(url[i]);
				    
				    if (httpParams != null)
				    {
				    	for (Map.Entry<String, String> kvp : httpParams.entrySet())
				    		_Client.getParams().setParameter(kvp.getKey(), kvp.getValue());
				    }
				    
				    results[i] = TorlatraCacheServer.downloadContent(kernel, _Client, get_request, url[i]);
				}
			}
		} finally {
		    _Client.close();
		}
		
		return results;
	} //downloadContent
	
	public @Nullable String downloadContent(IKernel kernel, String url) throws Exception {
		return downloadContent(kernel, url, null);
	}
	
	public String[] downloadContent(IKernel kernel, String[] url) throws Exception {
		return downloadContent(kernel, url, null);
	}
	
	public static String downloadContent(IKernel kernel, AndroidHttpClient client, HttpGet request, String url) throws ParseException, IOException 
	{
		return TorlatraCacheServer.downloadContent(kernel, client, request, url);
	}
	
	public static String downloadContentStatic(IKernel kernel, String url) throws ParseException, IOException 
	{
		Kernel.logInfo("Downloader.downloadContentDirect:" + url);
		AndroidHttpClient client = AndroidHttpClient.newInstance("Android"); 		
		try {
			final HttpGet get_request = new HttpGet(url);		    
		    return TorlatraCacheServer.downloadContent(kernel, client, get_request, url);
		} finally {
			client.close();
		}
	}
	
	public void cancel() {
		try {
			if (!_Canceled)
			{
				Kernel.logInfo("Downloader.cancel");
				// Shutting down the connection manager closes its connections, which cuts off a
				// download in progress on another thread.
				_Client.getConnectionManager().shutdown();
				_Canceled = true;
			}			
		}
		catch (Exception e) 
		{
			Kernel.logError(e, 10);
		}
		
		// The client is closed whether shutdown succeeded, failed or had already run.
		_Client.close();
	}
}
