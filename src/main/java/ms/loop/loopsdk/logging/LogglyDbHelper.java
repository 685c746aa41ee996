/*
 * Keeps a local SQLite queue of JSON log events in one table named loggly, created with the
 * context taken from LoopSDK.applicationContext. insert stamps each event with the current date
 * and stores it as text. getEvents reads the oldest rows first and adds app, SDK, user and device
 * fields to each event as it reads, so those fields hold the values current at read time rather
 * than at logging time. getEventCount and deleteEvents let a caller size a batch and then remove
 * that many of the oldest rows, in the same id order that getEvents reads.
 */
package ms.loop.loopsdk.logging;

import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.util.LoopDate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogglyDbHelper extends SQLiteOpenHelper {

    private static final String TAG = LogglyDbHelper.class.getSimpleName();

    /**
     * Changing this value runs onUpgrade, or onDowngrade if the value is lowered, and both discard
     * every stored row.
     */
    private static final int    DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "looploggly.db";

    public LogglyDbHelper() {
        super(LoopSDK.applicationContext, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        final String TEXT_TYPE = " TEXT";
        final String INTEGER_TYPE = " INTEGER";
        final String COMMA_SEP = ",";
        // The schema is an autoincrement id plus the whole event serialised as JSON text; in
        // SQLite an INTEGER PRIMARY KEY is the rowid alias, so ordering by rowid and ordering by
        // id agree.
        final String SQL_CREATE_ENTRIES =
            "CREATE TABLE IF NOT EXISTS loggly ("
            + "id" + INTEGER_TYPE + " PRIMARY KEY AUTOINCREMENT" + COMMA_SEP
            + "event" + TEXT_TYPE + " " + ")";

        db.execSQL(SQL_CREATE_ENTRIES);
        Logger.log(TAG, Logger.INFO, "table created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is no migration: dropping and recreating the table deletes every queued event
        // whenever the version differs.
        String sqlStatement = "DROP TABLE IF EXISTS loggly";
        db.execSQL(sqlStatement);
        onCreate(db);
        Logger.log(TAG, Logger.INFO, "table upgraded");
    }

    /**
     * Overrides the library hook that runs when the stored version is higher than
     * DATABASE_VERSION; reusing onUpgrade means a downgrade also wipes and recreates the table.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
        Logger.log(TAG, Logger.INFO, "table downgraded");
    }

    public boolean insert(JSONObject event) {
        boolean result = false;
        SQLiteDatabase database = getWritableDatabase();

        ContentValues values = new ContentValues();

        try {
            // This changes the caller's JSONObject, adding or overwriting its timestamp key; if
            // the put fails, the event is still stored without a timestamp.
            event.put("timestamp", LoopDate.getCurrentDateString());
        } catch (JSONException ex) {
            Logger.log(TAG, Logger.ERROR, ex.toString());
        }

        values.put("event", event.toString());

        try {
            // insertOrThrow raises SQLException on failure instead of returning -1, and the catch
            // turns that into a false result.
            database.insertOrThrow("loggly", null, values);
            result = true;
        } catch (SQLException ex) {
            Logger.log(TAG, Logger.ERROR, ex.toString());
        }

        return result;
    }

    public JSONArray getEvents(int events) {
        String selectQuery = "SELECT * FROM loggly ORDER BY rowid ASC";
        // Zero or a negative count adds no LIMIT, so every row comes back; getEvents(50) appends "
        // LIMIT 50".
        if (events > 0) {
            selectQuery = selectQuery.concat(" LIMIT " + Integer.toString(events));
        }

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        JSONArray eventList = new JSONArray();

        int eventColumnIdx =  cursor.getColumnIndex("event");

        if (cursor.moveToFirst()) {
            do {
                JSONObject event = null;

                try {
                    // The stored row holds only the original event and its timestamp; the source,
                    // app, SDK, user and device keys below are added here on each read and are
                    // never written back.
                    event = new JSONObject(cursor.getString(eventColumnIdx));
                    PackageManager manager = LoopSDK.applicationContext.getPackageManager();
                    PackageInfo info = manager.getPackageInfo(
                            LoopSDK.applicationContext.getPackageName(), 0);

                    event.put("sourceId", LoopSDK.appId);

                    if (info != null) event.put("sourceVersion", info.versionName);

                    if (info != null) event.put("appVersionName", info.versionName);

                    if (info != null) event.put("appVersionCode", info.versionCode);

                    event.put("sdkVersion", LoopSDK.getLibraryVersion());
                    event.put("loopContextId", LoopSDK.getContextId());
                    event.put("appPackageName", LoopSDK.applicationContext.getPackageName());
                    event.put("userId", LoopSDK.userId);
                    event.put("deviceId", LoopSDK.deviceId);
                    event.put("deviceModel", android.os.Build.MODEL);
                    event.put("androidVersionCode", Integer.toString(android.os.Build.VERSION.SDK_INT));
                } catch(JSONException | PackageManager.NameNotFoundException ex) {
                    Logger.log(TAG, Logger.ERROR, ex.toString());
                } finally {
                    // This runs even when parsing or a put failed, so the array gets one entry per
                    // row, whatever event holds at that point.
                    eventList.put(event);
                }
            } while (cursor.moveToNext());
        }

        cursor.close();

        return eventList;
    }

    public int getEventCount() {
        int eventCount = 0;
        // COUNT over the quoted 'rowid' counts a string literal that is never null, so every row
        // is counted; the single result sits in column 0.
        String selectQuery = "SELECT COUNT('rowid') FROM loggly";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            eventCount = cursor.getInt(0);
        }

        cursor.close();

        return eventCount;
    }

    public int deleteEvents(int events) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes the oldest rows by id, the same order getEvents reads in, so deleting the count
        // just read drops that batch if no rows were removed in between.
        String selectQuery = "DELETE FROM loggly WHERE id IN (SELECT id FROM loggly ORDER BY id ASC LIMIT ?)";

        Cursor cursor = db.rawQuery(selectQuery, new String[] {Integer.toString(events)});
        // Stepping the cursor is what makes rawQuery actually run the DELETE before the cursor is
        // closed.
        cursor.moveToFirst();
        cursor.close();
        Logger.log(TAG, Logger.INFO, "Deleted " + events + " from loggly table");

        // Returns the count it was given, not a number of rows read back from the database.
        return events;
    }
}
