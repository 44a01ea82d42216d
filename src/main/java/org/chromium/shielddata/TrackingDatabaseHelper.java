/*
 * An SQLite store behind a synchronized lazy singleton built on the application context.
 * insertTracker appends one row per block, and getAllTrackers returns every row as a Tracker in
 * insertion order.
 */
package org.chromium.shielddata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.chromium.base.ContextUtils;
import org.chromium.shielddata.model.Tracker;

/**
 * Blocked trackers, one row each: the tracker's domain and when it was blocked (epoch millis).
 */
public class TrackingDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "trackers.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "trackers";
    private static final String KEY_URL = "url";
    private static final String KEY_CREATED_AT = "created_at";

    private static TrackingDatabaseHelper instance;

    public static synchronized TrackingDatabaseHelper getInstance() {
        // Uses the application context, so the helper is not tied to any activity's lifetime.
        if (instance == null) instance = new TrackingDatabaseHelper(ContextUtils.getApplicationContext());
        return instance;
    }

    private TrackingDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id autoincrements, so ordering by it in getAllTrackers gives insertion order. url
        // has no unique constraint, so the same domain can appear in many rows, one for each
        // block.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_URL + " TEXT, " + KEY_CREATED_AT + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    public void insertTracker(Tracker tracker) {
        ContentValues values = new ContentValues();
        values.put(KEY_URL, tracker.getUrl());
        values.put(KEY_CREATED_AT, tracker.getCreatedAt());
        // getWritableDatabase opens the database and, on first use, creates the table through
        // onCreate.
        getWritableDatabase().insert(TABLE_NAME, null, values);
    }

    public List<Tracker> getAllTrackers() {
        List<Tracker> trackers = new ArrayList<>();
        // try-with-resources closes the cursor. Columns are read by their position in the
        // projection: 0 is url and 1 is created_at. An empty table gives an empty list.
        try (Cursor cursor = getReadableDatabase().query(TABLE_NAME, new String[]{KEY_URL, KEY_CREATED_AT},
                null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                trackers.add(new Tracker(cursor.getString(0), cursor.getLong(1)));
            }
        }
        return trackers;
    }
}
