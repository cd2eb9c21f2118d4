/*
 * Finds the device's current location, picks which known locations need fresh forecasts, and
 * downloads those forecasts from weather providers. makeServiceOperations drives the flow.
 * getCurrentLocation turns the last location fix into a location, taken from the location database
 * cache or else from a provider search whose result is then cached. getListLocationsForUpdate
 * compares each location's last request time with the period settings. Each chosen location is
 * then downloaded with a primary provider, falling back to a reserve one. Each provider call first
 * asks the providers manager for permission and afterwards reports success or failure to it.
 */
package com.torlatra.weather3d.service;

import android.content.Context;
import android.text.format.Time;

import com.torlatra.weather3d.Kernel;
import com.torlatra.weather3d.LocationsManager;
import com.torlatra.weather3d.data.FreeGeoIPUtils;
import com.torlatra.weather3d.data.IKernel;
import com.torlatra.weather3d.data.LocationInfo;
import com.torlatra.weather3d.data.ProvidersFabricaUtils;
import com.torlatra.weather3d.data.ProvidersManager;
import com.torlatra.weather3d.data.SettingsManagerUtils;
import com.torlatra.weather3d.data.WeatherData;
import com.torlatra.weather3d.utils.DateTimeUtils;
import com.torlatra.weather3d.utils.DownloadManager;
import com.torlatra.weather3d.utils.IPAddress;

import java.util.ArrayList;
import java.util.List;

public final class WeatherServiceUtils
{
	    
    /**
     * Called once for each location whose forecast download returned non-null data.
     */
    public static interface IOnWeatherUpdate {
		void onWeatherUpdated(Context context, LocationInfo location);
	}


	/***
     * Возвращает текущее местоположение пользователя
     */
    public static LocationInfo getCurrentLocation(
    				Context context, 
    				ProvidersManager providersManager,
    				DownloadManager downloadManager)
    {
        // Returns null until the location library has any fix. With coordinates, a location that
        // the database holds for them is returned with no network request.
        Kernel.logInfo("WeatherServiceUtils.getCurrentLocation.start");
        Kernel k = Kernel.app(context);
        
        int providerId = ProvidersManager.getPrimarySearchProvider(k);
        
        LocationInfo locationQuery = get_current_location_query(context, providerId);

        if (locationQuery == null)
        {
            Kernel.logInfo("WeatherServiceUtils.getCurrentLocation: no ip, no coordinates");
            return null;
        }
        
        // Only a query with both coordinates can be looked up in the cache; otherwise the provider
        // search runs.
        if (locationQuery.Latitude != null && locationQuery.Longitude != null) {

            LocationInfo cachedCurrentLocation = Kernel.app(context).getLocationDBManager().getLocation(
                    locationQuery.Latitude, locationQuery.Longitude);
            if (cachedCurrentLocation != null) return cachedCurrentLocation;
        }
        
        return makeQueryForLocation(context, providersManager, downloadManager, providerId, locationQuery);
    }
    
    /**
     * Only the first decoded result is used. It is marked current and stored under the query's
     * coordinates, so the next call with those coordinates finds it in the cache. Returns null
     * when permission is refused, when the response or the decoded list is null or empty, or when
     * any step throws.
     */
    private static LocationInfo makeQueryForLocation(Context context, ProvidersManager providersManager, 
    		DownloadManager downloadManager, int providerId, LocationInfo locationQuery)
    {
    	try
    	{    	
    		if (!providersManager.askPermissionToUseProvider(providerId)) return null;
    		
            String json;
            try
            {
               json = downloadManager.findLocations(providerId, locationQuery, 0, 1);
               providersManager.registerResult(providerId, true);
            }
            catch (Exception ex)
            {
            	providersManager.registerResult(providerId, false);
            	// The failure is recorded before rethrowing, so the outer catch logs it and the
            	// method returns null.
            	throw ex;
            }
                       
            Kernel.logInfo("WeatherServiceUtils.getCurrentLocation.jsonLL: " + json);

            if (json != null)
            {            	
            	List<LocationInfo> locations = ProvidersFabricaUtils.decodeLocationResultsEx(providerId, json);
            	if (locations == null || locations.size() == 0) return null;
            		
            	LocationInfo info = locations.get(0);
            	if (info != null)
            	{
            		Kernel.logInfo("WeatherServiceUtils.getCurrentLocation.setCurrent");
            		info.setCurrent(true);
            		Kernel.app(context).getLocationDBManager().registerLocation(locationQuery.Latitude, locationQuery.Longitude, info);	
            	}
            	return info;
            }        	        	
    	}
    	catch (Exception ex)
    	{
    		Kernel.logError(ex);
    	}
        
        return null;       
    }
    
