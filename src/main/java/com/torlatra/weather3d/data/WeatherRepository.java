/*
 * Keeps the saved locations, a separate current location and the latest forecast per location id,
 * and persists them through the settings manager. The constructor loads the list, moves the
 * current entry out into _CurrentLocation and reloads stored forecasts. setWeatherData validates a
 * forecast, replaces the current location when needed, stores and saves everything, then may push
 * it to the wallpaper. Whenever the list is read or saved, the current location is put back in
 * front. Public methods synchronize on the repository.
 */
package com.torlatra.weather3d.data;

import com.torlatra.weather3d.Kernel;
import com.torlatra.weather3d.LocationsManager;
import com.torlatra.weather3d.W3DActivity;
import com.torlatra.weather3d.providers.wwo.WeatherProvider;
import com.torlatra.weather3d.utils.ExceptionOnProviderSide;
import com.torlatra.weather3d.wp.DataExchange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class WeatherRepository {
    private final Kernel _Kernel;
    /**
     * Saved locations without the current one; addLocations does not add an id already present
     * here.
     */
    private final ArrayList<LocationInfo> _Locations;
    /**
     * One forecast per LocationId, so a new forecast for a location replaces the old one.
     */
    private HashMap<String, WeatherData> _KnownForecasts = new HashMap<String, WeatherData>();
    /**
     * May be null; when set it is placed first in every full list.
     */
    private LocationInfo _CurrentLocation;

    public WeatherRepository(Kernel kernel) throws JSONException {
        Kernel.logInfo("WeatherRepository:init.1");
        this._Kernel = kernel;
        String json_LL = _Kernel.getSettingsManager().getValue(ConfigParams.ID_LIST_LOCATIONS_JSON_LL);
        _Locations = (json_LL == null ? LocationInfo.parseJsonLL(LocationInfo.DEFAULT_LL) : LocationInfo.parseJsonLL(json_LL));
        Kernel.logInfo("WeatherRepository:init.2:" + json_LL);
        // Only the first entry flagged IsCurrent is taken out, and break follows remove so shifted
        // indexes are never read; later IsCurrent entries stay in _Locations.
        for (int i = 0; i < _Locations.size(); i++) {
            if (_Locations.get(i).IsCurrent) {
                Kernel.logInfo("WeatherRepository:init.3");
                _CurrentLocation = _Locations.remove(i);
                break;
            }
        }
        Kernel.forceUpdateCurrentLocation(_Kernel);

        Kernel.logInfo("WeatherRepository:init.4");
        // Only JSONException is caught inside, so a stored-version mismatch propagates out of this
        // constructor as a RuntimeException.
        load_known_forecasts();
        Kernel.logInfo("WeatherRepository:init.5");
    }

    /**
     * For a non-current location this matches against the full list, current location included,
     * and ignores provider_id. For the current location it needs a match with _CurrentLocation
     * and, unless PROVIDER_ANY was asked, the same real provider id. Otherwise it returns null.
     */
    public synchronized WeatherData getWeatherData(int provider_id, LocationInfo location) {
        int real_provider_id = ProvidersManager.getRealProviderId(provider_id);

        if (!location.IsCurrent) {
            List<LocationInfo> list = this.get_full_list_locations(_CurrentLocation);

            for (int i = 0; i < list.size(); i++) {
                if (location.isSameToLocation(list.get(i))) {
                    WeatherData data = _KnownForecasts.get(list.get(i).LocationId);
                    // The first matching entry decides; without a forecast the search stops and
                    // null is returned rather than trying later matches.
                    if (data == null) {
                        break;
                    }
                    return data;
                }
            }
        } else {
            if (_CurrentLocation != null && _CurrentLocation.isSameToLocation(location)) {
                WeatherData data = _KnownForecasts.get(_CurrentLocation.LocationId);
                if (data != null) {
                    Kernel.logInfo("getWeatherData: exist data found");
                    if (provider_id == ProvidersManager.PROVIDER_ANY || data.RealProviderId == real_provider_id) {
                        Kernel.logInfo("getWeatherData: exist data is used");
                        return data;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Null data changes nothing; a provider-side error in the response throws before any state
     * changes. The method returns false on every path.
     */
    public synchronized boolean setWeatherData(LocationInfo location, WeatherData data) throws ExceptionOnProviderSide {
        Kernel.logInfo("WeatherRepository:setWeatherData.1");
        if (data == null) {
            Kernel.logInfo("WeatherRepository:setWeatherData.2");
        } else {
            String serror = ProvidersFabricaUtils.getWeatherDataResponseError(data);
            if (serror != null) {
                Kernel.logInfo("WeatherRepository:setWeatherData.3");
                throw new ExceptionOnProviderSide(serror);
            }

            if (location.IsCurrent) {
                Kernel.logInfo("WeatherRepository:setWeatherData.4");
                // Computed before _CurrentLocation is overwritten, since it compares the new
                // location with the old one; Unity is told only when allowed and the location
                // actually moved.
                boolean weather_changed = _Kernel.getNotificationToUnityAboutChangeCurrentLocationAllowed() && _CurrentLocation != null && !location.isSameToLocation(_CurrentLocation);
                // The previous current location's forecast is dropped before it is replaced.
                if (_CurrentLocation != null && _KnownForecasts.get(_CurrentLocation.LocationId) != null) {
                    Kernel.logInfo("WeatherRepository:setWeatherData.5");
                    _KnownForecasts.remove(_CurrentLocation.LocationId);
                }
                _CurrentLocation = location;
                LocationsManager.updateSelectedLocationIfNecessary(_Kernel, location);

                if (weather_changed) {
                    W3DActivity.notifyUnity(W3DActivity.MESSAGE_TO_UNITY_LOCATION_WAS_CHANGED);
                }
            }

            Kernel.logInfo("WeatherRepository:setWeatherData.6");

            // Stored under the new id; if old and new current locations share an id, the entry
            // removed above comes back here.
            _KnownForecasts.put(location.LocationId, data);
            Kernel.logInfo("WeatherRepository:setWeatherData.7");
            // Saved after _CurrentLocation changed, so the stored list carries the new current
            // location at its head.
            save_list_locations();
            Kernel.logInfo("WeatherRepository:setWeatherData.8");
            save_known_forecasts();
            Kernel.logInfo("WeatherRepository:setWeatherData.9");
            update_wallpaper_weather_data_if_necessary(_Kernel, location, data);
            Kernel.logInfo("WeatherRepository:setWeatherData.10");
        }
        return false;
    }

    /**
     * Data goes to the wallpaper only when location is the selected one, or nothing is selected
     * and location is current. A selection with SPECIAL_UNKNOWN_ID is swapped for the current
     * location when one exists, and special locations are never sent.
     */
    private static void update_wallpaper_weather_data_if_necessary(Kernel kernel, LocationInfo location, WeatherData data) {
        Kernel.logInfo("update_wallpaper_weather_data_if_necessary.1");
        assert (location != null);
        LocationInfo selected_location = LocationsManager.getSelectedLocationAsLocation(kernel);
        Kernel.logInfo("update_wallpaper_weather_data_if_necessary.2");
        if (selected_location != null && selected_location.SpecialLocation == LocationInfo.SPECIAL_UNKNOWN_ID) {
            Kernel.logInfo("update_wallpaper_weather_data_if_necessary.3");
            if (kernel.getWeatherRepository().getCurrentLocation() != null) {
                Kernel.logInfo("use current location instead navigating");
                selected_location = kernel.getWeatherRepository().getCurrentLocation();
            }
        }
        Kernel.logInfo("update_wallpaper_weather_data_if_necessary.4");
        Kernel.logInfo("update_wallpaper_weather_data_if_necessary: location=" + (location == null ? "NULL" : location.LocationId) + "; selected location= " + (selected_location == null ? "NULL" : selected_location.LocationId));

        if ((selected_location != null && selected_location.isSameToLocation(location)) ||
                (selected_location == null && location.IsCurrent)) {
            Kernel.logInfo("update_wallpaper_weather_data_if_necessary.5");
            if (location.SpecialLocation == 0) {
                DataExchange.updateWeatherData(kernel, location, data);
            }
        }
        Kernel.logInfo("update_wallpaper_weather_data_if_necessary.6");
    }

    public synchronized List<LocationInfo> getFullListLocations() {
        return this.get_full_list_locations(_CurrentLocation);
    }

    public synchronized List<LocationInfo> getFullListLocations(LocationInfo currentLocation) {
        return this.get_full_list_locations(currentLocation);
    }

    /**
     * Returns a new list each call, so callers may modify it without touching _Locations; a
     * non-null current location goes to index 0.
     */
    private List<LocationInfo> get_full_list_locations(LocationInfo currentLocation) {
        ArrayList<LocationInfo> dest = new ArrayList<LocationInfo>(_Locations.size() + 1);
        dest.addAll(_Locations);
        if (currentLocation != null) {
            dest.add(0, currentLocation);
        }
        return dest;
    }

    /**
     * Returns how many locations were not added, matching ids only against _Locations, which
     * includes ones added earlier in this call. For example, adding A, B, A with A already saved
     * adds only B and returns 2. The list is saved even when nothing was added.
     */
    public synchronized int addLocations(LocationInfo... newLocations) {
        int ok_count = 0;

        for (LocationInfo new_location : newLocations) {
            boolean exist = false;

            for (LocationInfo location : _Locations) {
                if (location.LocationId.equals(new_location.LocationId)) {
                    exist = true;
                    break;
                }
            }

            if (!exist) {
                _Locations.add(new_location);
                ok_count++;
            }
        }
        this.save_list_locations();
        return newLocations.length - ok_count;
    }

    /**
     * Returns 0 when an entry was removed and saved, 1 when no id matched; the current location is
     * outside _Locations and cannot be removed here.
     */
    public synchronized int removeLocation(String locationUid) {
        for (LocationInfo location : _Locations) {
            if (location.LocationId.equals(locationUid)) {
                // The return right after remove means the loop never advances past the change, so
                // no ConcurrentModificationException occurs.
                _Locations.remove(location);
                save_list_locations();
                return 0;
            }
        }
        return 1;
    }

    private void save_list_locations() {
        try {
            // The full list is stored with the current location first; the constructor separates
            // IsCurrent entries again on load. Failures are only logged.
            _Kernel.getSettingsManager().setValue(ConfigParams.ID_LIST_LOCATIONS_JSON_LL, LocationInfo.getJsonLL(this.get_full_list_locations(_CurrentLocation)));
        } catch (Exception ex) {
            Kernel.logError(ex);
        }
    }

    /**
     * Without stored text the map is left as is. Otherwise it is cleared first, so a JSONException
     * leaves it empty, and items sharing a LocationId end with the later one.
     */
    private void load_known_forecasts() {
        String json_rw = _Kernel.getSettingsManager().getValue(ConfigParams.ID_FORECASTS_JSON_RW);
        if (json_rw != null) {
            try {
                _KnownForecasts.clear();
                WeatherData[] items = WeatherData.parseJsonRW(json_rw);
                for (int i = 0; i < items.length; i++) {
                    _KnownForecasts.put(items[i].Location.LocationId, items[i]);
                }
            } catch (JSONException ex) {
                Kernel.logError(ex);
            }
        }
        Kernel.logInfo("load_known_forecasts end:" + _KnownForecasts.size());
    }

    private void save_known_forecasts() {
        try {
            // Every known forecast is rewritten each time; the array is sized to the map, so n
            // ends exactly at its length.
            WeatherData[] items = new WeatherData[_KnownForecasts.size()];
            int n = 0;
            Iterator<Map.Entry<String, WeatherData>> kvp_iterator = _KnownForecasts.entrySet().iterator();
            while (kvp_iterator.hasNext()) {
                Map.Entry<String, WeatherData> kvp = kvp_iterator.next();
                items[n++] = kvp.getValue();
            }
            String json_rw = WeatherData.toJsonRW(items);
            _Kernel.getSettingsManager().setValue(ConfigParams.ID_FORECASTS_JSON_RW, json_rw);
        } catch (JSONException ex) {
            Kernel.logError(ex);
        }
    }

    public synchronized LocationInfo getCurrentLocation() {
        return _CurrentLocation;
    }

    /**
     * Returns the short summaries of all known forecasts as one JSON text, or null when none could
     * be extracted or any exception occurred.
     */
    public synchronized String getKnownShortWeatherData() {
        try {
            ArrayList<ShortWeatherData> list = new ArrayList<ShortWeatherData>();
            Iterator<Map.Entry<String, WeatherData>> kvp_iterator = _KnownForecasts.entrySet().iterator();
            while (kvp_iterator.hasNext()) {
                Map.Entry<String, WeatherData> kvp = kvp_iterator.next();
                WeatherData wd = kvp.getValue();
                if (wd != null) {
                    // Providers 1 and 2 have the WWO extractor and 3 the OpenWeather one; any
                    // other id trips the assertion and is skipped.
                    switch (wd.RealProviderId) {
                        case ProvidersManager.PROVIDER_WWO_FREE:
                        case ProvidersManager.PROVIDER_WWO_PREMIUM:
                            ShortWeatherData swd = WeatherProvider.extractShortWeatherData(wd.getDataJsonAsWWO(), wd.Location);
                            if (swd != null) {
                                list.add(swd);
                            }
                            break;
                        case ProvidersManager.PROVIDER_OPENWEATHER:
                            // OpenWeather summaries use only the first response string.
                            ShortWeatherData swd_ow = com.torlatra.weather3d.providers.openweather.WeatherProvider.extractShortWeatherData(wd.getDataJsonsAsOW()[0], wd.Location);
                            if (swd_ow != null) {
                                list.add(swd_ow);
                            }
                            break;
                        default:
                            assert (false);
                            break;
                    }
                }
            }
            if (list.size() == 0) {
                return null;
            }

            ShortWeatherData[] wa = new ShortWeatherData[list.size()];
            return ShortWeatherData.toJsonSWD(list.toArray(wa));

        } catch (Exception e) {
            Kernel.logError(e, 4);
        }
        return null;
    }

    /**
     * Matches the stored selection by LocationId against _Locations; an empty or missing
     * selection, an unknown id or any exception yields _CurrentLocation, which may be null.
     */
    public synchronized LocationInfo getSelectedLocation() {
        try {
            String selected_location_json = _Kernel.getSettingsManager().getValue(ConfigParams.SELECTED_LOCATION);
            if (selected_location_json == null || selected_location_json.equals("")) {
                return _CurrentLocation;
            } else {
                LocationInfo selected_location = LocationInfo.parseSingleJsonLL(selected_location_json);
                Iterator<LocationInfo> ll = _Locations.iterator();
                while (ll.hasNext()) {
                    LocationInfo li = ll.next();
                    if (li.LocationId.equals(selected_location.LocationId)) {
                        // special locations resolve to the current location
                        return (li.SpecialLocation == 0 ? li : _CurrentLocation);
                    }
                }
                return _CurrentLocation;
            }
        } catch (Exception ex) {
            Kernel.logError(ex);
        }
        return _CurrentLocation;
    }
}
