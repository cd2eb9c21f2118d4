/*
 * Runs one weather load through an AsyncDataLoader for a location given as JSON, and exposes its
 * status, result JSON and error code. The actor first offers cached data for an ordinary location.
 * Otherwise it resolves the current location when the query needs it, then downloads a forecast
 * for the fixed provider. Each instance loads only once.
 */
package com.torlatra.weather3d;

import android.content.Context;

import com.torlatra.weather3d.data.LocationInfo;
import com.torlatra.weather3d.data.WeatherData;
import com.torlatra.weather3d.service.WeatherServiceUtils;
import com.torlatra.weather3d.utils.AsyncDataLoader;
import com.torlatra.weather3d.utils.DownloadManager;
import com.torlatra.weather3d.utils.ExceptionDataLoading;

import org.json.JSONException;

public class WeatherLoader {

	private final Kernel _Kernel;
	private AsyncDataLoader _DataLoader;
	private int _LastError;
	private final LocationInfo _Query;
	private final int _ProviderId;
	
	public WeatherLoader(Context context, int providerId, String jsonLL) throws JSONException {
		super();
		_Kernel = Kernel.app(context);
		_LastError = 0;		
		_ProviderId = providerId;
		_Query = LocationInfo.parseSingleJsonLL(jsonLL);
	}
		
	public int loadData(boolean tryLoadExistData, int timeLimitMS) {
		// Generated per call, so the actor's cancelLoading targets only this load's downloads.
		final int cancel_id = DownloadManager.generateCancelId();
		
		// A second call is refused with a local error code rather than replacing the existing
		// loader.
		if(_DataLoader != null) {
			_LastError = 65548;
			return AsyncDataLoader.STATUS_FAILED;
		}
		
		_DataLoader = new AsyncDataLoader(new AsyncDataLoader.IActor() {
			@Override
			public String loadDataLongOperation() throws Exception {
				final LocationInfo current_location = _Kernel.getWeatherRepository().getCurrentLocation();
				// Detection is needed for an unknown special location, or when the query is the
				// current location itself.
				final boolean find_current_location_required = _Query.SpecialLocation == LocationInfo.SPECIAL_UNKNOWN_ID ||
						_Query.isSameToLocation(current_location);
				
				try {
					LocationInfo query = _Query;
					
					// try detect current location
					if(find_current_location_required) {
						LocationInfo loc = null;

						// Switched off while detecting and restored in the finally block on every
						// exit, including exceptions and early returns.
						_Kernel.setNotificationToUnityAboutChangeCurrentLocationAllowed(false);

						com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo info = new com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo(_Kernel);
						boolean any_current_location_known = info.anyLocationDataReceived();
						// Passes known location-library data to the receiver; its result decides
						// whether cached weather may be reused below.
						boolean new_data_were_downloaded = any_current_location_known ? LocationBroadcastReceiver.onUpdateCurrentLocation(_Kernel, info) : false;
						
						// Polls the repository up to 60 times, 500 ms apart, so at most about 30
						// seconds before the IP-based lookup fallback.
						for(int i=0;i<60;i++) {
							loc = _Kernel.getWeatherRepository().getCurrentLocation();							
							if (loc == null) {
								Thread.sleep(500);
							}
							else {
								break;
							}
						}
						if(loc==null) {
							// try to detect current location by FreeGEOIP service
							loc = WeatherServiceUtils.getCurrentLocationUsingFreeGeoIP(_Kernel);
						}
						if(loc == null) {
							// If neither source yields a location, the load ends with this error
							// code.
							throw new ExceptionDataLoading(65496);
						}

						// Try search exist data by current location
						if(new_data_were_downloaded) {
							WeatherData wd = _Kernel.getWeatherRepository().getWeatherData(_ProviderId, loc);
							if(wd != null) {
								return WeatherData.toJsonRW(wd);
							}
						}
						
						query = loc;
					}											
					
					WeatherData data = WeatherServiceUtils.downloadWeatherForecast(
							_Kernel, _Kernel, query, _ProviderId, cancel_id, true);
					
					if(data != null) {
						_Kernel.updateStatusBarNotification(data.Location);						
					}
					// A null download gives a null result; otherwise the status bar notification
					// is updated first.
					return data == null ? null : WeatherData.toJsonRW(data);
				}
				finally {
					if(find_current_location_required) {
						_Kernel.setNotificationToUnityAboutChangeCurrentLocationAllowed(true);
					}
				}
			}
			@Override
			public String getExistDataFastOperation() {
				// Only ordinary locations (SpecialLocation 0) get a cached fast result; special
				// ones always go to the long operation.
				if (_Query.SpecialLocation != 0) {
					return null;
				}
				
				String result = null;
				final WeatherData data = _Kernel.getWeatherRepository().getWeatherData(_ProviderId, _Query);
				if (data != null) {
					try {
						result = WeatherData.toJsonRW(data);
					} catch (JSONException e) {
						// A conversion failure is logged and treated as no cached data.
						Kernel.logError(e);
					}
				}
				return result;
			}
			@Override
			public void cancelLoading() {
				_Kernel.getDownloadManager().cancel(cancel_id);
			}
		});
		
		return _DataLoader.loadData(tryLoadExistData, timeLimitMS);
	}
	
	public void cancelLoading() {
		if(_DataLoader != null) {
			_DataLoader.cancelLoading();
		}
	}
	
	public int getStatus() {
		if(_DataLoader == null) {
			_LastError = 65547;
			return AsyncDataLoader.STATUS_FAILED;
		}
		return _DataLoader.getStatus();
	}

	public String getResults() {
		return _DataLoader == null ? null : _DataLoader.getResult();
	}

	public int getErrorCode() {
		// A code set by this class takes precedence over the loader's code.
		if(_LastError == 0 && _DataLoader != null) {
			return _DataLoader.getResultErrorCode();
		}
		
		return _LastError;
	}

	public String getErrorMessage() {
		// The loader's message is passed on only for error code 65497; in every other case this
		// returns null.
		return _LastError == 0 && _DataLoader != null && _DataLoader.getResultErrorCode() == 65497 ?
				_DataLoader.getResultErrorMessage() : null;		
	}
}
