/*
 * Null-tolerant readers for org.json objects, including a two-level lookup written as
 * "outer:inner".
 */
package com.torlatra.weather3d.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils
{
	public static String get_safe(JSONObject item, String name) throws JSONException
	{
		// isNull is true both for a missing key and for JSON null; otherwise getString also turns
		// numbers into text.
		return (item.isNull(name)) ? null : item.getString(name);
	}
	
	public static Double get_safe_Double(JSONObject item, String name) throws JSONException
	{
		return (item.isNull(name)) ? null : item.getDouble(name);
	}

	/**
	 * For "a:b" this reads item["a"][0]["b"]; any path parts after the second are ignored. A
	 * missing "b" throws JSONException.
	 */
	public static String getMultiLevelArray(JSONObject item, String name) throws JSONException
	{
		String value = null;
		String[] paths = name.split(":");
		if (paths.length != 0)
		{
			if(paths.length == 1)
			{
				value = JsonUtils.get_safe(item, name);
			}
			else
			{
				if (item.has(paths[0]))
				{
					JSONArray jArray = item.getJSONArray(paths[0]);
					if ((jArray != null) && (jArray.length() > 0))
					{
						value = jArray.getJSONObject(0).getString(paths[1]);
					}
				}
			}
		}
		return value;
	}
	
	/**
	 * For "a:b" this reads item["a"]["b"]; an empty inner object gives null, and a plain name
	 * without ":" falls back to get_safe.
	 */
	public static String getMultiLevelObject(JSONObject item, String name) throws JSONException
	{
		String value = null;
		String[] paths = name.split(":");
		if (paths.length != 0)
		{
			if(paths.length == 1)
			{
				value = JsonUtils.get_safe(item, name);
			}
			else
			{
				if (item.has(paths[0]))
				{
					JSONObject jObject = item.getJSONObject(paths[0]);
					if ((jObject != null) && (jObject.length() > 0))
					{
						value = jObject.getString(paths[1]);
					}
				}
			}
		}
		return value;
	}
}
