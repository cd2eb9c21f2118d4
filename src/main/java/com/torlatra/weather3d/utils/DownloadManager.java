/*
 * Fetches weather data, location search results, time zones and arbitrary URLs, each through a
 * fresh Downloader. A call with a non-zero cancelId registers its Downloader under that id while
 * it runs, so cancel from another thread can stop it. The entry is removed in finally, whether the
 * call returns or throws, and the map is guarded by locking on itself.
 */
package com.torlatra.weather3d.utils;

import android.util.SparseArray;

import com.torlatra.weather3d.Kernel;
import com.torlatra.weather3d.data.IKernel;
import com.torlatra.weather3d.data.LocationInfo;
import com.torlatra.weather3d.data.ProvidersFabricaUtils;
import com.torlatra.weather3d.data.ProvidersManager;
import com.torlatra.weather3d.data.WeatherData;
import com.torlatra.weather3d.dbic.ApsalarStat;
import com.torlatra.weather3d.providers.wwo.CityLocator;

import java.util.Date;
import java.util.List;

import org.eclipse.jdt.annotation.Nullable;

public class DownloadManager {
	private final IKernel _Kernel;
	/**
	 * Maps cancel ids to the Downloader of the call in flight; every access is inside a block
	 * synchronized on this map.
	 */
	private SparseArray<Downloader> _ListDownloaders = new SparseArray<Downloader>();
	private static int _CancelIdCounter = 999;
	
	public DownloadManager(IKernel kernel)
	{
		_Kernel = kernel;
	}
	
	/**
	 * A cancelId of 0 means the call is not registered and cannot be cancelled.
	 */
	public WeatherData downloadWeatherData(int providerId, LocationInfo location, int cancelId) throws Exception 
	{
		Downloader downloader = new Downloader();			
		if (cancelId != 0)
		{
			synchronized (_ListDownloaders) 
			{
				_ListDownloaders.append(cancelId, downloader);
			}
		}
		
		try {
			// The requested provider id is mapped to the one actually used. The URLs and the
			// stored WeatherData use the mapped id, while the statistics event gets the requested
			// one.
			int real_provider_id = ProvidersManager.getRealProviderIdEx((Kernel)_Kernel, providerId);
			Kernel.logInfo("DownloadManager.downloader.1");
			
			String[] surl = ProvidersFabricaUtils.getWeatherUrl(real_provider_id, location);
			
			ApsalarStat.logEventDownloadWeatherForecast(providerId, location);
			String[] results = downloader.downloadContent(_Kernel, surl);
			
			// Only the first result decides success. For example, two URLs giving {content, null}
			// still build and store WeatherData, while {null, content} returns null and stores
			// nothing.
			if (results.length != 0 && results[0] != null)
			{
				final WeatherData wdata = new WeatherData(new Date(), location, results, real_provider_id);
				_Kernel.getWeatherRepository().setWeatherData(location, wdata);				
				return wdata;
			}
			
			return null;
		}
		finally
		{
			if (cancelId != 0)
			{
				Kernel.logInfo("DownloadManager.downloader.7");
				synchronized (_ListDownloaders) 
				{
					_ListDownloaders.remove(cancelId);
				}
			}
		}
	} //downloadWeatherData
	
	
	public void cancel(int cancelId)
	{
		Kernel.logInfo("DownloadManager.cancel.1:" + cancelId);
		// The lookup happens under the lock, but cancel runs outside it, so the map is not held
		// while connections shut down.
		Downloader d;
		synchronized (_ListDownloaders) 
		{
			d = _ListDownloaders.get(cancelId);
		}
		
		if (d != null)
		{
			Kernel.logInfo("DownloadManager.cancel.2:" + cancelId);
			d.cancel();			
		}
		
		Kernel.logInfo("DownloadManager.cancel.3:" + cancelId);
	}
	
