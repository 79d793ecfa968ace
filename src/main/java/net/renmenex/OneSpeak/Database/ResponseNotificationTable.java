package net.renmenex.OneSpeak.Database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Provides access to the Response notification table
 */
public final class ResponseNotificationTable {
    /**
     * NOTIFICATION_ID is UNIQUE, so each notification can be added only once.
     */
    private static final String RESPONSE_TABLE = "RESPONSE_NOTIFICATION_TBL";
    private static final String NOTIFICATION_ID_COLUMN = "NOTIFICATION_ID";
    private static final String IS_PENDING_COLUMN = "IS_PENDING";

    /**
     * IS_PENDING holds 1 for pending and 0 for handled; rows are never deleted.
     */
    private static final int PENDING = 1;
    private static final int NOT_PENDING = 0;

    /**
     * Creates the response table with requisite columns
     *
     * @param db Reference to database
     */
    public static final void createResponseTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ");
        sb.append(RESPONSE_TABLE).append(" ");
        sb.append("( ");
        sb.append(NOTIFICATION_ID_COLUMN).append(" TEXT UNIQUE, ");
        sb.append(IS_PENDING_COLUMN).append(" INTEGER ");
        sb.append(");");
        db.execSQL(sb.toString());
    }

    /**
     * Add a pending notification
     *
     * @param db             Reference to database
     * @param notificationId Notification id of pending notification
     * @return Whether successful
     */
    public static final boolean addPendingNotification(SQLiteDatabase db,
                                                       String notificationId) {
        ContentValues args = new ContentValues();
        args.put(NOTIFICATION_ID_COLUMN, notificationId); // Notification Id
        args.put(IS_PENDING_COLUMN, PENDING); // Is pending

        // Adding an id that already exists fails on the UNIQUE column, returns -1 and so gives
        // false.
        long insert = db.insert(RESPONSE_TABLE, null, args);

        if (insert >= 0) return true;
        return false;
    }

    /**
     * Get list of pending notification ids
     *
     * @param db Reference to the database
     * @return List of notification ids that are pending
     */
    public static final ArrayList<String> getPendingNotificationIds(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        ArrayList<String> notificationIds = new ArrayList<String>();
        sb.append("SELECT ");
        sb.append(NOTIFICATION_ID_COLUMN).append(" ");
        sb.append("FROM ");
        sb.append(RESPONSE_TABLE).append(" ");
        sb.append("WHERE ");
        sb.append(IS_PENDING_COLUMN).append(" = ").append(PENDING);

        Cursor cursor = db.rawQuery(sb.toString(), null);
        while (cursor.moveToNext()) {
            // Just add to list as is
            notificationIds.add(cursor.getString(0));
        }

        cursor.close();

        return notificationIds;
    }

    /**
     * Mark notifications as handled
     *
     * @param db              Reference to database
     * @param notificationIds List of notifications to mark handled (not pending)
     * @return Whether successful
     */
    public static final boolean markNotificationsHandled(SQLiteDatabase db,
                                                         ArrayList<String> notificationIds) {
        // A null or empty list counts as success with no writes.
        if (notificationIds == null || notificationIds.size() == 0) return true;

        // The result
        boolean result = true;

        // Prepare the ContentValues
        ContentValues args = new ContentValues();
        args.put(IS_PENDING_COLUMN, NOT_PENDING); // Set pending to false

        // Generate the where column
        String whereColumn = NOTIFICATION_ID_COLUMN + " = ?";

        // Create the where args array
        String whereArgs[] = new String[1];

        // Go through the list
        for (int i = 0; i < notificationIds.size(); i++) {
            // This is one where arg
            whereArgs[0] = notificationIds.get(i);

            // Perform the update, using the same ContentValues but resetting the where args
            if (db.update(RESPONSE_TABLE, args, whereColumn, whereArgs) <= 0)
                // If less than or equal to 0, then it was not successful
                // We'll remember that the operation was not completely successful
                result = false;
        }

        // Return the result
        return result;
    }
}
