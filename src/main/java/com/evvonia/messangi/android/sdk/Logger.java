/*
 * Stores log entries (message text, type and timestamp) in a local SQLite table and reads them
 * back filtered by time range, by type or by both, newest first. getInstance lazily creates one
 * shared helper. addMessage inserts one row. Each query method builds a cursor and hands it to
 * processCursor, which returns MessangiLog objects, or to processCursorJSON, which returns a JSON
 * array that the public methods turn into text. Both processors close the cursor they are given.
 */
package com.evvonia.messangi.android.sdk;

import android.content.ContentValues;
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
     * Schema version passed to SQLiteOpenHelper; raising it makes the framework call onUpgrade on
     * devices that hold an older version.
     */
    private final static int databaseVersion = 3;
    /**
     * Serves both as the database file name and as the table name that insert and query pass,
     * matching the table created in LoggerTableCreate.
     */
    private final static String databaseName = "logger";
    private static Logger instance = null;

    /**
     * SQLite gives the TIMESTAMP column integer affinity because its type contains INT, so the
     * string arguments bound in BETWEEN are compared as numbers.
     */
    private final static String LoggerTableCreate =
            "CREATE TABLE logger (ID INTEGER PRIMARY KEY AUTOINCREMENT, MESSAGE TEXT, TYPE TEXT, TIMESTAMP UNSIGNED BIG INT);";

    private Logger(Context context) {
        super(context, databaseName, null, databaseVersion);

    }
    /**
     * The first call creates the helper with the given context; every later call returns that same
     * object and ignores its argument.
     */
    public static Logger getInstance(Context context){
        if(instance==null){
            instance = new Logger(context);
        }

        return instance;
    }

    /**
     * Called by the framework only when the database file does not exist yet, so the table is
     * created once.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(LoggerTableCreate);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }


    /**
     * SQLiteDatabase.insert reports failure by returning -1, which is turned into a
     * java.sql.SQLException for the caller.
     */
    public void addMessage(String message, String type, long timeStamp) throws SQLException{
        ContentValues newRow = new ContentValues();
        newRow.put("MESSAGE", message);
        newRow.put("TYPE",type);
        newRow.put("TIMESTAMP",timeStamp);

        SQLiteDatabase db = getWritableDatabase();
        long rowID = db.insert(databaseName, null, newRow);

        if (rowID == -1) {
            throw new SQLException();
        }

    }

    /**
     * BETWEEN includes both ends: with init=1000 and end=2000, rows stamped 1000, 1500 and 2000
     * all match.
     */
    public List<MessangiLog> getMessages(long init, long end){
        SQLiteDatabase db = getReadableDatabase();

        Cursor fetch = db.query(databaseName,null,"TIMESTAMP BETWEEN ? AND ?",
                new String[]{String.valueOf(init),String.valueOf(end)},null,null, "TIMESTAMP DESC");

        return processCursor(fetch);
    }

    public List<MessangiLog> getMessages(String type){
        SQLiteDatabase db = getReadableDatabase();

        Cursor fetch = db.query(databaseName,null,"TYPE = ?",
                new String[]{type},null,null, "TIMESTAMP DESC");

        return processCursor(fetch);
    }

    public List<MessangiLog> getMessages(long init, long end, String type){
        SQLiteDatabase db = getReadableDatabase();

        Cursor fetch = db.query(databaseName,null,"TIMESTAMP BETWEEN ? AND ? AND TYPE = ?",
                new String[]{String.valueOf(init),String.valueOf(end),type},null,null, "TIMESTAMP DESC");

        return processCursor(fetch);
    }

    /**
     * Uses the same inclusive time filter as getMessages, but returns the rows as JSON array text.
     */
    public String getJSONMessages(long init, long end){
        SQLiteDatabase db = getReadableDatabase();

        Cursor fetch = db.query(databaseName,null,"TIMESTAMP BETWEEN ? AND ?",
                new String[]{String.valueOf(init),String.valueOf(end)},null,null, "TIMESTAMP DESC");


        return processCursorJSON(fetch).toString();
    }

    public String getJSONMessages(String type){
        SQLiteDatabase db = getReadableDatabase();

        Cursor fetch = db.query(databaseName,null,"TYPE = ?",
                new String[]{type},null,null, "TIMESTAMP DESC");

        return processCursorJSON(fetch).toString();

    }

    public String getJSONMessages(long init, long end, String type){
        SQLiteDatabase db = getReadableDatabase();

        Cursor fetch = db.query(databaseName,null,"TIMESTAMP BETWEEN ? AND ? AND TYPE = ?",
                new String[]{String.valueOf(init),String.valueOf(end),type},null,null, "TIMESTAMP DESC");


        return processCursorJSON(fetch).toString();
    }

    /**
     * Builds one MessangiLog per row in cursor order; a null or empty cursor yields an empty list.
     */
    private List<MessangiLog> processCursor(Cursor fetch){
        List<MessangiLog> logs = new ArrayList<MessangiLog>();

        if(fetch!=null && fetch.moveToFirst()){
            do{

                String message = fetch.getString(fetch.getColumnIndex("MESSAGE"));
                String messageType = fetch.getString(fetch.getColumnIndex("TYPE"));
                long timestamp = fetch.getLong(fetch.getColumnIndex("TIMESTAMP"));

                MessangiLog newLog = new MessangiLog(message,messageType,timestamp);
                logs.add(newLog);
            }while(fetch.moveToNext());
        }
        if(fetch!=null){
            fetch.close();
        }

        return logs;
    }

    /**
     * Each row becomes an object with keys "message", "type" and "timeStamp"; a null or empty
     * cursor yields "[]" once turned into text.
     */
    private JSONArray processCursorJSON(Cursor fetch){
        JSONArray logs = new JSONArray();

        if(fetch!=null && fetch.moveToFirst()){
            do{

                String message = fetch.getString(fetch.getColumnIndex("MESSAGE"));
                String messageType = fetch.getString(fetch.getColumnIndex("TYPE"));
                long timestamp = fetch.getLong(fetch.getColumnIndex("TIMESTAMP"));

                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("message",message);
                    jsonObject.put("type",messageType);
                    jsonObject.put("timeStamp",timestamp);

                    logs.put(jsonObject);
                } catch (JSONException e) {
                    Util.error("ERROR in Logs",e);
                }


            }while(fetch.moveToNext());
        }
        if(fetch!=null){
            fetch.close();
        }

        return logs;
    }

}