	public String findLocations(int providerId, LocationInfo location, int cancelId, Integer maxCountResults) throws Exception
	{
		Kernel.logInfo("DownloadManager.findLocations.1");
		ApsalarStat.logEventFindLocations(providerId, location, 0);
		String scontent = find_locations(providerId, location, cancelId, maxCountResults);
		
		final List<LocationInfo> results = ProvidersFabricaUtils.decodeLocationResultsEx(providerId, scontent);
		// A null or empty decode triggers one retry with the opposite provider, and the retry's
		// raw content is returned even if it also decodes to nothing.
		if (results == null || results.size() == 0)
		{
			ApsalarStat.logEventFindLocations(providerId, location, 1);
			//repeat with the opposite provider
			scontent = find_locations(ProvidersManager.getOppositeProvider(providerId), location, cancelId, maxCountResults);
		}
		
		return scontent;
	} //findLocations
	
	private String find_locations(int providerId, LocationInfo location, int cancelId, Integer maxCountResults) throws Exception
	{
		final Downloader downloader = new Downloader();
		
		if (cancelId != 0)
		{
			Kernel.logInfo("DownloadManager.findLocations.2");
			synchronized (_ListDownloaders) 
			{
				_ListDownloaders.append(cancelId, downloader);
			}
		}		
		
		try {
			final String surl = ProvidersFabricaUtils.getCityLocatorUrl(providerId, location, maxCountResults);
			Kernel.logInfo("DownloadManager.findLocations.3: " + surl);
			// A provider without a locator URL gives null instead of an exception.
			if (surl == null)
				return null;
			else
			{
				final String data = downloader.downloadContent(_Kernel, surl);
				return data;
			}
		}
		finally
		{
			if (cancelId != 0)
			{
				Kernel.logInfo("DownloadManager.findLocations.7");
				synchronized (_ListDownloaders) 
				{
					_ListDownloaders.remove(cancelId);
				}
			}
		}
	} //find_locations
	
	public @Nullable Double findTimeZoneUsingWWO(double longitude, double latitude, int cancelId, String locationId) throws Exception
	{
		Double result;
		final Downloader downloader = new Downloader();
		
		if (cancelId != 0)
		{
			Kernel.logInfo("DownloadManager.findLocations.2");
			synchronized (_ListDownloaders) 
			{
				_ListDownloaders.append(cancelId, downloader);
			}
		}
		
		try {
			final String surl = CityLocator.getTimeZoneURL(longitude, latitude);
			final String json = downloader.downloadContent(_Kernel, surl);
			// A null download gives a null offset. The statistics event is logged with the result
			// either way, but not if the download throws.
			result = (json == null) ? null : CityLocator.parseResultJsonForTimeZone(json);			
			ApsalarStat.logEventTimeZoneThroughWWO(longitude, latitude, result, locationId);
		}
		finally {
			if (cancelId != 0)
			{
				Kernel.logInfo("DownloadManager.findLocations.7");
				synchronized (_ListDownloaders) 
				{
					_ListDownloaders.remove(cancelId);
				}
			}
		}
		
		return result;
	}
	
	public String downloadUrl(String surl, int cancelId) throws Exception
	{
		Downloader downloader = new Downloader();			
		if (cancelId != 0)
		{
			synchronized (_ListDownloaders) 
			{
				_ListDownloaders.append(cancelId, downloader);
			}
		}
		
		try {
			ApsalarStat.downloadUrl(surl);
			return downloader.downloadContent(_Kernel, surl);
		} finally {
			if (cancelId != 0)
			{
				synchronized (_ListDownloaders) 
				{
					_ListDownloaders.remove(cancelId);
				}
			}
		}
	} //downloadUrl
	
	/**
	 * Synchronized on the class, so concurrent callers get distinct ids; the first id handed out
	 * is 1000.
	 */
	public static synchronized int generateCancelId()
	{
	    return ++_CancelIdCounter;
	}
}
