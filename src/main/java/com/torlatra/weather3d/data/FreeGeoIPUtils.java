/*
 * Turns a geo-IP lookup JSON reply into a LocationInfo marked as the current location. City,
 * country name, region and coordinates are read from the reply, and the id is built by
 * LocationInfo.generateLocationId. The time zone comes from the device rather than from the reply.
 */
package com.torlatra.weather3d.data;

import com.torlatra.weather3d.Kernel;
import com.torlatra.weather3d.utils.JsonUtils;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class FreeGeoIPUtils {
    public static LocationInfo decodeJsonToLocation(int realProviderId, String jsonFreeGEOIP) throws JSONException {
        LocationInfo location = null;
        // Null input skips parsing and returns null.
        if(jsonFreeGEOIP!=null){
            try{
                JSONObject jgeoip = new JSONObject(jsonFreeGEOIP);
                String area_name = JsonUtils.get_safe(jgeoip,"city");
                String country = JsonUtils.get_safe(jgeoip,"country_name");
                String region = JsonUtils.get_safe(jgeoip,"region_name");
                Double latitude = JsonUtils.get_safe_Double(jgeoip,"latitude");
                Double longitude = JsonUtils.get_safe_Double(jgeoip,"longitude");
                String location_id = LocationInfo.generateLocationId(null,area_name,country,region,longitude,latitude);
                // Device standard offset in hours now, so current daylight saving is not included;
                // e.g. -18,000,000 ms gives -5.0.
                double timezone = TimeZone.getDefault().getRawOffset()/1000.0/60/60;
                // Fixed values for this source: no special location, current location set, a
                // literal origin tag and no flags, so the time zone counts as known.
                final int special_location_id = 0;
                final boolean is_current_location = true;
                final String origin_provider = "freegeoip.net";
                final long location_flags = 0;
                location = new LocationInfo(location_id,area_name,country,region,latitude,longitude,timezone,realProviderId,is_current_location,origin_provider,special_location_id,location_flags);
            }
            catch (Exception ex){
                // Any failure, including malformed JSON, is logged with code 18 and swallowed, so
                // callers get null rather than the declared JSONException.
                Kernel.logError(ex, 18);
            }
        }
        return location;
    }
}
