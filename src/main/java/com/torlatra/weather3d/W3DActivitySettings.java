/*
 * Builds the settings screen. It fills the list preferences for update interval, location check
 * interval, update mode and primary provider, then keeps each preference's summary in step with
 * the stored setting. A change first refreshes that key's summary through update_values, which
 * also forces free installs back to allowed values. It then runs the key's side effect and logs
 * the new value. Resuming refreshes every summary at once.
 */
package com.torlatra.weather3d;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;

import org.eclipse.jdt.annotation.Nullable;

import com.torlatra.weather3d.data.ConfigParams;
import com.torlatra.weather3d.data.ProvidersManager;
import com.torlatra.weather3d.dbic.ApsalarStat;
import com.torlatra.weather3d.service.AlarmManagerUtils;
import com.torlatra.weather3d.utils.IntentUtils;
import com.torlatra.weather3d.utils.Utils;
import com.torlatra.weather3d.wp.DataExchange;

public class W3DActivitySettings extends PreferenceActivity
	implements OnSharedPreferenceChangeListener {

	/**
	 * Hour counts offered after the fixed 1-hour entry; the first of them, 2, is marked Pro-only
	 * along with 1 hour.
	 */
	private static final int[] hours = new int[] {2,3,6,9,12,24};
	private final String WWO_TITLE = "World Weather Online";
	private final String OW_TITLE = "Open Weather";

	/**
	 * Language that was active when the screen was created; a change to a different value restarts
	 * the screen.
	 */
	private String _LangOnStart;
	private ListPreference _PrefLanguage;
	/**
	 * Empty when Pro is installed, otherwise a space and the bracketed Pro-only text, appended to
	 * restricted titles.
	 */
	private String _ProLabel;
	private Preference _PrefVersion;
	private Preference _PrefBlog;
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The summary refresh runs before the side effects, so a Pro-only interval that
		// update_values lowers back is already stored when the alarm is rescheduled.
		update_values(key);
		if(is_key_equal("APP_ServiceLaunchIntervalMS", key)) {
			// Reschedules the service alarm so that the new launch interval takes effect.
			AlarmManagerUtils.startAlarmManagerForService(W3DActivitySettings.this);			
		}		
		if(is_key_equal("APP_CheckCurrentLocationIntervalMS", key)) {
		}
		if(is_key_equal("APP_Language", key)) {
			DataExchange.updateWeatherData(W3DActivitySettings.this);
		}
		
		// log changed config to log
		try {
			ApsalarStat.logEventConfig(key, Kernel.app(this).getSettingsManager().getRowValue(key));
		} catch (Exception e) {
			// Failures while logging are caught here, so a statistics error does not interrupt the
			// change handling.
			Kernel.logError(e);
		}
		
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// Computed before the list initializers below, which append it to Pro-only titles.
		_ProLabel = Kernel.app(this).isProInstalled() ? "" : " (" + getString(R.string.pro_only) + ")";
		
		// Must come before every findPreference call, since preferences are looked up in the
		// hierarchy loaded here.
		addPreferencesFromResource(R.xml.w3d_settings);
		
		Kernel kernel = Kernel.app(this);
		_LangOnStart = kernel.getCurrentLanguage();
		setTitle(getString(R.string.app_name) + (kernel.isProInstalled() ? " Pro" : ""));
		
		// Each initializer selects a default only when the setting is unstored, and this happens
		// before the listener is registered, so those defaults do not reach
		// onSharedPreferenceChanged.
		initialize_pref_update_weather_interval();		
		initialize_pref_check_location_interval();
		initialize_pref_update_mode();
		initialize_pref_weather_provider();
		
		_PrefBlog = findPreference("BlogPrefUid");
		_PrefVersion = findPreference("VersionPrefUid");
		_PrefBlog.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				String utmParams = "ncr";
				IntentUtils.openUrl(W3DActivitySettings.this, "http://blog.example/" + utmParams, true);
				ApsalarStat.logAction("blog");
				return true;
			}
		});
		
		// From here on, writes to these preferences reach onSharedPreferenceChanged, including the
		// language default below, which is why _PrefLanguage is assigned before that default is
		// set.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		
		if(!Kernel.app(this).isProInstalled()) {
			// Without Pro this switch stays visible but cannot be changed.
			findPreference("APP_ApsalarEnabled").setEnabled(false);
		}
		
		final Preference pwwo = findPreference("pWWO");
		final Preference pow = findPreference("pOW");
		// Both provider entries share one listener that opens the URL held in the clicked entry's
		// summary.
		pwwo.setOnPreferenceClickListener(new OnProviderClickListener());
		pow.setOnPreferenceClickListener(new OnProviderClickListener());
		
		_PrefLanguage = (ListPreference) findPreference("APP_Language");
		String current_value = Kernel.app(this).getSettingsManager().getValue(ConfigParams.GLOBAL_LANGUAGE, null);
		if(current_value == null) {
			// When no language is stored, the first list entry is selected and persisted.
			_PrefLanguage.setValueIndex(0);
		}
	}

	/**
	 * Treats the preference summary as a URL, so each entry using it needs a non-null summary; the
	 * same text is logged as the action name.
	 */
	private final class OnProviderClickListener implements OnPreferenceClickListener {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			IntentUtils.openUrl(W3DActivitySettings.this, preference.getSummary().toString(), true);
			ApsalarStat.logAction(preference.getSummary().toString());
			return true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// A null key makes every is_key_equal check pass, so all summaries are refreshed.
		update_values(null);
		
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Builds seven entries: 1 hour first, then one for each element of hours. Values are
	 * milliseconds as strings; for example, hours[2] = 6 gives the 6-hour title and the value
	 * 21600000.
	 */
	private void initialize_pref_update_weather_interval() {
		ListPreference p = (ListPreference)getPreferenceScreen().findPreference("APP_ServiceLaunchIntervalMS");
		
		@SuppressWarnings("null")
		CharSequence[] titles = new CharSequence[hours.length + 1];
		@SuppressWarnings("null")
		CharSequence[] values = new CharSequence[hours.length + 1];
		
		titles[0] = getString(R.string.pref_1hour) + this._ProLabel;
		values[0] = String.valueOf(60 * 60 * 1000);

		for(int i=0;i<hours.length;i++) {
			// Only i == 0, the 2-hour entry, gets the Pro label, so 1 and 2 hours are the
			// restricted choices.
			titles[i+1] = getString(R.string.pref_Nhours, hours[i]) + (i==0 ? this._ProLabel : "");
			values[i+1] = String.valueOf(hours[i]*60*60*1000);
		}

		p.setEntries(titles);
		p.setEntryValues(values);
		
		final Long v = Kernel.app(this).getSettingsManager().getValueAsLong(ConfigParams.SERVICE_LAUNCH_INTERVAL_MS);
		if(v == null) {
			// Index 1 is the 2-hour entry; for free installs, update_values then raises it to 3
			// hours.
			p.setValueIndex(1);
		}	
	}	

	/**
	 * Four fixed choices from 30 minutes to 24 hours. update_values maps these same millisecond
	 * values back to titles, so the two lists must change together.
	 */
	private void initialize_pref_check_location_interval() {
		ListPreference p = (ListPreference)getPreferenceScreen().findPreference("APP_CheckCurrentLocationIntervalMS");
		
		final CharSequence[] titles = new CharSequence[4];
		final CharSequence[] values = new CharSequence[4];
		
		titles[0] = getString(R.string.pref_30mins);
		values[0] = String.valueOf(30 * 60 * 1000);
		
		titles[1] = getString(R.string.pref_1hour);
		values[1] = String.valueOf(60 * 60 * 1000);

		titles[2] = getString(R.string.pref_Nhours, 12);
		values[2] = String.valueOf(12 * 60 * 60 * 1000);
		
		titles[3] = getString(R.string.pref_Nhours, 24);
		values[3] = String.valueOf(24 * 60 * 60 * 1000);

		p.setEntries(titles);
		p.setEntryValues(values);
		
		final Long n = Kernel.app(this).getSettingsManager().getValueAsLong(ConfigParams.CHECK_CURRENT_LOCATION_INTERVAL_MS);
		if(n == null) {
			// Index 1 selects the 1-hour entry when nothing is stored.
			p.setValueIndex(1);
		}
	}
	
	/**
	 * Stored values 0, 1 and 2 mean never, Wi-Fi only and always, matching the string comparisons
	 * in update_values.
	 */
	private void initialize_pref_update_mode() {
		ListPreference p = (ListPreference)getPreferenceScreen().findPreference("APP_UpdateMode");
		
		final CharSequence[] titles = new CharSequence[3];
		final CharSequence[] values = new CharSequence[3];
		
		titles[0] = getString(R.string.pref_update_mode_never);
		values[0] = "0";
		
		titles[1] = getString(R.string.pref_update_mode_wi_fi);
		values[1] = "1";
		
		titles[2] = getString(R.string.pref_update_mode_always);
		values[2] = "2";
		
		p.setEntries(titles);
		p.setEntryValues(values);
		
		final Long n = Kernel.app(this).getSettingsManager().getValueAsLong(ConfigParams.UPDATE_WEATHER_MODE);
		if(n == null) {
			// Defaults to index 2, the always entry.
			p.setValueIndex(2);
		}
	}

	/**
	 * Entry values are provider ids as strings. update_values compares the stored value with
	 * ProvidersManager ids, so these strings must match those constants for the summaries and the
	 * Pro check to work.
	 */
	private void initialize_pref_weather_provider() {
		ListPreference p = (ListPreference)getPreferenceScreen().findPreference("APP_PrimaryProvider");
		
		final CharSequence[] titles = new CharSequence[3];
		final CharSequence[] values = new CharSequence[3];
		
		titles[0] = getString(R.string.label_default);
		values[0] = "0";
		
		titles[1] = WWO_TITLE + " " + _ProLabel;
		values[1] = "2";
		
		titles[2] = OW_TITLE;
		values[2] = "3";
		
		p.setEntries(titles);
		p.setEntryValues(values);
		
		final Long n = Kernel.app(this).getSettingsManager().getValueAsLong(ConfigParams.ID_PRIMARY_PROVIDER);
		if(n == null) {
			p.setValueIndex(0);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistered before the base teardown, so no change callback reaches a destroyed screen.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		
		super.onDestroy();
	}

	@SuppressWarnings({ "deprecation", "null" })
	private void update_values(@Nullable String key) {
		Kernel kernel = Kernel.app(this);
		SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
		
		if(is_key_equal("VersionPrefUid", key)) {
			_PrefVersion.setSummary(Utils.getAppVersion(this));
		}
		
		if(is_key_equal("VersionBlogUid", key)) {
			_PrefBlog.setSummary("http://blog.example/ncr");
		}
		
		if(is_key_equal("APP_CheckCurrentLocationIntervalMS", key)) {
			final Long n = kernel.getSettingsManager().getValueAsLong(ConfigParams.CHECK_CURRENT_LOCATION_INTERVAL_MS);
			// An unstored interval falls back to the configured default before it is matched.
			final long intervalMs = n == null ? ConfigParams.DefaultValues.CheckCurrentLocationIntervalMS : n;
			
			String s = "";					
			if(intervalMs == 30 * 60 * 1000) {
				s = getString(R.string.pref_30mins);
			}
			else if(intervalMs == 60 * 60 * 1000) {
				s = getString(R.string.pref_1hour);
			}
			else if(intervalMs == 12 * 60 * 60 * 1000) {
				s = getString(R.string.pref_Nhours, 12);
			}
			else if(intervalMs == 24 * 60 * 60 * 1000) {
				s = getString(R.string.pref_Nhours, 24);
			}
			// An interval that matches none of the four choices leaves an empty summary.
			findPreference("APP_CheckCurrentLocationIntervalMS").setSummary(s);	
		}
		if(is_key_equal("APP_UpdateMode", key)) {
			String v = kernel.getSettingsManager().getValue(ConfigParams.UPDATE_WEATHER_MODE);
			if(v==null) {
				v = String.valueOf(ConfigParams.DefaultValues.UpdateWeatherMode);
			}
			
			String s = null;
			if(v.equals("0")) {
				s = getString(R.string.pref_update_mode_never);
			}
			else if(v.equals("1")) {
				s = getString(R.string.pref_update_mode_wi_fi);
			}
			else {
				s = getString(R.string.pref_update_mode_always);
			}
			getPreferenceScreen().findPreference("APP_UpdateMode").setSummary(s);
		}
		if(is_key_equal("APP_PrimaryProvider", key)) {
			String v = kernel.getSettingsManager().getValue(ConfigParams.ID_PRIMARY_PROVIDER);

			// World Weather Online is available in Pro only
			if(v != null && v.equals(String.valueOf(ProvidersManager.PROVIDER_WWO_PREMIUM)) && !kernel.isProInstalled()) {
				kernel.getSettingsManager().setValue(ConfigParams.ID_PRIMARY_PROVIDER, String.valueOf(ProvidersManager.PROVIDER_DEFAULT));
				v = "0";
				
				((ListPreference)getPreferenceScreen().findPreference("APP_PrimaryProvider")).setValueIndex(0);
			}
			
			String s = null;
			// For the default choice, the summary is the default label, a slash and the title of
			// the provider ProvidersManager would pick; an id that get_provider_title does not
			// know leaves nothing after the slash.
			if(v == null || v.equals(String.valueOf(ProvidersManager.PROVIDER_DEFAULT))) {
				s = getString(R.string.label_default) + "/" + get_provider_title(String.valueOf(ProvidersManager.getPreferableProviderId(kernel)));
			}
			else {
				s = get_provider_title(v);
			}
			getPreferenceScreen().findPreference("APP_PrimaryProvider").setSummary(s);
		}
		if(is_key_equal("APP_ServiceLaunchIntervalMS", key)) {
			Long l = kernel.getSettingsManager().getValueAsLong(ConfigParams.SERVICE_LAUNCH_INTERVAL_MS, ConfigParams.DefaultValues.ServiceLaunchIntervalMS);
			
			// 10800000 ms is 3 hours. A free install holding 1 or 2 hours is raised to 3 and the
			// list is moved to match, which can re-enter this method once with the new value.
			if(!Kernel.app(this).isProInstalled() && (l < 10800000L)) {
				kernel.getSettingsManager().setValueAsLong(ConfigParams.SERVICE_LAUNCH_INTERVAL_MS, 10800000L);
				l = 10800000L;
				
				ListPreference p = (ListPreference)getPreferenceScreen().findPreference("APP_ServiceLaunchIntervalMS");
				p.setValue(l.toString());
			}
			
			// Integer division to whole hours, e.g. 21600000 / 3600000 = 6, shown with the N-hours
			// text; exactly 1 uses the singular text.
			int h = (int) (l / (1000*60*60));
			String s = h == 1 ? getString(R.string.pref_1hour) : getString(R.string.pref_Nhours, h);
			getPreferenceScreen().findPreference("APP_ServiceLaunchIntervalMS").setSummary(s);
		}
		
		if(is_key_equal(_PrefLanguage.getKey(), key)) {
			String s = sp.getString(_PrefLanguage.getKey(), "default");
			// A null key (the resume refresh) never restarts. A real change to a language other
			// than the start language notifies the kernel and relaunches this screen with its own
			// intent.
			if(key != null && !_LangOnStart.equalsIgnoreCase(s)) {
				Kernel.app(this).onChangeLanguage();
				
				Intent intent = getIntent();
				finish();
				startActivity(intent);

				_PrefLanguage.setSummary(s);
			}
		}
		
	}
	
	private String get_provider_title(String v) {
		// Ids other than the two named providers, including the default, map to an empty title.
		String s = "";
		if(v.equals(String.valueOf(ProvidersManager.PROVIDER_WWO_PREMIUM))) {
			s = WWO_TITLE;
		}
		else if(v.equals(String.valueOf(ProvidersManager.PROVIDER_OPENWEATHER))) {
			s = OW_TITLE;
		}
		return s;
	}

	private boolean is_key_equal(String settingsKey, @Nullable String key) {
		// A null key matches every settings key.
		return key==null || key.equals(settingsKey);
	}
}
