/*
 * Maps small integer parameter ids to stored preference names. Each public id is the index of its
 * base name in PARAM_NAMES. The constructor turns every base name into an application preference
 * name through DataStorage and caches the results in a SparseArray keyed by that index.
 * getPrefName reads that cache, while getSpecifiedParameterName returns the raw base name.
 */
package com.torlatra.weather3d.data;

import android.util.SparseArray;

import com.torlatra.weather3d.utils.DataStorage;

public class ConfigParams {
    /**
     * These ids are array indexes, so each must stay equal to the position of its entry in
     * PARAM_NAMES; e.g. METRIC_UNITS 9 selects "Metric".
     */
    public static int GLOBAL_APP_BUILD = 0;
    public static int ID_PRIMARY_PROVIDER = 1;
    public static int ID_FORECASTS_JSON_RW = 2;
    public static int ID_LIST_LOCATIONS_JSON_LL = 3;
    public static int ID_LIST_PROVIDERS_JSON_PR = 4;
    public static int ID_MY_IP_SERVICE_INFO = 5;
    public static int FIRST_INSTALLATION_TIME = 6;
    public static int SERVICE_LAUNCH_INTERVAL_MS = 7;
    public static int NOTIFICATION_JSON = 8;
    public static int METRIC_UNITS = 9;
    public static int APSALAR_ENABLED = 10;
    public static int HIDE_STATUS_BAR = 11;
    public static int SELECTED_LOCATION = 12;
    public static int TORLATRA_CACHE_SERVER_STATUS = 13;
    public static int LOCATIONS_CONFIGURATIONS = 14;
    public static int TUTORIAL_SHOWN = 15;
    public static int NOTIFICATION_TO_LWP_ABOUT_APP_BUILD = 16;
    public static int CHECK_CURRENT_LOCATION_INTERVAL_MS = 17;
    public static int UPDATE_WEATHER_MODE = 18;
    public static int GLOBAL_LANGUAGE = 19;

    private static final String[] PARAM_NAMES = new String[]{
            "AppBuild",
            "PrimaryProvider",
            "ForecastsJsonRW",
            "ListLocationsJsonLL",
            "ListProvidersJsonPR",
            "MyIpServiceInfoJsonMyIP",
            "FirstInstallationTime",
            "ServiceLaunchIntervalMS",
            "NotificationJson",
            "Metric",
            "ApsalarEnabled",
            "HideStatusBar",
            "SelectedLocation",
            "MFCacheServer",
            "LocationsConfigurations",
            "TutorialShown",
            "LWP_W3D_BuildNotification",
            "CheckCurrentLocationIntervalMS",
            "UpdateMode",
            "Language",
    };

    private final SparseArray<String> _CachePrefNames;

    public static class DefaultValues {
        /**
         * 3 * 60 * 60 * 1000 = 10,800,000 ms, three hours; the product is computed in int and fits
         * easily.
         */
        public final static long ServiceLaunchIntervalMS = 3 * 60 * 60 * 1000;
        /**
         * 30 * 60 * 1000 = 1,800,000 ms, thirty minutes.
         */
        public final static long CheckCurrentLocationIntervalMS = 30 * 60 * 1000;
        public final static int UpdateWeatherMode = 2;
    }

    public ConfigParams(){
        _CachePrefNames = new SparseArray<String>(PARAM_NAMES.length);
        for (int i = 0; i < PARAM_NAMES.length; i++)
            _CachePrefNames.put(i,DataStorage.getApplicationPrefName(PARAM_NAMES[i]));
    }

    public String getPrefName(int param){
        String param_pref_name = _CachePrefNames.get(param);
        // Ids outside 0..19 have no cached entry, so they fail here with a RuntimeException
        // instead of yielding null.
        if(param_pref_name==null)
            throw new RuntimeException("Unknown shared pref param:"+param);
        return param_pref_name;
    }

    public String getSpecifiedParameterName(int parameter){
        // Indexes the array directly, so an id outside it throws ArrayIndexOutOfBoundsException.
        return PARAM_NAMES[parameter];
    }
}
