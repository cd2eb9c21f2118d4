/*
 * Keeps one configuration string per location in an in-memory map keyed by location id. The empty
 * id holds the entry for the current location. The constructor fills the map from the
 * LOCATIONS_CONFIGURATIONS setting, and each set call rewrites that whole setting from the map, so
 * the two stay in step while writes go through this class. The stored form is a JSON object whose
 * "main" array holds {id, data} items.
 */
package com.torlatra.weather3d.data;

import com.torlatra.weather3d.Kernel;
import com.torlatra.weather3d.utils.JsonUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationsConfigurationDB {
	private final Kernel _Kernel;
	/**
	 * The getters and the setter map a null location id to the empty key, so the empty key stands
	 * for the current location.
	 */
	private HashMap<String, String> _Settings = new HashMap<String, String>();
	
	public LocationsConfigurationDB(Kernel kernel) throws JSONException {
		_Kernel = kernel;
		final String json = kernel.getSettingsManager().getValue(ConfigParams.LOCATIONS_CONFIGURATIONS);
		// With no stored setting the map stays empty and every lookup returns null; malformed JSON
		// throws out of the constructor.
		if (json != null) {
			LocationsConfigurationDB.load_json(_Settings, json);
		}
	}
	
	/****************************************************************************
	 * Get location data.
	 *                          
	 * @param Location
	 * @return Location data as string.
	 */
	public String getLocationConfiguration(LocationInfo Location) {
		// A null location and any location flagged IsCurrent share the single empty-key entry, so
		// all current-location views read the same configuration.
		return (Location == null || Location.IsCurrent) ? getLocationConfiguration("") : getLocationConfiguration(Location.LocationId); 
	}
	
	/****************************************************************************
	 * Get location data. If location is empty we get default location data.
	 * @param locationId
	 */
	public String getLocationConfiguration(String locationId) {
		return _Settings.get(locationId != null ? locationId : "");
	}
	
	/****************************************************************************
	 * Set location data.
	 *                          
	 * @param locationId
	 * @param config
	 * @throws JSONException
	 */
	public void setLocationConfiguration(String locationId, String config) throws JSONException {
		_Settings.put(locationId != null ? locationId : "", config);
		// The whole map is serialised on every call, so each write costs time in proportion to the
		// number of stored locations.
		_Kernel.getSettingsManager().setValue(ConfigParams.LOCATIONS_CONFIGURATIONS, LocationsConfigurationDB.get_json_to_save(_Settings));
	}
	
	/****************************************************************************
	 * Load DB values from json.
	 */
	private static void load_json(HashMap<String, String> dest, String json) throws JSONException {
		JSONArray j = new JSONObject(json).getJSONArray("main");
		for (int i=0;i<j.length();i++) {
			// Each array item becomes one map entry, and a later item with the same id overwrites
			// an earlier one.
			JSONObject item = j.getJSONObject(i);
			
			String location_id = JsonUtils.get_safe(item, "id");
			String data = JsonUtils.get_safe(item, "data");
			 
			dest.put(location_id, data);
		}
	}

	/****************************************************************************
	 * Convert DB values to json.
	 */
	private static String get_json_to_save(HashMap<String, String> dest) throws JSONException {
		JSONArray j = new JSONArray();
		// HashMap iteration order is unspecified, so the order of items in the saved array can
		// change from one save to the next.
		for (Map.Entry<String, String> kvp : dest.entrySet()) {
			JSONObject jitem = new JSONObject();
			jitem.put("id", kvp.getKey());
			jitem.put("data", kvp.getValue());
			j.put(jitem);
		}
		JSONObject jmain = new JSONObject();
		jmain.put("main", j);
		return jmain.toString();
	}
}
