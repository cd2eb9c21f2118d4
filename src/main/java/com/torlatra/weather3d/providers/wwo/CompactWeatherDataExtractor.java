/*
 * Parses a WWO weather reply once, keeping only the first entry of data.current_condition, and
 * exposes a few of its fields through typed getters. JsonData copies the named values into string
 * and int arrays at construction. CurrentConditions supplies the field names and the index
 * constants that the getters use to read those arrays back.
 */
package com.torlatra.weather3d.providers.wwo;

import com.torlatra.weather3d.utils.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CompactWeatherDataExtractor {
    private static class JsonData {
        private final String[] StrData;
        private final int[] IntData;

        public JsonData(final JSONObject j, final String[] IntNames, final String[] StrNames) throws JSONException {
            StrData = new String[StrNames.length];
            IntData = new int[IntNames.length];
            for(int i = 0; i < StrNames.length; i++) {
                // Names with a colon, such as "weatherDesc:value", are paths resolved by
                // JsonUtils.getMultiLevelArray.
                StrData[i] = JsonUtils.getMultiLevelArray(j, StrNames[i]);
            }
            for(int i = 0; i < IntNames.length; i++) {
                // optInt gives 0 for a missing or non-numeric field, so a stored zero cannot be
                // told apart from an absent value.
                IntData[i] = j.optInt(IntNames[i]);
            }
        }

        public String getString(int id) {
            // The assert runs only with assertions enabled; otherwise an out-of-range id ends in
            // ArrayIndexOutOfBoundsException.
            assert (id < StrData.length);
            return StrData[id];
        }

        public int getInt(int id) {
            assert (id < IntData.length);
            return IntData[id];
        }
    }

    public static class CurrentConditions extends JsonData {
        private final static String[] _IntNames = new String[] { "cloudcover", "humidity", "pressure", "temp_C", "weatherCode", "winddirDegree", "windspeedKmph" };
        private final static String[] _StrNames = new String[] { "observation_time", "weatherDesc:value", "weatherIconUrl:value", "winddir16Point", "precipMM" };

        public CurrentConditions(final JSONObject j) throws JSONException {
            super(j, _IntNames, _StrNames);
        }

        /**
         * Each INT_ constant is the position of its name in _IntNames, and each STR_ constant its
         * position in _StrNames; a name and its constant must change together.
         */
        final static public int INT_CloudCover = 0;
        final static public int INT_Humidity = 1;
        final static public int INT_Pressure = 2;
        final static public int INT_TempC = 3;
        final static public int INT_WeatherCode = 4;
        final static public int INT_WindDirDegree = 5;
        final static public int INT_WindSpeedKmph = 6;

        final static public int STR_ObservationTime = 0;
        final static public int STR_WeatherDesc = 1;
        final static public int STR_WeatherIconUrl = 2;
        final static public int STR_WindDir16Point = 3;
        final static public int STR_PrecipMM = 4;
    }

    private final CurrentConditions _Current;

    public CompactWeatherDataExtractor(final String json) throws JSONException {
        final String json_id = "data";
        JSONObject jmain = new JSONObject(json);
        JSONArray json_cc = jmain.getJSONObject(json_id).getJSONArray("current_condition");
        // An empty current_condition array makes getJSONObject(0) throw, so construction fails
        // rather than leaving _Current unset.
        _Current = new CurrentConditions(json_cc.getJSONObject(0));
    }

    public double getTemperatureC() {
        // The stored int is widened to double, so temp_C 21 becomes 21.0 and a missing value 0.0.
        return _Current.getInt(CurrentConditions.INT_TempC);
    }

    public int getWeatherCode() {
        return _Current.getInt(CurrentConditions.INT_WeatherCode);
    }

    public String getWeatherDescription() {
        return _Current.getString(CurrentConditions.STR_WeatherDesc);
    }

    public String getForecastTime() {
        return _Current.getString(CurrentConditions.STR_ObservationTime);
    }

    public double getTomorrowTemperatureC() {
        return 0.0;
    }
}
