/*
 * Acts as the process-wide hub. onCreate applies the stored language, arms the service alarm and
 * answers the wallpaper's weather requests. The getters hand every caller one shared instance of
 * each manager, created on first use under the object's lock. Log lines go both to Logcat and to a
 * static ring of the newest 500 lines, which getLog turns into the text attached to log e-mails.
 * Volatile flags and the dock handler carry state between the activity, the service and the
 * receivers, and the read-and-clear getters report each language or pro status change to a single
 * caller.
 */
package com.torlatra.weather3d;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import com.torlatra.weather3d.data.ConfigParams;
import com.torlatra.weather3d.data.IKernel;
import com.torlatra.weather3d.data.LocationDBManager;
import com.torlatra.weather3d.data.LocationInfo;
import com.torlatra.weather3d.data.LocationsConfigurationDB;
import com.torlatra.weather3d.data.ProvidersManager;
import com.torlatra.weather3d.data.SettingsManager;
import com.torlatra.weather3d.data.WeatherRepository;
import com.torlatra.weather3d.dbic.ApsalarStat;
import com.torlatra.weather3d.service.AlarmManagerUtils;
import com.torlatra.weather3d.service.WeatherService;
import com.torlatra.weather3d.utils.DockUtils;
import com.torlatra.weather3d.utils.DownloadManager;
import com.torlatra.weather3d.utils.StatusBarNotification;
import com.torlatra.weather3d.utils.Utils;
import com.torlatra.weather3d.wp.DataExchange;

import java.util.LinkedList;
import java.util.Locale;

import org.eclipse.jdt.annotation.Nullable;
import org.json.JSONException;

/**
 * The application object. It owns the managers (each made on first use), the log and the
 * process-wide flags that the activities, the service and the receivers share.
 */
public class Kernel extends Application implements IKernel {

	/**
	 * Logcat tag for every line written through the log methods below.
	 */
	private static final String TAG = "W3D";
	private static final int MAX_LOG_LINES = 500;
	/**
	 * Static, so lines logged from static helpers are kept without a Kernel reference; every
	 * access locks on this list itself.
	 */
	private static final LinkedList<String> _LogLines = new LinkedList<String>();

	private @Nullable SettingsManager _SettingsManager;
	private @Nullable WeatherRepository _WeatherRepository;
	private @Nullable DownloadManager _DownloadManager;
	private @Nullable ProvidersManager _ProvidersManager;
	private @Nullable LocationDBManager _LocationDBManager;
	private @Nullable LocationsConfigurationDB _LocationsConfigurationDB;

	/**
	 * Volatile so a handler set on one thread is seen by whichever thread reports a dock change.
	 */
	private volatile DockUtils.@Nullable IOnDockStatusUpdate _DockStatusHandler;
	/**
	 * Null until the first isProStatusWasChanged call, which only records the status.
	 */
	private @Nullable Boolean _LastProStatus;
	private volatile boolean _LanguageChanged = false;
	private volatile boolean _NotificationToUnityAboutChangeCurrentLocationAllowed = true;
	/**
	 * Read without locking by isUpdateWeatherServiceStarted; writes go through the synchronized
	 * setter.
	 */
	private volatile boolean _UpdateWeatherServiceStarted = false;

