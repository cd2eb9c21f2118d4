/*
 * Models a location with names, coordinates, provider, time zone and flags. It converts lists of
 * locations to and from versioned "JSON-LL" text: an object with a "main" array and a "version"
 * that must equal JSON_LL_CURRENT_VERSION. Ids are derived from names or coordinates when none is
 * given. A missing time zone is replaced by the device default and marked with
 * FLAG_UNKNOWN_TIMEZONE; getTimeZone and the serializer consult this mark, and setTimeZone clears
 * it once the real zone is known.
 */
package com.torlatra.weather3d.data;

import com.torlatra.weather3d.utils.JsonUtils;
import com.torlatra.weather3d.utils.TimeZoneUtils;
import com.torlatra.weather3d.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationInfo {
    public final static String UNKNOWN_CURRENT_LOCATION_ID = "";
    /**
     * A three-city JSON-LL document in the current version; its entries carry no flags, so each
     * parses with flags 0.
     */
    public final static String DEFAULT_LL = "{\"main\":[{\"area_name\":\"New York\",\"country\":\"United States Of America\",\"region\":\"New York\",\"latitude\":\"40.714\",\"longitude\":\"-74.006\",\"timezone\":\"-5.0\",\"id\":\"New York,United States Of America\"},{\"area_name\":\"Tokyo\",\"country\":\"Japan\",\"region\":\"Tokyo\",\"latitude\":\"35.685\",\"longitude\":\"139.751\",\"timezone\":\"9.0\",\"id\":\"Tokyo,Japan\"},{\"area_name\":\"Seoul\",\"country\":\"South Korea\",\"latitude\":\"37.566\",\"longitude\":\"127.000\",\"timezone\":\"9.0\",\"id\":\"Seoul,South Korea\"}],\"version\":1}";
    public final static long JSON_LL_CURRENT_VERSION=1;

    public final static int SPECIAL_UNKNOWN_ID = 2;
    /**
     * Bit in _Flags meaning the stored zone is a fallback rather than the location's own zone.
     */
    public final static int FLAG_UNKNOWN_TIMEZONE = 0x01;

    public final String AreaName;
    public final String Country;
    public final String Region;
    public final Double Latitude;
    public final Double Longitude;
    public final String LocationId;
    public final int ProviderId;
    /**
     * IsCurrent is the only mutable public field; setCurrent writes it.
     */
    public boolean IsCurrent;
    public final String OriginProvider;
    public final int SpecialLocation;
    /**
     * Offset in hours, e.g. -5.0 for the New York entry in DEFAULT_LL.
     */
    private double _TimeZone;
    private long _Flags = 0;

    public static String generateLocationId(String location_id, String area_name, String country, String region, Double longitude, Double latitude){
        // A supplied id always wins. Otherwise the names are joined: "Paris", a null region and
        // "France" give "Paris,France", and a region gives "area,region,country". Without an area
        // name the coordinates give "longitude,latitude", and with neither the result stays null.
        if(location_id==null) {
            if (area_name != null) {
                if (region != null)
                    location_id = area_name + "," + region + "," + country;
                else
                    location_id = area_name + "," + country;
            } else if (longitude != null) {
                location_id = longitude + "," + latitude;
            }
        }
        return location_id;
    }

    public LocationInfo(String location_id, String area_name, String country, String region, Double latitude, Double longitude, Double timezone, int providerId, boolean isCurrent, String originProvider, int specialLocation, long flags){
        AreaName = area_name;
        Country = country;
        Region = region;
        Latitude = latitude;
        Longitude = longitude;
        ProviderId = providerId;
        IsCurrent = isCurrent;
        OriginProvider = originProvider;
        // A null zone falls back to the device default, and below it replaces all passed flags
        // with FLAG_UNKNOWN_TIMEZONE alone.
        _TimeZone = timezone!=null?timezone:TimeZoneUtils.getDefaultTimeZone();
        SpecialLocation = specialLocation;
        // Reads the fields already assigned above, so the id must be computed after them.
        LocationId = generateLocationId(location_id,AreaName,Country,Region,Longitude,Latitude);
        _Flags = (timezone!=null)?flags:FLAG_UNKNOWN_TIMEZONE;
    }

    public LocationInfo(int specialLocation){
        AreaName = "";
        Country = "";
        Region = "";
        Latitude = 0.0;
        Longitude = 0.0;
        ProviderId = 0;
        // Only SPECIAL_UNKNOWN_ID placeholders count as current; every other special id gives a
        // non-current, empty placeholder.
        IsCurrent = (specialLocation==SPECIAL_UNKNOWN_ID);
        OriginProvider = null;
        _TimeZone = 0;
        LocationId = UNKNOWN_CURRENT_LOCATION_ID;
        SpecialLocation = specialLocation;
        _Flags = FLAG_UNKNOWN_TIMEZONE;
    }

    public static ArrayList<LocationInfo> parseJsonLL(String jsonLL, int limit) throws JSONException {
        ArrayList<LocationInfo> dest;
        // limit only sets the initial list capacity; every entry in the array is still parsed.
        if(limit==0){
            dest = new ArrayList<LocationInfo>();
        }
        else{
            dest = new ArrayList<LocationInfo>(limit);
        }
        JSONObject jmain = new JSONObject(jsonLL);
        JSONArray j = jmain.getJSONArray(Key.MAIN);
        // The version is checked after the "main" array is read, so a missing array fails first
        // with JSONException; a wrong or absent version throws RuntimeException.
        if(jmain.isNull(Key.VERSION) || JSON_LL_CURRENT_VERSION != jmain.getInt(Key.VERSION))
            throw new RuntimeException("Incorrect jsonLL version");
        for(int i=0;i<j.length();i++){
            JSONObject item = j.getJSONObject(i);
            final String location_id = JsonUtils.get_safe(item,Key.ID);
            String area_name = JsonUtils.get_safe(item,Key.AREA_NAME);
            String country = JsonUtils.get_safe(item,Key.COUNTRY);
            String region = JsonUtils.get_safe(item,Key.REGION);
            Double latitude = JsonUtils.get_safe_Double(item,Key.LATITUDE);
            Double longitude = JsonUtils.get_safe_Double(item,Key.LONGITUDE);
            String s_provider_id = JsonUtils.get_safe(item, Key.PROVIDER);
            String s_current = JsonUtils.get_safe(item, Key.CURRENT);
            String s_timezone = JsonUtils.get_safe(item, Key.TIMEZONE);
            String s_special_location_id = JsonUtils.get_safe(item, Key.SPECIAL);
            String origin_provider = JsonUtils.get_safe(item,Key.ORIGIN);
            String s_flags = JsonUtils.get_safe(item,Key.FLAGS);
            // Numeric fields arrive as strings; a non-numeric value throws NumberFormatException,
            // which escapes this method.
            int provider_id = (s_provider_id==null)?0:Integer.parseInt(s_provider_id);
            // Only a value that parses to 1 marks the entry as current.
            boolean current = (s_current==null)?false:(Integer.valueOf(s_current)==1);
            // A missing zone becomes 0, not null, so the constructor keeps the stored flags and
            // does not mark the zone unknown by itself.
            double timezone = (s_timezone==null)? 0 : Double.valueOf(s_timezone);

            int special_location_id = (s_special_location_id==null)?0:Integer.valueOf(s_special_location_id);
            long flags = (s_flags==null)?0:Long.parseLong(s_flags);
            dest.add(new LocationInfo(location_id,area_name,country,region,latitude,longitude,timezone,provider_id,current,origin_provider,special_location_id,flags));
        }
        return dest;
    }

    public boolean isSameToLocation(LocationInfo location){
        // Both ids must be non-null; locations with null ids never match.
        return (LocationId!=null && location!=null) && LocationId.equals(location.LocationId);
    }

    public boolean isSameToLocation(String location_id){
        return (LocationId!=null && location_id!=null) && LocationId.equals(location_id);
    }

    public static ArrayList<LocationInfo> parseJsonLL(String jsonLL) throws JSONException {
        return parseJsonLL(jsonLL,0);
    }

    public static LocationInfo parseSingleJsonLL(String jsonLL) throws JSONException {
        // Requires exactly one entry; zero or several throw RuntimeException.
        List<LocationInfo> locations = parseJsonLL(jsonLL,1);
        if(locations.size()!=1)
            throw new RuntimeException("json-LL 1");
        return locations.get(0);
    }

    public void setCurrent(boolean current){
        this.IsCurrent = current;
    }

    public static String getJsonLL(List<LocationInfo> locations_list) throws JSONException {
        // A null list yields null rather than an empty document.
        if(locations_list==null)
            return null;
        JSONArray ja = new JSONArray();
        for(LocationInfo location : locations_list){
            JSONObject j = new JSONObject();
            j.put(Key.AREA_NAME, location.AreaName);
            j.put(Key.COUNTRY, location.Country);
            j.put(Key.REGION, location.Region);
            j.put(Key.LATITUDE, location.Latitude);
            j.put(Key.LONGITUDE, location.Longitude);
            j.put(Key.ID, location.LocationId);
            j.put(Key.PROVIDER, location.ProviderId);
            j.put(Key.CURRENT, location.IsCurrent?1:0);
            // Passing false writes the device default for zones marked unknown, while the flags
            // written below keep the mark, so a reload still treats the zone as unknown.
            j.put(Key.TIMEZONE, location.getTimeZone(false));
            j.put(Key.SPECIAL, location.SpecialLocation);
            // With org.json, putting a null value removes the key, so null names, origin or
            // coordinates are omitted and read back as null.
            j.put(Key.ORIGIN, location.OriginProvider);
            j.put(Key.FLAGS,location.getFlags());
            ja.put(j);
        }
        JSONObject jmain = new JSONObject();
        jmain.put(Key.MAIN,ja);
        jmain.put(Key.VERSION, JSON_LL_CURRENT_VERSION);

        return jmain.toString();
    }

    public static String getSingleJsonLL(LocationInfo location) throws JSONException {
        ArrayList<LocationInfo> locations = new ArrayList<LocationInfo>(1);
        locations.add(location);
        return getJsonLL(locations);
    }

    private static class Key{
        private final static String MAIN = "main";
        private final static String AREA_NAME = "area_name";
        private final static String COUNTRY = "country";
        private final static String REGION = "region";
        private final static String LATITUDE = "latitude";
        private final static String LONGITUDE = "longitude";
        private final static String ID = "id";
        private final static String PROVIDER = "provider";
        private final static String CURRENT = "current";
        private final static String TIMEZONE = "timezone";
        private final static String VERSION = "version";
        private final static String SPECIAL = "special";
        private final static String ORIGIN = "origin";
        private final static String FLAGS = "flags";
    }

    public long getFlags(){
        return _Flags;
    }

    public double getTimeZone(boolean real_time_zone){
        // Unless the real zone is requested, a zone flagged unknown is reported as the device's
        // current default instead of the stored fallback.
        return (!real_time_zone & Utils.isFlagChecked(FLAG_UNKNOWN_TIMEZONE,_Flags))?TimeZoneUtils.getDefaultTimeZone():_TimeZone;
    }

    public void setTimeZone(double timezone){
        _TimeZone=timezone;
        // Setting a zone marks it known, so getTimeZone(false) returns it from then on.
        _Flags = Utils.setFlagValue(FLAG_UNKNOWN_TIMEZONE,_Flags,false);
    }

    public boolean isTimeZoneUndefined(){
        return Utils.isFlagChecked(FLAG_UNKNOWN_TIMEZONE,_Flags);
    }
}
