/*
 * Every call returns true, so any new coordinates count as significantly different.
 */
package com.torlatra.weather3d.data;

public class LocationUtils {
    public static boolean isSignificantlyDifferent(Double latitude, Double longitude, float newLatitude, float newLongitude){
        return true;
    }
}
