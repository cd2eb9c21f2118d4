package com.torlatra.weather3d;

/**
 * Service addresses and keys. This source holds no keys: they are left empty.
 */
public final class GlobalConstants {
	public static final String APSALAR_API_KEY = "";
	public static final String APSALAR_SECRET = "";

	/**
	 * World Weather Online API.
	 */
	public static final class WWO {
		public static String getURLPrefix(boolean premium) {
			return premium ? "http://api.worldweatheronline.com/premium/v1/" : "http://api.worldweatheronline.com/free/v1/";
		}

		public static String getKey(boolean premium) {
			return "";
		}
	}
}
