/*
 * Stand-in for the Little Fluffy location library's LocationInfo (the library and the device's
 * location hardware are not had here): the last known fix of the system LocationManager, GPS
 * first, else network, taken when the object is made.
 */
package com.littlefluffytoys.littlefluffylocationlibrary;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationInfo {

    public float lastLat;
    public float lastLong;
    public String lastProvider;
    private final boolean _AnyLocationDataReceived;

    public LocationInfo(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (fix == null) {
            fix = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        _AnyLocationDataReceived = fix != null;
        if (fix != null) {
            lastLat = (float) fix.getLatitude();
            lastLong = (float) fix.getLongitude();
            lastProvider = fix.getProvider();
        }
    }

    public boolean anyLocationDataReceived() {
        return _AnyLocationDataReceived;
    }
}
