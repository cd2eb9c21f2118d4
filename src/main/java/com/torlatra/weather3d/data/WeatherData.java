/*
 * Holds one forecast response for a location as raw JSON strings, with the request time and the
 * provider that produced it. It also converts arrays of these to and from a versioned JSON text.
 * toJsonRW writes a "version" field and a "list" of items. parseJsonRW accepts only the same
 * version and rebuilds every item with two data strings.
 */
package com.torlatra.weather3d.data;

import com.torlatra.weather3d.utils.JsonUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherData {
    /**
     * toJsonRW writes this value and parseJsonRW requires an exact match, so stored text with any
     * other version is rejected rather than migrated.
     */
    public static long JSON_RW_CURRENT_VERSION = 1;

    public final LocationInfo Location;
    /**
     * Raw response strings; index 0 is always written and read, index 1 only when the array is
     * longer than one.
     */
    private final String[] Data;
    public final Date RequestTime;
    public final int RealProviderId;

    public WeatherData(Date requestTime, LocationInfo location, String[] data, int provider_id) {
        this.Data = data;
        this.Location = location;
        this.RequestTime = requestTime;
        this.RealProviderId = provider_id;
        // These checks run only with assertions enabled: the id must name a concrete provider, not
        // the ANY or DEFAULT selectors.
        assert RealProviderId != ProvidersManager.PROVIDER_ANY;
        assert RealProviderId != ProvidersManager.PROVIDER_DEFAULT;
    }

    public static WeatherData[] parseJsonRW(String jsonRW) throws JSONException {
        JSONObject jmain = new JSONObject(jsonRW);
        if (jmain.isNull("version") || JSON_RW_CURRENT_VERSION != jmain.getLong("version")) {
            // Thrown as an unchecked RuntimeException, not JSONException, so callers catching only
            // JSONException do not handle a version mismatch.
            throw new RuntimeException("Incorrect jsonRW version");
        }
        JSONArray j = jmain.getJSONArray("list");
        WeatherData[] dest = new WeatherData[j.length()];

        for (int i = 0; i < j.length(); i++) {
            JSONObject jitem = j.getJSONObject(i);
            String sdata = jitem.getString("data");
            // data1 is optional per item; whatever get_safe yields goes in the second slot, so
            // parsed items always carry two strings.
            String sdata1 = JsonUtils.get_safe(jitem, "data1");
            dest[i] = new WeatherData(
                    new Date(jitem.getLong("date")),
                    LocationInfo.parseSingleJsonLL(jitem.getString("location")),
                    new String[]{sdata, sdata1},
                    jitem.getInt("provider_id"));
        }
        return dest;
    }

    public static String toJsonRW(WeatherData... w) throws JSONException {
        JSONObject jmain = new JSONObject();
        jmain.put("version", JSON_RW_CURRENT_VERSION);

        JSONArray j = new JSONArray();
        for (int i = 0; i < w.length; i++) {
            JSONObject jitem = new JSONObject();
            jitem.put("date", w[i].RequestTime.getTime());
            jitem.put("location", LocationInfo.getSingleJsonLL(w[i].Location));
            jitem.put("data", w[i].Data[0]);
            if (w[i].Data.length > 1) {
                jitem.put("data1", w[i].Data[1]);
            }
            jitem.put("provider_id", w[i].RealProviderId);
            j.put(jitem);
        }
        jmain.put("list", j);
        return jmain.toString();
    }

    public String getDataJsonAsWWO() {
        return this.Data[0];
    }

    public String[] getDataJsonsAsOW() {
        // Callers get the array this object holds, so writing into it changes this forecast.
        return this.Data;
    }
}
