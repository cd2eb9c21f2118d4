/*
 * Wraps the app's default SharedPreferences and addresses values by integer keys, which
 * ConfigParams.getPrefName turns into preference names. Most values are stored as strings, and the
 * typed getters parse them, falling back to a default when the key is absent. Booleans written
 * through setBoolean are stored natively and read back with getBoolean. The constructor runs
 * on_application_version_update, which records first-launch data and applies one-time migrations
 * based on the previously stored build number, so reads made after construction already see those
 * changes.
 */
package com.torlatra.weather3d.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.Time;

import com.torlatra.weather3d.Kernel;
import com.torlatra.weather3d.utils.PackageReplacedReceiver;
import com.torlatra.weather3d.utils.Utils;

public class SettingsManager {
	private final Context _Context;
	private final ConfigParams _ConfigParams;
	private final SharedPreferences _Prefs;
	
	public SettingsManager(Context context) {
		_Context = context;
		_ConfigParams = new ConfigParams();
		_Prefs = PreferenceManager.getDefaultSharedPreferences(context);
		on_application_version_update();
	}
	
	/**
	 * commit writes synchronously, so the value is saved before the method returns. Passing null
	 * removes the key, which is how setValueAsInteger and setValueAsLong clear a value.
	 */
	public synchronized void setValue(int key, String value) {
		SharedPreferences.Editor e = _Prefs.edit();
		e.putString(_ConfigParams.getPrefName(key), value);
		e.commit();
	}

	/**
	 * Reads by raw preference name and skips the key mapping. A read error, such as the name
	 * holding a non-string value, is logged and yields null.
	 */
	public synchronized String getRowValue(String RowName) {
		String Result = null;
		try {
			Result = _Prefs.getString(RowName, null);
		} catch(Exception e) {
			Kernel.logError(e);
		}
		return Result;
	}
	
	public synchronized String getValue(int key) {
		String Result = null;
		try {
			Result = _Prefs.getString(_ConfigParams.getPrefName(key), null);
		} catch(Exception e) {
			Kernel.logError(e);
		}
		return Result;
	}
	
	public synchronized String getValue(int key, String DefaultValue) {
		String Result = null;
		try {
			Result = _Prefs.getString(_ConfigParams.getPrefName(key), DefaultValue);
		} catch(Exception e) {
			Kernel.logError(e);
		}
		return Result;
	}
	
	/**
	 * This method is not synchronized itself but reads through the synchronized getValue. A stored
	 * string that is not a number makes Integer.valueOf throw; the error is logged and null is
	 * returned, not DefaultValue.
	 */
	public Integer getValueAsInteger(int key, Integer DefaultValue) {
		Integer Result = null;
		try {
			final String string_val = getValue(key);
			if (string_val != null)
				Result = Integer.valueOf(string_val);
			else
				Result = DefaultValue;
		} catch(Exception e) {
			Kernel.logError(e);
		}
		return Result;
	}
	
	public Integer getValueAsInteger(int key) {
		return getValueAsInteger(key, null);
	}
	
	/**
	 * Here a boolean means an integer string where nonzero is true: "0" gives false and "5" gives
	 * true. A key written by setBoolean makes the string read fail, which is logged, and
	 * DefaultValue comes back.
	 */
	public boolean getValueAsBoolean(int key, boolean DefaultValue) {
		boolean Result = DefaultValue;
		Integer Value = getValueAsInteger(key);
		if (Value != null)
			Result = Value.intValue() != 0;
		return Result;
	}
	
	public void setValueAsInteger(int key, Integer value) {
		setValue(key, value == null ? null : String.valueOf(value));
	}
	
	public Long getValueAsLong(int key) {
		return getValueAsLong(key, null);
	}
	

	public Long getValueAsLong(int key, Long DefaultValue) {
		Long Result = null;
		try {
			final String string_val = getValue(key);
			if (string_val != null)
				Result = Long.valueOf(Integer.valueOf(string_val));
			else
				Result = DefaultValue;
		} catch(Exception e) {
			Kernel.logError(e);
		}
		return Result;
	}
	
