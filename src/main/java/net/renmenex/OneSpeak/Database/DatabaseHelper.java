package net.renmenex.OneSpeak.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Provides database and methods for accessing it
 */
public final class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Database name
     */
    private static final String DATABASE_NAME = "_OS_database.db";
    /**
     * First actual database version
     */
    private static final int FIRST_VERSION = 1;
    /**
     * Current version
     */
    private static final int CURRENT_VERSION = 14;
    /**
     * Calls parent constructor using us database with current version
     *
     * @param context Context passed by caller
     */
    public DatabaseHelper(Context context) {
        // SQLiteOpenHelper compares CURRENT_VERSION with the version stored in the file and calls
        // onCreate or onUpgrade; raising it triggers onUpgrade on existing installs.
        super(context, DATABASE_NAME, null, CURRENT_VERSION);
    }

    /**
     * Called on database creation
     * Initializes all the tables in the database
     *
     * @param db Reference to database
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Create the response notification table
        ResponseNotificationTable.createResponseTable(db);
        // Create the location table
        LocationTable.createLocationTable(db);
        // Create the version table
        VersionTable.createVersionTable(db);
        // Insert the original version
        VersionTable.insertVersion(db, VersionTable.DEFAULT_VERSION_ID, "");
    }

    /**
     * Called whenever it is detected that the version number changed
     * Looks at currently installed version number and performs appropriate migrations
     *
     * @param db         Reference to database
     * @param oldVersion Old version number
     * @param newVersion New version number
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only databases at version 1 or below lack the LOCATION_TYPE and BSSID columns; later
        // versions already have them from onCreate, so the ALTER statements run only here and
        // never twice.
        if (oldVersion <= FIRST_VERSION)
            migrateLocationTable(db);
    }

    /**
     * Migrate location table from columns:
     * LOCATION_ID LATITUDE LONGITUDE RADIUS MESSAGE REPEAT_DURATION LAST_NOTIFY
     * to
     * LOCATION_ID LOCATION_TYPE LATITUDE LONGITUDE BSSID RADIUS MESSAGE REPEAT_DURATION LAST_NOTIFY
     *
     * @param db Reference to database
     */
    private static void migrateLocationTable(SQLiteDatabase db) {
        // Must stay in step with createLocationTable so upgraded and fresh databases end up with
        // the same columns.
        LocationTable.alterLocationTable(db);
    }
}
