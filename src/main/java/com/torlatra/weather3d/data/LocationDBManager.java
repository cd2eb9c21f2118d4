/*
 * Caches locations in a local SQLite database keyed by a coarse coordinate grid. Coordinates are
 * truncated to tenths of a degree. The "hashes" table maps a hash of that cell to a row of the
 * "geo" table, which stores each location as single-entry JSON-LL. registerLocation writes a
 * location for a cell, and getLocation reads it back and confirms the match with a second hash
 * that mixes in the location id.
 */
package com.torlatra.weather3d.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torlatra.weather3d.Kernel;

public class LocationDBManager{
    private final Helper _Helper;
    private SQLiteDatabase _Db;
    /**
     * Column indexes within each query's own projection, so COL_JSON and COL_GEO_ID both being 0
     * refer to different queries.
     */
    private final static int COL_JSON=0;
    private final static int COL_GEO_ID=0;
    private final static int COL_HASH2=1;

    public LocationDBManager(Kernel kernel){
        // The kernel serves as the Android Context for the open helper; the writable database is
        // opened once here and kept for the object's lifetime.
        _Helper = new Helper(kernel);
        _Db = _Helper.getWritableDatabase();
    }

    public synchronized LocationInfo getLocation(double latitude, double longitude){
        Kernel.logInfo("LocationDBManager.getLocation.Start");
        try{
            int lat_r = roundLatitude(latitude);
            int long_r = roundLongitude(longitude);
            // Example: 40.714, -74.006 become 407 and -740, and hash1 is the String hash of
            // "407;-740".
            int hash = getHash1(lat_r,long_r);

            Kernel.logInfo("getLocation.1: lat:"+latitude+" long:"+longitude+" lat_r:"+lat_r+" long_r:"+long_r+" hash:"+hash);

            // The projection is one string naming both columns, which are read back as columns 0
            // and 1; only the first matching row is used.
            Cursor cursor = _Db.query(true, "hashes", new String[]{
                    "geo_id, hash2"
            }, "hash1 =" + hash, null, null, null, null, null);
            try{
                if(cursor!=null && cursor.moveToFirst()){
                    int geo_id = cursor.getInt(COL_GEO_ID);
                    int hash2r = cursor.getInt(COL_HASH2);

                    Kernel.logInfo("getLocation.2: geo_id:"+geo_id+" hash2r:"+hash2r);

                    Cursor geo = _Db.query(true,"geo",new String[]{"json"},"_id ="+geo_id,null,null,null,null,null);
                    try {
                        if(geo!=null && geo.moveToFirst()){
                            String json = geo.getString(COL_JSON);
                            if(json!=null){
                                LocationInfo location = LocationInfo.parseSingleJsonLL(json);
                                int hash2s = getHash2(location.LocationId,lat_r,long_r);

                                Kernel.logInfo("getLocation.3: hash2s:"+hash2s+" location:"+location.LocationId);

                                // hash1 may collide; hash2 confirms the cached location belongs to this cell
                                if(hash2r != hash2s){
                                    // A mismatch is logged with code 12 and the lookup falls
                                    // through to return null.
                                    Kernel.logError(12);
                                }
                                else{
                                    return location;
                                }
                            }
                        }
                    }
                    finally {
                        if(geo!=null){
                            geo.close();
                        }
                    }
                }
            }
            finally {
                if(cursor!=null){
                    cursor.close();
                }
            }
        }
        catch (Exception e){
            // Any database or JSON failure is logged with code 11, and the method then returns
            // null, the same as a cache miss.
            Kernel.logError(e,11);
        }
        finally {
            Kernel.logInfo("LocationDBManager.getLocation.End");
        }
        return null;
    }

