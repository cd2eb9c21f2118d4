/*
 * Connects the Unity side to the Android code for locations, exchanging lists as JSON strings
 * built by LocationInfo.getJsonLL and parsed by LocationInfo.parseJsonLL. Every instance method
 * goes through the Kernel obtained in the constructor: the weather repository holds the location
 * list, the settings manager holds the selected location under SELECTED_LOCATION, and the
 * locations configuration DB holds per-location configuration. Changing the selection, or the
 * configuration of the selected location, refreshes the widget through
 * DataExchange.updateWeatherData. The static helpers read the stored selection back as a
 * LocationInfo, and replace it with a detected position while it is unset or still the
 * SPECIAL_UNKNOWN_ID placeholder.
 */
package com.torlatra.weather3d;

import android.content.Context;

import com.torlatra.weather3d.data.ConfigParams;
import com.torlatra.weather3d.data.LocationInfo;
import com.torlatra.weather3d.utils.DownloadManager;
import com.torlatra.weather3d.wp.DataExchange;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

/**
 * List of locations with it's current weather data.
 * This class is a connector between native (java) instantiation of Weather 3D plugin
 * and it's unity implementation.
 */
public class LocationsManager {

    /**
     * Every operation in this class reaches the repository, settings and configuration DB through
     * this Kernel, obtained once from the context.
     */
    private final Kernel _Kernel;

    public LocationsManager(Context context) {
        _Kernel = Kernel.app(context);
    }

    // String getListLocations();
    public String getListLocations() {

        // Any failure is logged and turned into a null result, so the caller must handle null
        // instead of an exception.
        try {
            Kernel.logInfo("getListLocations");
            List<LocationInfo> output = this._Kernel.getWeatherRepository().getFullListLocations();
            // The scan stops at the first entry flagged IsCurrent; one such entry is enough to
            // skip the placeholder below.
            boolean isCurrentLocationExistInLocations = false;
            for (LocationInfo info : output) {
                if (info.IsCurrent) {
                    isCurrentLocationExistInLocations = true;
                    break;
                }
            }
            // Example: if the repository returns [A, B] and neither is current, the JSON describes
            // [unknown placeholder, A, B]. If B is current, it describes [A, B] unchanged.
            if (isCurrentLocationExistInLocations) {
                return LocationInfo.getJsonLL(output);
            } else {
                // Put current (auto detected position)
                output.add(0, new LocationInfo(LocationInfo.SPECIAL_UNKNOWN_ID));
                return LocationInfo.getJsonLL(output);
            }
        } catch (Exception ex) {
            Kernel.logError(ex);
            return null;
        }
    }

    // bool addLocations(String locations);
    // locations: LocationInfo.getJsonLL(List<LocationInfo>)
    public String addLocations(String locations) {
        Kernel.logInfo("addLocations");
        // On any failure, the input string is logged and echoed back unchanged, so no time zones
        // are filled in.
        try {
            // Update or adjust coordinates if necessary
            List<LocationInfo> listLocations = LocationInfo.parseJsonLL(locations);
            for (int i = 0; i < listLocations.size(); i++) {
                LocationInfo info = listLocations.get(i);
                // Only locations without a time zone trigger a lookup, each with its own
                // DownloadManager. A null result leaves the zone undefined, but the location is
                // still added below.
                if (info.isTimeZoneUndefined()) {
                    DownloadManager dm = new DownloadManager(this._Kernel);
                    Double tz = dm.findTimeZoneUsingWWO(info.Longitude, info.Latitude, 0, info.LocationId);
                    if (tz != null) {
                        info.setTimeZone(tz);
                    }
                }
            }
            // Add locations
            this._Kernel.getWeatherRepository().addLocations(listLocations.toArray(new LocationInfo[listLocations.size()]));
            // The returned JSON reflects any time zones filled in above, so the caller sees the
            // values that were actually stored.
            return LocationInfo.getJsonLL(listLocations);
        } catch (Exception ex) {
            Kernel.logError(ex);
            return locations;
        }
    }

