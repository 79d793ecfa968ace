package net.renmenex.OneSpeak.Database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.util.ArrayList;

import net.renmenex.OneSpeak.OneSpeakHelper;

/**
 * Provides access to the Location table
 */
public final class LocationTable {
    /**
     * Column names are shared by the CREATE, ALTER, queries and ContentValues keys; renaming one
     * here changes SQL for existing databases too.
     */
    private static final String LOCATION_TABLE = "LOCATION_LIST_TBL";
    private static final String LOCATION_ID_COLUMN = "LOCATION_ID";
    private static final String LOCATION_TYPE_COLUMN = "LOCATION_TYPE";
    private static final String LATITUDE_COLUMN = "LATITUDE";
    private static final String LONGITUDE_COLUMN = "LONGITUDE";
    private static final String BSSID_COLUMN = "BSSID";
    private static final String RADIUS_COLUMN = "RADIUS";
    private static final String MESSAGE_COLUMN = "MESSAGE";
    private static final String REPEAT_DURATION_COLUMN = "REPEAT_DURATION";
    private static final String LAST_NOTIFY_COLUMN = "LAST_NOTIFY";

    /**
     * Stored in LOCATION_TYPE and compared in findGeofenceMatches, findWifiMatches and
     * getLocationIdByBssid. Rows with any other type, including NULL after an upgrade, match
     * neither query.
     */
    private static final int TYPE_GEOFENCE = 1;
    private static final int TYPE_WIFI = 2;