    /**
     * The query carries the last latitude and longitude, the current UTC offset, the provider id,
     * the current flag and the last provider name. It is null until any location data has arrived.
     */
    private static LocationInfo get_current_location_query(Context context, int providerId)
    {
        Kernel.logInfo("WeatherServiceUtils.get_current_location_query.start");
        // Определяем местоположение пользователя на координатам
        com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo lli = Kernel.app(context).getCurrentLocation();
        
        assert lli != null;
        
        if (lli.anyLocationDataReceived()) {
                Kernel.logInfo("WeatherServiceUtils.get_current_location_query.1");
                return new LocationInfo(null, null, null, null, Double.valueOf(lli.lastLat), Double.valueOf(lli.lastLong), Double.valueOf(DateTimeUtils.getCurrentUtcOffset()), providerId, true, lli.lastProvider, 0, 0L);
        }
        
        return null;
    }

    /**
     * Builds a query with no coordinates that carries the external IP address. Returns null when
     * no address is obtained.
     */
    public static LocationInfo prepareLocationQueryByIp(Context context, int providerId)
    {
        IPAddress ip = new IPAddress(Kernel.app(context));
        String currentIp = ip.getExternalIpUsingExternalService();
        if (currentIp == null) return null;
        
        return new LocationInfo(null, null, null, null, null, null, Double.valueOf(DateTimeUtils.getCurrentUtcOffset()), providerId, true, currentIp, 0, 0L);
    }

    public static LocationInfo[] getListLocationsForUpdate(Context context,
    				IKernel kernel,
    				LocationInfo newCurrentLocation,
    				LocationInfo selectedLocation)
    {
        // One timestamp is taken for the whole pass, so every location is measured against the
        // same moment.
        Time now = new Time();
        now.setToNow();

        ArrayList<LocationInfo> tempList = new ArrayList<LocationInfo>();
        
        // newCurrentLocation can be null here, because getCurrentLocation returns null on several
        // paths.
        List<LocationInfo> locations = kernel.getWeatherRepository().getFullListLocations(newCurrentLocation);
        for (int i = 0; i < locations.size(); i++) {
            WeatherData wd = kernel.getWeatherRepository().getWeatherData(ProvidersManager.PROVIDER_ANY, locations.get(i));

            // A location with no stored weather from any provider always needs an update.
            if (wd == null) {
                tempList.add(locations.get(i));
                Kernel.logInfo("WeatherServiceUtils.getListLocationsForUpdate.2:" + locations.get(i).LocationId);
            } else {
                // The reference is the user's selected location, or the current location when none
                // is selected. Only the location matching it gets the user-configured period.
                if (is_update_required(context, now, wd, locations.get(i), selectedLocation == null ? newCurrentLocation : selectedLocation)) tempList.add(locations.get(i));
            }
        }

        Kernel.logInfo("WeatherServiceUtils.getListLocationsForUpdate.4: update is required for " + tempList.size() + " locations");
        LocationInfo[] list_for_update = new LocationInfo[tempList.size()];

        // The array is presized to the list's length, so toArray fills and returns that same
        // array.
        return tempList.toArray(list_for_update);
    }

