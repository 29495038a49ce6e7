/*
 * Creates a SQLite table named logger with message text, a type string and a numeric timestamp,
 * and reads its rows back either as MessangiLog objects or as a JSON array string. Each query
 * method opens the readable database and filters by a timestamp range, a type or both, ordering
 * newest first. It then hands the cursor to one of two private converters that walk it once and
 * close it. One helper instance is shared through getInstance, so all callers use the same
 * database.
 */
package com.evvonia.messangi.android.sdk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Logger extends SQLiteOpenHelper {

    /**
     * Created on the first getInstance call and reused afterwards, so the Context passed on later
     * calls is ignored.
     */
    private static Logger instance;

    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
     * it is higher.
     */
    private static final int databaseVersion = 3;
    private static final String databaseName = "logger";

    /**
     * The ID column fills itself; TIMESTAMP is the column every query sorts on.
     */
    private static final String LoggerTableCreate = "CREATE TABLE logger ("
            + "ID INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "MESSAGE TEXT, "
            + "TYPE TEXT, "
            + "TIMESTAMP UNSIGNED BIG INT"
            + ");";

    private Logger(Context context) {
        super(context, databaseName, null, databaseVersion);
    }

    public static Logger getInstance(Context context) {
        if (instance == null) {
            // No file is opened here; SQLiteOpenHelper opens it on the first getReadableDatabase
            // call and runs onCreate only if it does not yet exist.
            instance = new Logger(context);
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(LoggerTableCreate);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void addMessage(String message, String type, long timeStamp) throws SQLException {
    }

    public List<MessangiLog> getMessages(long init, long end) {
        SQLiteDatabase db = getReadableDatabase();

        // BETWEEN includes both ends, so with init 100 and end 200, rows stamped 100 and 200 both
        // match. The string arguments are compared numerically because the column has integer
        // affinity.
        Cursor fetch = db.query("logger", null, "TIMESTAMP BETWEEN ? AND ?", new String[] { String.valueOf(init), String.valueOf(end) }, null, null, "TIMESTAMP DESC");
        return processCursor(fetch);
    }

    public List<MessangiLog> getMessages(String type) {
        SQLiteDatabase db = getReadableDatabase();

        // Exact match under SQLite's default binary collation, so "info" and "INFO" are different
        // types.
        Cursor fetch = db.query("logger", null, "TYPE = ?", new String[] { type }, null, null, "TIMESTAMP DESC");
        return processCursor(fetch);
    }

    public List<MessangiLog> getMessages(long init, long end, String type) {
        SQLiteDatabase db = getReadableDatabase();

        Cursor fetch = db.query("logger", null, "TIMESTAMP BETWEEN ? AND ? AND TYPE = ?", new String[] { String.valueOf(init), String.valueOf(end), type }, null, null, "TIMESTAMP DESC");
        return processCursor(fetch);
    }

    public String getJSONMessages(long init, long end) {
        SQLiteDatabase db = getReadableDatabase();

        Cursor fetch = db.query("logger", null, "TIMESTAMP BETWEEN ? AND ?", new String[] { String.valueOf(init), String.valueOf(end) }, null, null, "TIMESTAMP DESC");
        // Same selection as getMessages(long, long), but the result is the compact JSON text of
        // the array, "[]" when nothing matches.
        return processCursorJSON(fetch).toString();
    }

    public String getJSONMessages(String type) {
        SQLiteDatabase db = getReadableDatabase();

        Cursor fetch = db.query("logger", null, "TYPE = ?", new String[] { type }, null, null, "TIMESTAMP DESC");
        return processCursorJSON(fetch).toString();
    }

    public String getJSONMessages(long init, long end, String type) {
        SQLiteDatabase db = getReadableDatabase();

        Cursor fetch = db.query("logger", null, "TIMESTAMP BETWEEN ? AND ? AND TYPE = ?", new String[] { String.valueOf(init), String.valueOf(end), type }, null, null, "TIMESTAMP DESC");
        return processCursorJSON(fetch).toString();
    }

    /**
     * Returns a new list, empty when the cursor is null or has no rows. The cursor is closed in
     * both cases, so callers must not reuse it.
     */
    private List<MessangiLog> processCursor(Cursor fetch) {

        List<MessangiLog> logs = new ArrayList<>();
        if (fetch != null && fetch.moveToFirst()) {
            do {
                // Columns are found by name on every row because the queries pass a null
                // projection and select every column.
                String message = fetch.getString(fetch.getColumnIndex("MESSAGE"));
                String messageType = fetch.getString(fetch.getColumnIndex("TYPE"));
                long timestamp = fetch.getLong(fetch.getColumnIndex("TIMESTAMP"));

                logs.add(new MessangiLog(message, messageType, timestamp));
            } while (fetch.moveToNext());
        }
        if (fetch != null) {
            fetch.close();
        }

        return logs;
    }

    /**
     * Walks the cursor like processCursor but builds objects with the keys message, type and
     * timeStamp. A row whose puts throw is logged through Util.error and left out, so the array
     * can hold fewer entries than the cursor.
     */
    private JSONArray processCursorJSON(Cursor fetch) {

        JSONArray logs = new JSONArray();
        if (fetch != null && fetch.moveToFirst()) {
            do {
                String message = fetch.getString(fetch.getColumnIndex("MESSAGE"));
                String messageType = fetch.getString(fetch.getColumnIndex("TYPE"));
                long timestamp = fetch.getLong(fetch.getColumnIndex("TIMESTAMP"));
                JSONObject jsonObject = new JSONObject();

                try {
                    // A null MESSAGE or TYPE makes put drop that key rather than store JSON null,
                    // so readers must treat a missing key as null.
                    jsonObject.put("message", message);
                    jsonObject.put("type", messageType);
                    jsonObject.put("timeStamp", timestamp);

                    logs.put(jsonObject);
                } catch (JSONException e) {
                    Util.error("ERROR in Logs", e);
                }

            } while (fetch.moveToNext());
        }
        if (fetch != null) {
            fetch.close();
        }

        return logs;
    }
}