	public void setValueAsLong(int key, Long value) {
		setValue(key, value == null ? null : String.valueOf(value));
	}
	
	public Object updateConfiguration() {
		return null;
	}
	
	private void on_application_version_update() {
		final int app_build = Utils.getAppBuild(_Context);
		// A missing build number reads as 0, which marks a first install.
		final long stored_build = getValueAsInteger(ConfigParams.GLOBAL_APP_BUILD, 0);
		if (app_build != stored_build) {
			if (stored_build == 0) {
				// Save first launch info.
				Time time = new Time();
				time.setToNow();
				String stime = time.format3339(false);
				setValue(ConfigParams.FIRST_INSTALLATION_TIME, stime);

				// Add launcher icon.
				PackageReplacedReceiver.addShortcut(_Context);
			}
			// Save current build.
			setValueAsInteger(ConfigParams.GLOBAL_APP_BUILD, app_build);
		}
		
		// Each migration step below runs when the stored build is below its threshold, including a
		// fresh install where stored_build is 0, so every step must tolerate missing values.
		if (stored_build < 7) {
			// Convert stored integer flag to boolean.
			Integer stat = getValueAsInteger(ConfigParams.APSALAR_ENABLED);
			if (stat != null) {
				SharedPreferences.Editor e = _Prefs.edit();
				// The old integer string is removed before putBoolean, because one name holds one
				// type and getBoolean would fail on the old value.
				e.remove(_ConfigParams.getPrefName(ConfigParams.APSALAR_ENABLED));
				e.commit();
				setBoolean(ConfigParams.APSALAR_ENABLED, stat != 0);
			}
		}
		
		// Update data in build 22.
		if (stored_build < 22) {
			Long LIntervalMS = getValueAsLong(ConfigParams.SERVICE_LAUNCH_INTERVAL_MS, ConfigParams.DefaultValues.ServiceLaunchIntervalMS);
			// Intervals under three hours (10,800,000 ms) are raised to exactly three hours; a
			// stored two-hour 7,200,000 becomes 10,800,000.
			if (LIntervalMS != null && LIntervalMS < 3 * 60 * 60 * 1000L) {
				SharedPreferences.Editor e = _Prefs.edit();
				e.remove(_ConfigParams.getPrefName(ConfigParams.SERVICE_LAUNCH_INTERVAL_MS));
				e.commit();
				setValueAsLong(ConfigParams.SERVICE_LAUNCH_INTERVAL_MS, 3 * 60 * 60 * 1000L);
			}
		}
		
		if (stored_build < 23) {
			Boolean apsalar_enabled = getBoolean(ConfigParams.APSALAR_ENABLED);
			// The flag is turned on when it was never set, or when it is off and the pro package
			// is not installed; a pro install keeps an explicit false.
			if (apsalar_enabled == null || !apsalar_enabled && !Kernel.app(_Context).isProInstalled())
				setBoolean(ConfigParams.APSALAR_ENABLED, true);
		}

		// Any earlier choice of primary provider is replaced by PROVIDER_DEFAULT, which
		// getRealProviderId maps to the default provider.
		if (stored_build < 24) {
			// Reset primary provider to default.
			setValue(ConfigParams.ID_PRIMARY_PROVIDER, String.valueOf(ProvidersManager.PROVIDER_DEFAULT));
		}
	}
	
	public boolean getNotificationAutoCancel() {
		return false;
	}

	public Boolean getBoolean(int key) {
		Boolean Result = null;
		try {
			// contains is checked first so that an absent key yields null instead of the false
			// fallback, which lets callers tell an unset value from false.
			if (_Prefs.contains(_ConfigParams.getPrefName(key)))
				Result = _Prefs.getBoolean(_ConfigParams.getPrefName(key), false);
		} catch (Exception e) {
			Kernel.logError(e);
		}
		return Result;
	}
	
	public void setBoolean(int key, boolean value) {
		SharedPreferences.Editor e = _Prefs.edit();
		e.putBoolean(_ConfigParams.getPrefName(key), value);
		e.commit();
		
	}
	
	public SharedPreferences getSharedPreferences() {
		return _Prefs;
	}
}