    // returns true if update is required for the given location
    private static boolean is_update_required(Context context, Time now, WeatherData wd, LocationInfo location, LocationInfo selectedLocation) {

        // The selected location uses the configured check period. Any other location uses the
        // inactive-location period, chosen by whether it is current. An update is due only when
        // the elapsed time strictly exceeds the period. For example, with a 3,600,000 ms period,
        // 3,600,000 ms elapsed gives false and 3,600,001 gives true.
        Kernel.logInfo("is_update_required.1:" + location.LocationId + " " + location.AreaName);

        long diff_in_ms = DateTimeUtils.getDifferenceInMS(now, wd.RequestTime);

        Kernel.logInfo("is_update_required.2:" + diff_in_ms);

        if (!location.isSameToLocation(selectedLocation)) {
            Kernel.logInfo("is_update_required.5:");
        	if (diff_in_ms > SettingsManagerUtils.getCheckWeatherPeriodMS_ForInactiveLocations(location.IsCurrent)) {
                Kernel.logInfo("is_update_required.6:" + diff_in_ms + " " + location.LocationId);
            } else {
                Kernel.logInfo("update_NOT_required:" + diff_in_ms + " " + location.LocationId);
                return false;
            }
        } else {
            Kernel.logInfo("is_update_required.3:");
            if (diff_in_ms > SettingsManagerUtils.getCheckWeatherPeriodMS(context)) {
                Kernel.logInfo("is_update_required.4:");
            } else {
                Kernel.logInfo("update_NOT_required:" + diff_in_ms + " " + location.LocationId);
                return false;
            }
        }
        return true;
    }
 
    /***
     * Возвращает прогноз погоды
     * @param providerId					Used provider
     */
    public static WeatherData downloadWeatherForecast(
    				Context context, 
    				IKernel kernel, 
    				LocationInfo locationInfo,
    				int providerId,
    				int cancelId,
    				boolean ignoreProviderPermissions) throws Exception
    {       
    	// PROVIDER_ANY tries the primary weather provider first. It tries the reserve provider
    	// only when the primary returns null and a reserve is configured. An exception from the
    	// primary propagates and skips the reserve. Any other id is mapped through
    	// getRealProviderId and tried alone.
    	WeatherData wd;
    	
    	if (providerId == ProvidersManager.PROVIDER_ANY){
        	wd = downloadWeatherForecastFromProvider(context, kernel, 
        			locationInfo, ProvidersManager.getPrimaryWeatherProvider(Kernel.app(context)), cancelId, ignoreProviderPermissions);
        	if (wd == null){
        		Integer rProvID = ProvidersManager.getReserveWeatherProvider(Kernel.app(context));
        		if (rProvID != null)
        			wd = downloadWeatherForecastFromProvider(context, kernel, 
        				locationInfo, rProvID, cancelId, ignoreProviderPermissions);
        	}
    	}
    	else
        	wd = downloadWeatherForecastFromProvider(context, kernel, 
        			locationInfo, ProvidersManager.getRealProviderId(providerId), cancelId, ignoreProviderPermissions);
    	
    	return wd;
    }

