/*
 * A process-wide singleton over a one-column SQLite table. Insert, remove and lookup all pass the
 * URL through Site.getHost first, so every form of a site's address meets on the same normalized
 * key.
 */
package org.chromium.shielddata;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.chromium.base.ContextUtils;
import org.chromium.shielddata.model.Site;

/**
 * Sites the user let track, kept by host (see Site.getHost), so a page URL and a cookie's host_key
 * of the same site meet.
 */
public class WhitelistDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "whitelist.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "whitelist";
    private static final String KEY_HOST = "host";

    private static WhitelistDatabaseHelper instance;

    public static synchronized WhitelistDatabaseHelper getInstance() {
        if (instance == null) instance = new WhitelistDatabaseHelper(ContextUtils.getApplicationContext());
        return instance;
    }

    private WhitelistDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // host is the primary key, so each site is stored at most once.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + KEY_HOST + " TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    public void insertWhitelistedSite(Site site) {
        ContentValues values = new ContentValues();
        values.put(KEY_HOST, site.getHost());
        // CONFLICT_IGNORE turns whitelisting an already listed host into a no-op instead of an
        // error.
        getWritableDatabase().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void removeWhitelistedSite(Site site) {
        // Deletes by the normalized host. Removing a site that is not listed deletes zero rows.
        getWritableDatabase().delete(TABLE_NAME, KEY_HOST + " = ?", new String[]{site.getHost()});
    }

    public boolean isWhitelisted(String url) {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_NAME, KEY_HOST + " = ?",
                new String[]{new Site(url).getHost()}) > 0;
    }
}