	/**
	 * Lets any Context, such as a service or a receiver, reach the single application object.
	 */
	public static Kernel app(Context context) {
		return context instanceof Kernel ? (Kernel) context : (Kernel) context.getApplicationContext();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		logInfo("Kernel.onCreate");
		// Runs first so the resources carry the chosen locale before anything later loads strings.
		apply_language();
		AlarmManagerUtils.startAlarmManagerForService(this);
		DataExchange.notifyLWPThatApplicationIsInstalled(this);
		// The live wallpaper asks for the weather through this broadcast.
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ApsalarStat.logEventWP();
				DataExchange.updateWeatherData(context);
			}
		}, new IntentFilter(DataExchange.INTENT_FROM_LWP));
	}

	//----
	// Managers
	//----

	@Override
	public synchronized SettingsManager getSettingsManager() {
		// Being synchronized, the getter builds exactly one instance even when the UI thread and
		// the service ask at the same moment; the other getters follow the same pattern.
		if (_SettingsManager == null) {
			_SettingsManager = new SettingsManager(this);
		}
		return _SettingsManager;
	}

	@Override
	public synchronized WeatherRepository getWeatherRepository() {
		if (_WeatherRepository == null) {
			try {
				_WeatherRepository = new WeatherRepository(this);
			} catch (JSONException ex) {
				logError(ex);
				throw new RuntimeException(ex);
			}
		}
		return _WeatherRepository;
	}

	@Override
	public synchronized DownloadManager getDownloadManager() {
		if (_DownloadManager == null) {
			_DownloadManager = new DownloadManager(this);
		}
		return _DownloadManager;
	}

	@Override
	public synchronized ProvidersManager getProvidersManager() {
		if (_ProvidersManager == null) {
			_ProvidersManager = new ProvidersManager(this);
		}
		return _ProvidersManager;
	}

	public synchronized LocationDBManager getLocationDBManager() {
		if (_LocationDBManager == null) {
			_LocationDBManager = new LocationDBManager(this);
		}
		return _LocationDBManager;
	}

	public synchronized LocationsConfigurationDB getLocationsConfigurationDB() {
		if (_LocationsConfigurationDB == null) {
			try {
				_LocationsConfigurationDB = new LocationsConfigurationDB(this);
			} catch (JSONException ex) {
				// Same as the repository: logged, rethrown unchecked, and built again on the next
				// call.
				logError(ex);
				throw new RuntimeException(ex);
			}
		}
		return _LocationsConfigurationDB;
	}

	//----
	// Log
	//----

	public static void logInfo(String message) {
		Log.i(TAG, message);
		keep_log_line(message);
	}

	public static void logError(Exception ex) {
		// String.valueOf gives the class name and message even when the exception has no message.
		Log.e(TAG, String.valueOf(ex), ex);
		// The kept copy holds the full stack trace, because the e-mailed log carries no Logcat
		// output.
		keep_log_line("ERROR " + Log.getStackTraceString(ex));
	}

	public static void logError(Exception ex, int code) {
		// Writes both forms, so the code is also reported through ApsalarStat.
		logError(ex);
		logError(code);
	}

	public static void logError(int code) {
		Log.e(TAG, "error code " + code);
		keep_log_line("ERROR code " + code);
		// Only the int overloads report to ApsalarStat; the Exception and String[] forms stay in
		// the logs.
		ApsalarStat.logEventError(code);
	}

	public static void logError(String[] lines) {
		String message = Utils.array2str(lines);
		Log.e(TAG, message);
		keep_log_line("ERROR " + message);
	}

	private static void keep_log_line(String line) {
		synchronized (_LogLines) {
			_LogLines.add(line);
			// Checked after each add, so the size never passes MAX_LOG_LINES; removeFirst drops
			// the oldest line from the head.
			if (_LogLines.size() > MAX_LOG_LINES) {
				_LogLines.removeFirst();
			}
		}
	}

	/**
	 * The kept log lines, oldest first, one a line.
	 */
	public static String getLog() {
		synchronized (_LogLines) {
			// The copy is taken under the lock, so a line added by another thread cannot change
			// the list mid-copy.
			return Utils.array2str(_LogLines.toArray(new String[_LogLines.size()]));
		}
	}

	//----
	// Dock
	//----

	public void setDockStatusHandler(DockUtils.@Nullable IOnDockStatusUpdate handler) {
		_DockStatusHandler = handler;
	}

	public void updateDockStatus(boolean docked) {
		// Read once into a local, so a concurrent setDockStatusHandler(null) between the check and
		// the call cannot cause a NullPointerException.
		DockUtils.IOnDockStatusUpdate handler = _DockStatusHandler;
		if (handler != null) {
			handler.onChangeDock(this, docked);
		}
	}

	//----
	// Pro status
	//----

	public boolean isProInstalled() {
		return Version.IS_PRO;
	}

	public synchronized boolean isProStatusWasChanged() {
		final boolean pro = isProInstalled();
		// Example: the first call with pro false records it and returns false. A later call that
		// sees true returns true and logs once, and the call after that returns false again.
		final boolean changed = _LastProStatus != null && _LastProStatus.booleanValue() != pro;
		_LastProStatus = pro;
		if (changed) {
			ApsalarStat.logProStatusChanged(pro);
		}
		return changed;
	}

	//----
	// Language
	//----

	public String getCurrentLanguage() {
		// "default" means no language was chosen and the system locale is used.
		return getSettingsManager().getValue(ConfigParams.GLOBAL_LANGUAGE, "default");
	}

	public String getCurrentLanguageWithRegion() {
		// Gives the applied locale with its region, such as en_US, while getCurrentLanguage gives
		// the stored setting.
		return getResources().getConfiguration().locale.toString();
	}

	public void onChangeLanguage() {
		apply_language();
		// Set after the locale is applied, so a reader of the flag already sees the new resources.
		_LanguageChanged = true;
	}

	public boolean getLanguageChangeStatus() {
		// The first caller after a change gets true; later callers get false until
		// onChangeLanguage runs again.
		final boolean changed = _LanguageChanged;
		_LanguageChanged = false;
		return changed;
	}

	@SuppressWarnings("deprecation")
	private void apply_language() {
		final String language = getCurrentLanguage();
		final Locale system = Locale.getDefault();
		Resources res = getResources();
		// A copy is edited, so the live Configuration is not changed before updateConfiguration
		// applies it.
		Configuration config = new Configuration(res.getConfiguration());
		// A chosen language keeps the system's region.
		config.locale = "default".equals(language) ? system : new Locale(language, system.getCountry());
		// Example: a stored "de" with system locale en_US gives de_US, while "default" keeps
		// en_US.
		res.updateConfiguration(config, res.getDisplayMetrics());
		logInfo("Kernel.apply_language: " + config.locale);
	}

	//----
	// Location and weather
	//----

	public com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo getCurrentLocation() {
		return new com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo(this);
	}

	/**
	 * WeatherService finds the current location on its own thread.
	 */
	public static void forceUpdateCurrentLocation(Kernel kernel) {
		kernel.startService(new Intent(kernel, WeatherService.class));
	}

	public void setNotificationToUnityAboutChangeCurrentLocationAllowed(boolean allowed) {
		_NotificationToUnityAboutChangeCurrentLocationAllowed = allowed;
	}

	public boolean getNotificationToUnityAboutChangeCurrentLocationAllowed() {
		return _NotificationToUnityAboutChangeCurrentLocationAllowed;
	}

	public boolean isUpdateWeatherServiceStarted() {
		return _UpdateWeatherServiceStarted;
	}

	/**
	 * Returns whether the flag changed, so a caller setting it true knows it got there first.
	 */
	public synchronized boolean setUpdateWeatherServiceStarted(boolean started) {
		// Example: going from false to true returns true, and a second true returns false, so of
		// two racing callers only one sees that it started the update.
		final boolean changed = _UpdateWeatherServiceStarted != started;
		_UpdateWeatherServiceStarted = started;
		return changed;
	}

	/**
	 * Shows the weather of the selected location. Null means the selection changed; a location
	 * other than the selected one changes nothing.
	 */
	public void updateStatusBarNotification(@Nullable LocationInfo location) {
		try {
			// When nothing is selected, or the selection is the special unknown entry, the
			// repository's current device location is used instead.
			LocationInfo selected = LocationsManager.getSelectedLocationAsLocation(this);
			if (selected == null || selected.SpecialLocation == LocationInfo.SPECIAL_UNKNOWN_ID) {
				selected = getWeatherRepository().getCurrentLocation();
			}
			// What is shown is always the resolved selected entry; the passed location only
			// decides whether to refresh.
			if (selected != null && (location == null || selected.isSameToLocation(location))) {
				StatusBarNotification.showNotification(this, W3DActivity.class, selected);
			}
		} catch (Exception ex) {
			// Any failure is only logged, and callers never see it.
			logError(ex);
		}
	}
}