    /**
     * Creates the location table with requisite columns
     *
     * @param db Reference to database
     */
    public static final void createLocationTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ");
        sb.append(LOCATION_TABLE).append(" ");
        sb.append("( ");
        // UNIQUE makes a second insert with the same id fail, so insertLocation returns false
        // instead of adding a duplicate.
        sb.append(LOCATION_ID_COLUMN).append(" TEXT UNIQUE, ");
        // This column is added by the upgrade from version 1
        // together with the BSSID column
        sb.append(LOCATION_TYPE_COLUMN).append(" INTEGER, ");
        sb.append(LATITUDE_COLUMN).append(" REAL, ");
        sb.append(LONGITUDE_COLUMN).append(" REAL, ");
        // See above
        sb.append(BSSID_COLUMN).append(" TEXT, ");
        sb.append(RADIUS_COLUMN).append(" REAL, ");
        sb.append(MESSAGE_COLUMN).append(" TEXT, ");
        sb.append(REPEAT_DURATION_COLUMN).append(" INTEGER, ");
        // LAST_NOTIFY is never set on insert; it stays NULL until markNotified, and NULL means the
        // entry is due at once.
        sb.append(LAST_NOTIFY_COLUMN).append(" INTEGER ");
        sb.append(");");
        db.execSQL(sb.toString());
    }

    /**
     * Alters the location table to add columns for LOCATION_TYPE and BSSID
     *
     * @param db Reference to database
     */
    public static final void alterLocationTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE ");
        sb.append(LOCATION_TABLE).append(" ");
        sb.append("ADD COLUMN ");
        // Existing rows get NULL in the new columns, so they drop out of both match queries until
        // updated with a type.
        sb.append(LOCATION_TYPE_COLUMN).append(" INTEGER;");
        db.execSQL(sb.toString());
        // SQLite adds only one column per ALTER TABLE statement
        sb = new StringBuilder();
        sb.append("ALTER TABLE ");
        sb.append(LOCATION_TABLE).append(" ");
        sb.append("ADD COLUMN ");
        sb.append(BSSID_COLUMN).append(" TEXT;");
        db.execSQL(sb.toString());
    }

    // TODO: Should we default some params?
    // TODO: Precision of parameters?

    /**
     * Insert a new entry
     *
     * @param db               Reference to database
     * @param id               Location ID
     * @param type             Location type
     * @param latitude         Latitude
     * @param longitude        Longitude
     * @param bssid            Bssid of wireless access point
     * @param radius           Region to consider a match
     * @param repeatDuration   Time period to wait until next notification can be sent
     * @return Whether successful
     */
    public static final boolean insertLocation(SQLiteDatabase db,
                                               String id,
                                               String type, String latitude, String longitude,
                                               String bssid, String radius,
                                               String repeatDuration) {
        // An empty id is rejected just like null; nothing is written.
        if (id == null || id.length() == 0) return false;
        // An empty BSSID is treated as absent, so the WiFi check below rejects it.
        if (bssid != null && bssid.length() == 0) bssid = null;

        // Validate location type
        Integer locationType = -1;
        try {
            // A null or non-numeric type makes valueOf throw; locationType then stays -1 and the
            // call returns false. An explicit "-1" is rejected the same way.
            locationType = Integer.valueOf(type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (locationType == -1) return false;

        // Validate latitude
        Double lat = Double.NaN;
        try {
            // Non-numeric or null text leaves NaN and is rejected. "NaN" itself also parses to NaN
            // and is rejected; no range check is made here.
            lat = Double.valueOf(latitude);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (Double.isNaN(lat)) return false;

        // Validate longitude
        Double lon = Double.NaN;
        try {
            lon = Double.valueOf(longitude);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (Double.isNaN(lon)) return false;

        // Validate radius
        Double r = Double.NaN;
        try {
            r = Double.valueOf(radius);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (Double.isNaN(r)) return false;

        // Validate repeat duration
        Integer dur = -1;
        try {
            // Repeat duration is in seconds; the match queries multiply it by 1000 to compare with
            // LAST_NOTIFY in milliseconds.
            dur = Integer.valueOf(repeatDuration);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (dur == -1) return false;

        // Do more advanced validation
        // Require BSSID for WiFi access point
        if (locationType == TYPE_WIFI && bssid == null)
            return false;

        // Insert it
        ContentValues args = new ContentValues();
        args.put(LOCATION_ID_COLUMN, id); // id
        args.put(LOCATION_TYPE_COLUMN, locationType);
        args.put(LATITUDE_COLUMN, lat); // latitude
        args.put(LONGITUDE_COLUMN, lon); // longitude
        // A missing or empty BSSID is stored as NULL
        if (bssid == null)
            args.putNull(BSSID_COLUMN); // bssid
        else
            args.put(BSSID_COLUMN, bssid); // bssid
        args.put(RADIUS_COLUMN, r); // radius
        args.put(REPEAT_DURATION_COLUMN, dur);

        long insert = db.insert(LOCATION_TABLE, null, args);

        // db.insert returns -1 on failure, for example a duplicate id.
        return insert > 0;
    }

    /**
     * Update an existing entry
     *
     * @param db               Reference to database
     * @param id               Location ID
     * @param type             Location type
     * @param latitude         Latitude
     * @param longitude        Longitude
     * @param bssid            Bssid of wireless access point
     * @param radius           Region to consider a match
     * @param repeatDuration   Time period to wait until next notification can be sent
     * @return Whether successful
     */
    public static final boolean updateLocation(SQLiteDatabase db,
                                               String id,
                                               String type, String latitude,
                                               String longitude, String bssid,
                                               String radius, String repeatDuration) {
        if (id == null || id.length() == 0) return false;
        // Same validation as insertLocation; LOCATION_ID itself is never changed, only used to
        // pick the row.
        if (bssid != null && bssid.length() == 0) bssid = null;

        // Validate location type
        Integer locationType = -1;
        try {
            locationType = Integer.valueOf(type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (locationType == -1) return false;

        // Validate latitude
        Double lat = Double.NaN;
        try {
            lat = Double.valueOf(latitude);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (Double.isNaN(lat)) return false;

        // Validate longitude
        Double lon = Double.NaN;
        try {
            lon = Double.valueOf(longitude);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (Double.isNaN(lon)) return false;

        // Validate radius
        Double r = Double.NaN;
        try {
            r = Double.valueOf(radius);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (Double.isNaN(r)) return false;

        // Validate repeat duration
        Integer dur = -1;
        try {
            dur = Integer.valueOf(repeatDuration);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (dur == -1) return false;

        // Do more advanced validation
        // Require BSSID for WiFi access point
        if (locationType == TYPE_WIFI && bssid == null)
            return false;

        // Update it
        ContentValues args = new ContentValues();
        args.put(LOCATION_TYPE_COLUMN, locationType);
        args.put(LATITUDE_COLUMN, lat); // latitude
        args.put(LONGITUDE_COLUMN, lon); // longitude
        // A missing or empty BSSID is stored as NULL
        if (bssid == null)
            args.putNull(BSSID_COLUMN); // bssid
        else
            args.put(BSSID_COLUMN, bssid); // bssid
        args.put(RADIUS_COLUMN, r); // radius
        args.put(REPEAT_DURATION_COLUMN, dur);

        StringBuilder sb = new StringBuilder();
        sb.append(LOCATION_ID_COLUMN).append(" = ?");
        String[] whereArgs = {id};

        int update = db.update(LOCATION_TABLE, args, sb.toString(), whereArgs);

        // Returns false when no row has this id as well as on failure.
        return update > 0;
    }

    /**
     * Delete an entry
     *
     * @param db Reference to database
     * @param id Location id
     * @return Whether successful
     */
    public static final boolean deleteLocation(SQLiteDatabase db, String id) {
        if (id == null || id.length() == 0) return false;
        StringBuilder sb = new StringBuilder();
        sb.append(LOCATION_ID_COLUMN).append(" = ?");
        String[] whereArgs = {id};

        db.delete(LOCATION_TABLE, sb.toString(), whereArgs);

        // Returns true even when no row matched the id.
        return true;
    }

    /**
     * Find geofence entries that match a location
     * TODO Should we use a call back instead?
     * TODO Handle 180th meridian?
     * TODO Cache valid entries for quicker retrieval and pass as arg.
     *
     * @param db        Reference to database
     * @param latitude  Latitude of location
     * @param longitude Longitude of location
     * @param isAll     Whether to return all matches or only the nearest one
     * @return List of matching entry ids
     */
    public static final ArrayList<String> findGeofenceMatches(
            SQLiteDatabase db, double latitude, double longitude, boolean isAll) {
        // Will hold the common ids
        ArrayList<String> commonEntries = new ArrayList<String>();
        String nearestLocation = null;
        // Only read once nearestLocation is set, so the -1 starting value is never compared.
        double nearestDistance = -1.0;

        // One timestamp serves both the due check and markNotified, so every entry marked in this
        // call gets the same LAST_NOTIFY.
        long current = System.currentTimeMillis();

        // Get all geofence entries that are due for notification
        // TODO: Test for NULL types and handle in limit check
        // TODO: Test whether Haversine distance is necessary
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        sb.append(LOCATION_ID_COLUMN).append(", ");
        sb.append(LATITUDE_COLUMN).append(", ");
        sb.append(LONGITUDE_COLUMN).append(", ");
        sb.append(RADIUS_COLUMN).append(" ");
        sb.append("FROM ");
        sb.append(LOCATION_TABLE).append(" ");
        sb.append("WHERE ");
        // Must be a geofence
        sb.append(LOCATION_TYPE_COLUMN).append(" = ").append(TYPE_GEOFENCE).append(" ");
        sb.append("AND");
        sb.append(" ( ");
        sb.append(LAST_NOTIFY_COLUMN).append(" IS NULL ");
        sb.append("OR ");
        // Due when LAST_NOTIFY plus REPEAT_DURATION seconds is in the past, e.g. 1000000 + 60 *
        // 1000 < current once current exceeds 1060000.
        sb.append(LAST_NOTIFY_COLUMN).append(" + ").append(REPEAT_DURATION_COLUMN).append(" * 1000 < ").append(current);
        sb.append(" ");
        sb.append(")");

        Cursor cursor = db.rawQuery(sb.toString(), null);
        while (cursor.moveToNext()) {
            String locationId = null;
            double lat = Double.NaN;
            double lon = Double.NaN;
            // RADIUS is stored as REAL but read as int, so a radius below 1 reads as 0 and the row
            // is skipped.
            int radius = 0;
            // Try to fetch given fields
            try {
                locationId = cursor.getString(cursor.getColumnIndex(LOCATION_ID_COLUMN));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                lat = cursor.getDouble(cursor.getColumnIndex(LATITUDE_COLUMN));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                lon = cursor.getDouble(cursor.getColumnIndex(LONGITUDE_COLUMN));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                radius = cursor.getInt(cursor.getColumnIndex(RADIUS_COLUMN));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // TODO: Check for NULL types better
            // Check limits (NaN values fail the range checks)
            if (locationId == null ||
                    !(-90.0 <= lat && lat <= 90.0) ||
                    !(-180.0 <= lon && lon <= 180.0) ||
                    radius <= 0) {
                // Invalid entry, we'll just skip it
                continue;
            }

            // Find the distance between these two points (in meters)
            float[] distance = new float[3];

            // Reading of the result: distance[0] holds the distance in meters.
            Location.distanceBetween(latitude, longitude, lat, lon, distance);

            // Is it bounded by the given radius
            if (distance[0] < radius) {
                OneSpeakHelper.logDebug("    MATCH");
                // With isAll every matching row is marked notified as it is found; otherwise only
                // the single nearest one is marked after the loop.
                if (isAll) {
                    // Add this spot
                    commonEntries.add(locationId);

                    // Mark this as notified
                    markNotified(db, locationId, current);
                } else if (nearestLocation == null) {
                    nearestLocation = locationId;
                    nearestDistance = distance[0];
                    OneSpeakHelper.logDebug("      Nearest spot change");
                } else if (nearestDistance > distance[0]) {
                    nearestLocation = locationId;
                    nearestDistance = distance[0];
                    OneSpeakHelper.logDebug("      Nearest spot change");
                }
            }
        }

        // Close the cursor
        cursor.close();

        // Return nearest location if not empty
        if (!isAll && nearestLocation != null) {
            // Add to list to be returned
            commonEntries.add(nearestLocation);

            // Mark this as notified
            markNotified(db, nearestLocation, current);
        }

        // Return the now full list
        return commonEntries;
    }

    /**
     * Find WiFi access point entries that match a location
     * TODO Should we use a call back instead?
     * TODO Handle 180th meridian?
     * TODO Cache valid entries for quicker retrieval and pass as arg.
     *
     * @param db        Reference to database
     * @param latitude  Latitude of location
     * @param longitude Longitude of location
     * @return List of matching BSSIDs
     */
    public static final ArrayList<String> findWifiMatches(
            SQLiteDatabase db, double latitude, double longitude) {
        // Will hold the common BSSIDs
        ArrayList<String> commonEntries = new ArrayList<String>();

        // Unlike findGeofenceMatches, matches found here are not marked notified;
        // getLocationIdByBssid does that for a BSSID later.
        long current = System.currentTimeMillis();

        // Get all WiFi entries that are due for notification
        // TODO: Test for NULL types and handle in limit check
        // TODO: Test whether Haversine distance is necessary
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        sb.append(BSSID_COLUMN).append(", ");
        sb.append(LATITUDE_COLUMN).append(", ");
        sb.append(LONGITUDE_COLUMN).append(", ");
        sb.append(RADIUS_COLUMN).append(" ");
        sb.append("FROM ");
        sb.append(LOCATION_TABLE).append(" ");
        sb.append("WHERE ");
        // Must be a WiFi access point
        sb.append(LOCATION_TYPE_COLUMN).append(" = ").append(TYPE_WIFI).append(" ");
        sb.append("AND");
        sb.append(" ( ");
        sb.append(LAST_NOTIFY_COLUMN).append(" IS NULL ");
        sb.append("OR ");
        sb.append(LAST_NOTIFY_COLUMN).append(" + ").append(REPEAT_DURATION_COLUMN).append(" * 1000 < ").append(current);
        sb.append(" ");
        sb.append(")");

        Cursor cursor = db.rawQuery(sb.toString(), null);
        while (cursor.moveToNext()) {
            String bssid = null;
            double lat = Double.NaN;
            double lon = Double.NaN;
            int radius = 0;
            // Try to fetch given fields
            try {
                bssid = cursor.getString(cursor.getColumnIndex(BSSID_COLUMN));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                lat = cursor.getDouble(cursor.getColumnIndex(LATITUDE_COLUMN));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                lon = cursor.getDouble(cursor.getColumnIndex(LONGITUDE_COLUMN));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                radius = cursor.getInt(cursor.getColumnIndex(RADIUS_COLUMN));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // TODO: Check for NULL types better
            // Check limits (NaN values fail the range checks)
            if (bssid == null ||
                    !(-90.0 <= lat && lat <= 90.0) ||
                    !(-180.0 <= lon && lon <= 180.0) ||
                    radius <= 0) {
                // Invalid entry, we'll just skip it
                continue;
            }

            // Find the distance between these two points (in meters)
            float[] distance = new float[3];

            Location.distanceBetween(latitude, longitude, lat, lon, distance);

            // Is it bounded by the given radius
            if (distance[0] < radius) {
                // The same BSSID may appear more than once if several rows share it.
                commonEntries.add(bssid);
            }
        }

        // Close the cursor
        cursor.close();

        // Return the now full list
        return commonEntries;
    }

    /**
     * Returns the locationId associated with the given BSSID
     *
     * @param db    Reference to database
     * @param bssid Wireless access point's ID
     */
    public static final String getLocationIdByBssid(SQLiteDatabase db, String bssid) {
        String columns[] = {LOCATION_ID_COLUMN};
        StringBuilder sb = new StringBuilder();
        // Only WiFi rows are searched; the BSSID is bound as an argument rather than placed in the
        // SQL text.
        sb.append(LOCATION_TYPE_COLUMN).append(" = ").append(TYPE_WIFI).append(" AND ");
        sb.append(BSSID_COLUMN).append(" = ?");
        String selectionArgs[] = {bssid};
        Cursor cursor = db.query(LOCATION_TABLE, columns, sb.toString(), selectionArgs,
                null, null, null);
        String locationId = null;
        // getCount is never negative, so this block always runs; with no rows getString throws and
        // locationId stays null.
        if (cursor.getCount() >= 0) {
            // Fetch the first entry
            cursor.moveToFirst(); // Move to first row
            try {
                locationId = cursor.getString(cursor.getColumnIndex(LOCATION_ID_COLUMN));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        // Reading the id also marks that row notified with the current time.
        if (locationId != null) {
            // Mark this as notified if we were able to find the location
            markNotified(db, locationId, System.currentTimeMillis());
        }
        return locationId;
    }

    /**
     * Mark a location as notified
     *
     * @param db            Reference to database
     * @param locationId    Location id of the spot to mark
     * @param timeMillis    Time to set last notify to (in milliseconds)
     */
    private static final void markNotified(
            SQLiteDatabase db, String locationId, long timeMillis) {
        ContentValues values = new ContentValues();
        values.put(LAST_NOTIFY_COLUMN, timeMillis);
        StringBuilder whereColumn = new StringBuilder();

        // Build the where column
        whereColumn.append(LOCATION_ID_COLUMN).append(" = ?");
        // Build the where args
        String[] whereArgs = {locationId};

        // LAST_NOTIFY holds milliseconds since the epoch, matching System.currentTimeMillis in the
        // due check.
        db.update(LOCATION_TABLE, values, whereColumn.toString(), whereArgs);
    }

}
