/*
 * Looks for data.error[0].msg in a WWO reply and returns it, or null when the input is null, has
 * no error entry or cannot be parsed; exceptions are logged, not thrown.
 */
package com.torlatra.weather3d.providers.wwo;

import com.torlatra.weather3d.Kernel;

import org.json.JSONArray;
import org.json.JSONObject;

public class Validator {
	public static String tryToExtractError(String jsonWeatherWWO) {
		String dest = null;

		if(jsonWeatherWWO != null) {
			try {
				JSONObject jdata = new JSONObject(jsonWeatherWWO).getJSONObject("data");
				if(jdata != null) { 
					if(jdata.has("error")) {
						JSONArray jerror = jdata.getJSONArray("error");
						if(jerror != null) { 
							try { 
								JSONObject item = jerror.getJSONObject(0);
								if(item != null) { 
									dest = item.getString("msg");
								}
							}
							catch(Exception ex){ Kernel.logError(ex); }
							// An error array with no readable msg still yields a generic message,
							// so callers get a non-null result.
							if(dest == null) {
								dest = "Error WWO.Validator";
							}
						}
					}
				}
			}
			catch(Exception ex){ Kernel.logError(ex); }
		}

		return dest;
	}
}