    public static WeatherData downloadWeatherForecastFromProvider(
			Context context, 
			IKernel kernel, 
			LocationInfo locationInfo,
			int realProviderId,
			int cancelId,
			boolean ignoreProviderPermissions)  throws Exception
    {       
    	WeatherData wd;
    	ProvidersManager pm = kernel.getProvidersManager();
    	
    	// A null location gives null without downloading. So does a refused permission for the
    	// provider used, unless ignoreProviderPermissions is set.
    	if (locationInfo == null || (!ignoreProviderPermissions && !pm.askPermissionToUseProvider(realProviderId))) 
    		return null;
        try
        {
        	wd = Kernel.app(context).getDownloadManager().downloadWeatherData(realProviderId, locationInfo, 0);
        	// Success is recorded whenever the download does not throw, even if it returned null.
        	pm.registerResult(realProviderId, true);
        }
        catch (Exception ex)
        {
        	pm.registerResult(realProviderId, false);
        	// The failure is recorded before rethrowing, so the provider bookkeeping sees it and
        	// the caller still gets the exception.
        	throw ex;
        }
        return wd;
    }

    
    public static WeatherData downloadWeatherForecastAnyProvider(
			Context context, 
			IKernel kernel, 
			LocationInfo locationInfo)  throws Exception
    {
    	// Uses cancel id 0 and always enforces provider permissions.
    	return downloadWeatherForecast(context, kernel, locationInfo, ProvidersManager.PROVIDER_ANY, 0, false);
    }

    /**
     * getCurrentLocation can do network work, so this belongs on a background thread such as the
     * service's worker.
     */
    public static void makeServiceOperations(IKernel kernel, Context context, IOnWeatherUpdate notificator)
    {
	        LocationInfo current_location = getCurrentLocation(context, kernel.getProvidersManager(), kernel.getDownloadManager());
	        LocationInfo selected_location = LocationsManager.getSelectedLocationAsLocation(Kernel.app(context));
	        
	        LocationInfo[] registered_locations = getListLocationsForUpdate(context, kernel, current_location, selected_location);
	        for (LocationInfo location : registered_locations)
	        {
	        	// Each location is handled on its own: an exception is logged and the loop goes
	        	// on, so one failing location does not stop the rest. The notificator gets only
	        	// the location, not the downloaded data.
	        	try
        		{
		        	WeatherData wd = downloadWeatherForecastAnyProvider(context, kernel, location);
		        	
		        	if (wd != null && notificator != null)
		        	{
		        		notificator.onWeatherUpdated(context, location);
		        	}
        		}
	        	catch (Exception ex)
	        	{
	        		Kernel.logError(ex);
	        	}        	
	        }
    }

    // Определяет текущее местоположение пользователя используя ресурс freegeoip
    // Метод требует выполнения в отдельном потоке
    public static LocationInfo getCurrentLocationUsingFreeGeoIP(Kernel kernel) throws Exception
    {
    	// Every exception is caught and logged, including the rethrown download failure, so
    	// callers get null rather than an exception. The result is cached under the coordinates
    	// decoded from the response.
    	try
    	{
	    	ProvidersManager pm = kernel.getProvidersManager();
	    	
	    	if (!pm.askPermissionToUseProvider(ProvidersManager.PROVIDER_FREEGEOIP_NET)) return null;    	
	
	        String result = null;
	        
	        try
	        {  
	        	result = kernel.getDownloadManager().downloadUrl("http://freegeoip.net/json", 0);
	        	pm.registerResult(ProvidersManager.PROVIDER_FREEGEOIP_NET, true);
	        }
	        catch (Exception ex)
	        {
	        	pm.registerResult(ProvidersManager.PROVIDER_FREEGEOIP_NET, false);
	        	throw ex;
	        }
	        
	        if (result != null)
	        {	       
	        	// Decoding is tagged with the real id of the default provider, not with the geo-IP
	        	// provider's id.
	        	LocationInfo li = FreeGeoIPUtils.decodeJsonToLocation(ProvidersManager.getRealProviderId(ProvidersManager.PROVIDER_DEFAULT), result);
	        	if (li != null)
	        	{
	        		li.setCurrent(true);
	        		kernel.getLocationDBManager().registerLocation(li.Latitude, li.Longitude, li);
	        	}        		
	        	
	        	return li;
	        }
    	}
    	catch (Exception ex)
    	{
    		Kernel.logError(ex, 19);
    	}
        // Reached when permission is refused, when the download is null, or after a logged
        // exception.
        return null;
    }
 
  	
}
