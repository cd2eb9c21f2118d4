package com.torlatra.weather3d.data;

import android.content.Context;
import android.text.format.Time;

import com.torlatra.weather3d.Kernel;
import com.torlatra.weather3d.dbic.ApsalarStat;
import com.torlatra.weather3d.utils.DateTimeUtils;
import com.torlatra.weather3d.utils.Network;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provider ids, plus a persisted failure counter for each provider that blocks requests to it for
 * a while after repeated errors.
 */
public final class ProvidersManager {
	public static final int PROVIDER_WWO_FREE = 1;
	public static final int PROVIDER_WWO_PREMIUM = 2;
	public static final int PROVIDER_OPENWEATHER = 3;
	/**
	 * The ids 0 and 999 are wildcards that getRealProviderId resolves; they are never a concrete
	 * provider.
	 */
	public static final int PROVIDER_FREEGEOIP_NET = 1024;
	public static final int PROVIDER_ANY = 999;
	public static final int PROVIDER_DEFAULT = 0;
	
	/************************************************************************
	 * Get default provider ID.
	 */
	public static int getDefaultProviderId() {
		return PROVIDER_OPENWEATHER;
	}
	
	/************************************************************************
	 * Get provider ID which should be user by default.
	 */
	public static int getPreferableProviderId(Kernel app) {
		return PROVIDER_OPENWEATHER;
	}
	
	/************************************************************************
	 * If primary provider doesn't response we will try to ask second provider.
	 * It will be reserve.
	 * 
	 * If we are user free version then we will ask only OpenWeather provider.
	 */
	public static int getPrimaryWeatherProvider(Kernel app) {
		// Without the pro package only OpenWeather is used. Otherwise the stored choice is used,
		// and it may be a wildcard id that callers must resolve.
		return app.isProInstalled() == false ?
				ProvidersManager.PROVIDER_OPENWEATHER :
				app.getSettingsManager().getValueAsInteger(ConfigParams.ID_PRIMARY_PROVIDER, getPreferableProviderId(app)).intValue();
	}
	
	/************************************************************************
	 * If primary will not be reachable we will be use second provider.
	 */
	public static Integer getReserveWeatherProvider(Kernel app) {
		// Free installs get no fallback provider.
		if (app.isProInstalled() == false)
			return null;
		
		int primary = getPrimaryWeatherProvider(app);
		// Any primary other than WWO premium, wildcards included, gets WWO premium as reserve.
		return primary == PROVIDER_WWO_PREMIUM ? PROVIDER_OPENWEATHER : PROVIDER_WWO_PREMIUM;
	}
	
	public static int getPrimarySearchProvider(Kernel app) {
		// Now use same provider as for search.
		return app.isProInstalled() == false ?
				ProvidersManager.PROVIDER_OPENWEATHER :
				app.getSettingsManager().getValueAsInteger(ConfigParams.ID_PRIMARY_PROVIDER, getPreferableProviderId(app)).intValue();
	}
	
	//
	// Store information about status each the providers.
	//

	private static class ProviderData {
		/**
		 * 0 means healthy. Each counted failure lowers it by one.
		 */
		public final int currentStatus;
		public final Date statusTimeStamp;
		public ProviderData() {
			currentStatus = 0;
			statusTimeStamp = null;		
		}
		public ProviderData(int status) {
			currentStatus = status;
			statusTimeStamp = new Date();
		}
		public ProviderData(int status, long timeStamp) {
			currentStatus = status;
			// A timestamp of 0 means none, matching how set_provider_data stores a null date.
			statusTimeStamp = timeStamp == 0 ? null : new Date(timeStamp);
		}
	}

	/**
	 * Status runs from 0 down to -(LIMIT_ERRORS + MAX_COEFF) = -9. The block lasts
	 * FORBIDDEN_TIME_MS * (-status - 5): zero at -5, one hour at -6, four hours at -9.
	 */
	private static final int LIMIT_ERRORS = 5;
	private static final int MAX_COEFF = 4;
	private static final int FORBIDDEN_TIME_MS = 1000 * 3600;
	
	private Kernel _Kernel;
	
	public ProvidersManager(Kernel app) {
		_Kernel = app;
	}
	
	public boolean askPermissionToUseProvider(int providerId) {
		try {
			final int real_provider_id = getRealProviderId(providerId);
			// The resolved id is checked, so free installs may use OpenWeather, wildcards
			// included, and are refused every other provider.
			if (real_provider_id != PROVIDER_OPENWEATHER && _Kernel.isProInstalled() == false)
				return false;
			
			synchronized(this) {
				final ProviderData data = get_provider_data(real_provider_id);
				if (data != null) {
					if (data.currentStatus > -LIMIT_ERRORS)
						return true; // Less than limit.
					
					if (data.statusTimeStamp != null) {
						Time now = new Time();
						now.setToNow();
						// The request is refused while the difference from the last failure time
						// is below the block window.
						if (DateTimeUtils.getDifferenceInMS(now, data.statusTimeStamp) < FORBIDDEN_TIME_MS * -(data.currentStatus + LIMIT_ERRORS))
							return false;
					}
				}
			}
		} catch (Exception e) {
			// On any error the request is allowed.
			Kernel.logError(e, 15);
		}
		return true;
	}
	