    public void registerLocation(double latitude, double longitude, LocationInfo location){
        try{
            // Java assertions are off unless enabled at run time, so these checks usually do not
            // run; when they do, the second one performs a full lookup.
            assert(location!=null);
            assert(getLocation(latitude,longitude)==null);
            // geo_hash only narrows the search; several ids can share a String hash, so the rows
            // are compared by LocationId below.
            int geo_hash = location.LocationId.hashCode();

            Kernel.logInfo("registerLocation.1: location:"+location.LocationId+" geo_hash:"+geo_hash);

            long geo_id = 0;

            Cursor c = _Db.query(true, "geo", new String[]{
                    "json","_id"
            }, "geo_hash =" + geo_hash, null, null, null, null, null);
            try{
                if(c!=null && c.moveToFirst()) {
                    do{
                        String json = c.getString(COL_JSON);
                        LocationInfo location2 = LocationInfo.parseSingleJsonLL(json);
                        if(location.LocationId.equals(location2.LocationId)){
                            geo_id = c.getLong(1);

                            Kernel.logInfo("registerLocation.2: geo_id:"+geo_id);
                            break;
                        }
                    } while (c.moveToNext());
                }
                else{
                    // No row has this hash, so the location is stored as a single-entry JSON-LL
                    // document, and insert returns the new row id.
                    ContentValues values = new ContentValues();
                    values.put("geo_hash", location.LocationId.hashCode());
                    values.put("json", LocationInfo.getSingleJsonLL(location));

                    geo_id = _Db.insert("geo", null, values);

                    Kernel.logInfo("registerLocation.3: geo_id:"+geo_id);
                }
            }
            finally {
                if(c!=null){
                    c.close();
                }
            }

            // A zero id means no geo row was matched or created, so no cell mapping is written.
            if(geo_id!=0){
                ContentValues values;
                int lat_r = roundLatitude(latitude);
                int long_r = roundLongitude(longitude);
                int hash = getHash1(lat_r,long_r);
                int hash2 = getHash2(location.LocationId,lat_r,long_r);

                values = new ContentValues();
                values.put("geo_id",geo_id);
                values.put("hash1",hash);
                values.put("hash2",hash2);
                // Each call adds a new hashes row; getLocation reads only the first row for a
                // given hash1 value.
                _Db.insert("hashes",null,values);

                Kernel.logInfo("registerLocation.4: geo_id:"+geo_id+" hash1:"+hash+" hash2:"+hash2);
            }
        }
        catch (Exception e){
            Kernel.logError(e,13);
        }
    }

    public void clearAll(){
        // Drops and recreates both tables on the open database, discarding every cached cell and
        // location.
        _Helper.recreate(_Db);
    }

    private static int roundLatitude(double latitude){
        // Truncates toward zero to tenths of a degree: 40.719 gives 407 and -74.006 gives -740, so
        // the 0.1-degree cells on either side of zero both map to 0.
        return (int)(latitude*10);
    }

    private static int roundLongitude(double longitude){
        return (int)(longitude*10);
    }

    private static int getHash1(int lat_r, int long_r){
        return (lat_r+";"+long_r).hashCode();
    }

    private static int getHash2(String location_id, int lat_r, int long_r){
        // Mixes the location id between the two cell values, e.g. "-740" + id + "407", so the same
        // cell gives different values for different locations.
        return (long_r+location_id+lat_r).hashCode();
    }

    private static class Helper extends SQLiteOpenHelper{
        /**
         * Raising DATABASE_VERSION triggers onUpgrade, which discards the cache instead of
         * migrating it.
         */
        private static final String DATABASE_NAME = "gicaches";
        private static final int DATABASE_VERSION = 1;
        private static final String CREATE_TABLE_GEO = "create table geo (_id integer primary key autoincrement, geo_hash integer not null, json text not null);";
        private static final String CREATE_TABLE_HASHES = "create table hashes (_id integer primary key autoincrement, geo_id integer not null, hash1 integer not null, hash2 integer not null);";

        public Helper(Context context){
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_GEO);
            db.execSQL(CREATE_TABLE_HASHES);
            db.execSQL("CREATE INDEX hashes_search ON hashes (hash1 ASC);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            recreate(db);
        }

        private void recreate(SQLiteDatabase db){
            db.execSQL("DROP TABLE IF EXISTS geo");
            db.execSQL("DROP TABLE IF EXISTS hashes");
            db.execSQL("DROP INDEX IF EXISTS hashes_search");
            onCreate(db);
        }
    }
}
