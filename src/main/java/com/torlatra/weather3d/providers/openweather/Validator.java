/*
 * Scans each stored OpenWeatherMap reply for an error code. It returns a message for the first
 * reply whose cod is not 200, or null if there is none.
 */
package com.torlatra.weather3d.providers.openweather;

import com.torlatra.weather3d.Kernel;
import com.torlatra.weather3d.data.WeatherData;
import com.torlatra.weather3d.utils.JsonUtils;

import org.json.JSONObject;

public class Validator {

    public static String tryToExtractError(WeatherData data){
    	
    	String[] jsons = data.getDataJsonsAsOW();
    	for (int i = 0; i < jsons.length; i++)
    	{    		
    		try{	
				String jsonString = jsons[i];
				if (jsonString == null)
					continue;

				JSONObject jmain = new JSONObject(jsonString);

				String scod = JsonUtils.get_safe(jmain, "cod");
				
				// A missing cod counts as success; an unparsable one throws, is logged, and the
				// scan moves on to the next reply.
				if (scod!= null && 200 != Integer.parseInt(scod))
				{	
					String smessage = JsonUtils.get_safe(jmain, "message");
					return "Validator: code="+ scod + ":" + smessage; 
				}

    		}
    		catch(Exception ex){
    			Kernel.logError(ex);	      
    		}
    	}
		return null;    	
    }        
}