	public void registerResult(int providerId, boolean success) {
		synchronized(this) {
			providerId = getRealProviderId(providerId);
			final ProviderData data = get_provider_data(providerId);
			
			if (success) {
				// Success resets the status to 0, writing only if it changed.
				if (data.currentStatus != 0)
					set_provider_data(providerId, new ProviderData(0));
			} else {
				// Try one more time only if network is available.
				if (Network.isNetworkAvailable(_Kernel)) {
					// Failures while offline are not counted, so losing the connection does not
					// block a provider.
					int status = data.currentStatus - 1;
					// At the floor of -9 the status stays the same, but the timestamp is
					// refreshed, which restarts the block window.
					if (status >= -(MAX_COEFF + LIMIT_ERRORS)) {
						// The logged value is -(status + 5). For example, it is 1 at status -6.
						ApsalarStat.logEventProviderNegativeStatus(-(status + LIMIT_ERRORS));
						set_provider_data(providerId, new ProviderData(status));
					} else
						set_provider_data(providerId, new ProviderData(data.currentStatus));
				}
			}
		}
	}
	
	/**
	 * commonProviderId may be a wildcard; realProviderId must be concrete. DEFAULT matches only
	 * the default provider, and ANY matches everything.
	 */
	public static boolean providerEqual(int commonProviderId, int realProviderId) {
		assert realProviderId != PROVIDER_ANY;
		assert realProviderId != PROVIDER_DEFAULT;
		final boolean result;
		switch (commonProviderId) {
			case PROVIDER_DEFAULT:
				// Default provider disappears.
				result = realProviderId == ProvidersManager.getDefaultProviderId();
				break;
			case PROVIDER_ANY:
				// Any will be equal for everything.
				result = true;
				break;
			default:
				result = commonProviderId == realProviderId;
				break;
		}
		
		return result;
	}
	
	/**
	 * Both wildcards resolve to the default provider. Any other id, unknown ones included, is
	 * returned unchanged.
	 */
	public static int getRealProviderId(int commonProviderId) {
		final int result;
		switch (commonProviderId) {
			case ProvidersManager.PROVIDER_DEFAULT:
			case ProvidersManager.PROVIDER_ANY:
				// Link default provider id to real provider.
				result = getDefaultProviderId();
				break;
			default:
				result = commonProviderId;
				break;
		}
		return result;
	}
	
	public static int getOppositeProvider(int providerId) {
		providerId = getRealProviderId(providerId);
		// Wildcards resolve to OpenWeather first, so their opposite is WWO premium.
		return providerId == PROVIDER_OPENWEATHER ? PROVIDER_WWO_PREMIUM : PROVIDER_OPENWEATHER;
	}
	
	private ProviderData get_provider_data(int providerId) {
		// Load it from DB: each provider's data is kept under its id.
		String Data = load_providers_data().optString(String.valueOf(providerId), null);
		final ProviderData result;
		if (Data == null)
			result = new ProviderData();
		else {
			// Stored as "status;timestampMs", as written by set_provider_data.
			String[] StringData = Data.split(";");
			int CurrentStatus = Integer.valueOf(StringData[0]);
			long StatusTimeStamp = Long.valueOf(StringData[1]);
			result = new ProviderData(CurrentStatus, StatusTimeStamp);
		}
		
		return result;
	}
	
	public void set_provider_data(int providerId, ProviderData data) {
		// Store it to DB.
		long statusTimeStamp;
		if (data.statusTimeStamp == null)
			statusTimeStamp = 0;
		else
			statusTimeStamp = data.statusTimeStamp.getTime();
		
		int currentStatus = data.currentStatus;
		try {
			final JSONObject providers = load_providers_data();
			providers.put(String.valueOf(providerId), currentStatus + ";" + statusTimeStamp);
			_Kernel.getSettingsManager().setValue(ConfigParams.ID_LIST_PROVIDERS_JSON_PR, providers.toString());
		} catch (JSONException e) {
			Kernel.logError(e);
		}
	}
	
	private JSONObject load_providers_data() {
		try {
			return new JSONObject(_Kernel.getSettingsManager().getValue(ConfigParams.ID_LIST_PROVIDERS_JSON_PR, "{}"));
		} catch (JSONException e) {
			// Older builds kept one "status;timestampMs" for all providers; it is not carried over.
			return new JSONObject();
		}
	}
	
	public static int getRealProviderIdEx(Context context, int providerId) {
		final Kernel app = Kernel.app(context);
		final int providerId_correct = getRealProviderId(providerId);
		// Free installs cannot use WWO premium, so it is replaced by the preferable provider.
		if (providerId_correct == PROVIDER_WWO_PREMIUM && app.isProInstalled() == false)
			return ProvidersManager.getPreferableProviderId(app);
		return providerId_correct;
	}
}
