package net.renmenex.OneSpeak.Database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Holds a single row keyed by DEFAULT_VERSION_ID; every method uses that key and ignores its
 * versionId argument.
 */
public final class VersionTable {
    private static final String VERSION_TABLE = "VERSION_TBL";
    private static final String VERSION_ID_COLUMN = "VERSION_ID";
    private static final String VERSION_COLUMN = "VERSION";

    /**
     * onCreate inserts this row with an empty version string, so getVersion returns empty text
     * rather than null on a fresh database.
     */
    static final long DEFAULT_VERSION_ID = 2;

    public static final void createVersionTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ");
        sb.append(VERSION_TABLE).append(" ");
        sb.append("( ");
        sb.append(VERSION_ID_COLUMN).append(" INTEGER UNIQUE, ");
        sb.append(VERSION_COLUMN).append(" TEXT ");
        sb.append(");");
        db.execSQL(sb.toString());
    }

    /**
     * Define the version of the app
     *
     * @param db        Reference to the database
     * @param versionId Version row id
     * @param version   Version string
     * @return Whether successful
     */
    public static final boolean insertVersion(SQLiteDatabase db, long versionId, String version) {
        ContentValues args = new ContentValues();
        // VERSION_ID is UNIQUE, so a second insert fails and returns false; use updateVersion
        // instead.
        args.put(VERSION_ID_COLUMN, DEFAULT_VERSION_ID); // Version Id
        args.put(VERSION_COLUMN, version); // Version

        long insert = db.insert(VERSION_TABLE, null, args);

        if (insert >= 0) return true;
        return false;
    }

    /**
     * Update the defined version of app
     *
     * @param db        Reference to the database
     * @param versionId Version row id
     * @param version   Version string
     * @return Whether successful
     */
    public static final boolean updateVersion(SQLiteDatabase db, long versionId, String version) {
        ContentValues args = new ContentValues();
        args.put(VERSION_COLUMN, version); // Version

        StringBuilder sb = new StringBuilder();
        sb.append(VERSION_ID_COLUMN).append(" = ?");
        String[] whereArgs = {String.valueOf(DEFAULT_VERSION_ID)};

        int update = db.update(VERSION_TABLE, args, sb.toString(), whereArgs);

        // update returns 0 when the row is missing, which still counts as success here.
        if (update >= 0) return true;
        return false;
    }

    /**
     * Get the known defined version of the app
     *
     * @param db        Reference to the database
     * @param versionId Version row id
     * @return Version string
     */
    public static final String getVersion(SQLiteDatabase db, long versionId) {
        StringBuilder sb = new StringBuilder();
        String version = null;
        sb.append("SELECT ");
        sb.append(VERSION_COLUMN).append(" ");
        sb.append("FROM ");
        sb.append(VERSION_TABLE).append(" ");
        sb.append("WHERE ");
        sb.append(VERSION_ID_COLUMN).append(" = ").append(DEFAULT_VERSION_ID);

        Cursor cursor = db.rawQuery(sb.toString(), null);
        // Returns null when the row does not exist.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            version = cursor.getString(0);
        }

        cursor.close();

        return version;
    }


}