    // int removeLocation(String locationUID);
    public int removeLocation(String locationUID) {
        Kernel.logInfo("removeLocation");
        try {
            // Returns the repository's result as is, and -1 when an exception was thrown.
            return this._Kernel.getWeatherRepository().removeLocation(locationUID);
        } catch (Exception ex) {
            Kernel.logError(ex);
            return -1;
        }
    }

    // String getSelectedLocation();
    public String getSelectedLocation() {
        // Returns the raw stored string. It can be null, since setSelectedLocation stores null for
        // the current-location case.
        return this._Kernel.getSettingsManager().getValue(ConfigParams.SELECTED_LOCATION);
    }

    // void setSelectedLocation(String locationUID);
    public void setSelectedLocation(String locationUID) {
        // Special case: current location is ""
        this._Kernel.getSettingsManager().setValue(ConfigParams.SELECTED_LOCATION, locationUID.equals("") ? null : locationUID);
        // The setting is written first, so the notification refresh and the widget update below
        // both read the new selection.
        this._Kernel.updateStatusBarNotification(null);
        // Update widget
        DataExchange.updateWeatherData(this._Kernel);
    }

    // String getKnownShortWeatherData();
    public String getKnownShortWeatherData() {
        return this._Kernel.getWeatherRepository().getKnownShortWeatherData();
    }

    // String getLocationConfiguration(String locationUID);
    public String getLocationConfiguration(String locationUID) {
        try {
            return this._Kernel.getLocationsConfigurationDB().getLocationConfiguration(locationUID);
        } catch (Exception ex) {
            // Errors are logged and null is returned, so callers cannot tell a failure from a
            // location that has no configuration.
            Kernel.logError(ex, 16);
            return null;
        }
    }

    // void setLocationConfiguration(String locationUID, String configration);
    public void setLocationConfiguration(String locationUID, String configration) {
        try {
            this._Kernel.getLocationsConfigurationDB().setLocationConfiguration(locationUID, configration);
            // The widget is refreshed only when the changed location is the one currently
            // selected. With no selection, currentLocation is null and nothing is refreshed.
            LocationInfo currentLocation = getSelectedLocationAsLocation(this._Kernel);
            if (currentLocation != null && currentLocation.isSameToLocation(locationUID)) {
                DataExchange.updateWeatherData(this._Kernel);
            }
        } catch (Exception ex) {
            Kernel.logError(ex, 16);
        }
    }

    //---

    public static LocationInfo getSelectedLocationAsLocation(Kernel kernel) {
        try {
            String selectedLocationUID = kernel.getSettingsManager().getValue(ConfigParams.SELECTED_LOCATION);
            // A null or empty value means the current auto-detected location, reported as null. A
            // stored value that cannot be parsed as single-location JSON also gives null.
            if (selectedLocationUID == null || selectedLocationUID.equals("")) return null;
            return LocationInfo.parseSingleJsonLL(selectedLocationUID);
        } catch (JSONException ex) {
            Kernel.logError(ex);
            return null;
        }
    }

    public static void updateSelectedLocationIfNecessary(Kernel kernel, LocationInfo currentLocationInfo) {
        LocationInfo infoFull = getSelectedLocationAsLocation(kernel);
        // Overwrites the selection only when nothing is selected or the selection is the
        // SPECIAL_UNKNOWN_ID placeholder; a location the user picked is left alone. A JSON failure
        // is logged and leaves the setting unchanged.
        if (infoFull == null || infoFull.SpecialLocation == LocationInfo.SPECIAL_UNKNOWN_ID) {
            // Force current location if selected location was not specified or is the navigation location
            try {
                Kernel.logInfo("Navigating... is forcedly updated to current location " + currentLocationInfo.AreaName);
                kernel.getSettingsManager().setValue(ConfigParams.SELECTED_LOCATION, LocationInfo.getSingleJsonLL(currentLocationInfo));
            } catch (JSONException ex) {
                Kernel.logError(ex);
            }
        }
    }

}
