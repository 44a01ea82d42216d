// Stand-in for the browser writing its own profile databases (the Chromium host, not rebuilt here):
// makes Cookies, History and "Login Data" in Chrome's layout at the path the shield watches, adds
// rows to them as browsing would, and removes what it made.
package org.chromium.chrome.browser;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class BrowserProfile {

    public static final String PATH = "/data/data/idx.privacy.idx.browser/app_chrome/Default";
    /** Chrome time counts microseconds since 1601; this many millis lie between 1601 and 1970. */
    private static final long CHROME_EPOCH_OFFSET_MS = 11644473600000L;

    private static File sMadeRoot;

    /**
     * Makes the folder and the three databases with their tables, empty.
     */
    public static void create() {
        File dir = new File(PATH);
        File root = dir;
        while (!root.getParentFile().exists()) root = root.getParentFile();
        if (!root.exists()) sMadeRoot = root;
        dir.mkdirs();
        exec("Cookies", "CREATE TABLE IF NOT EXISTS cookies (creation_utc INTEGER NOT NULL UNIQUE PRIMARY KEY,"
                + " host_key TEXT NOT NULL, name TEXT NOT NULL, value TEXT NOT NULL, path TEXT NOT NULL,"
                + " expires_utc INTEGER NOT NULL, is_secure INTEGER NOT NULL, is_httponly INTEGER NOT NULL,"
                + " last_access_utc INTEGER NOT NULL, has_expires INTEGER NOT NULL DEFAULT 1,"
                + " is_persistent INTEGER NOT NULL DEFAULT 1, priority INTEGER NOT NULL DEFAULT 1,"
                + " encrypted_value BLOB DEFAULT '', firstpartyonly INTEGER NOT NULL DEFAULT 0)");
        exec("History", "CREATE TABLE IF NOT EXISTS urls (id INTEGER PRIMARY KEY, url LONGVARCHAR,"
                + " title LONGVARCHAR, visit_count INTEGER DEFAULT 0 NOT NULL,"
                + " typed_count INTEGER DEFAULT 0 NOT NULL, last_visit_time INTEGER NOT NULL,"
                + " hidden INTEGER DEFAULT 0 NOT NULL)");
        exec("Login Data", "CREATE TABLE IF NOT EXISTS logins (origin_url VARCHAR NOT NULL,"
                + " action_url VARCHAR, username_element VARCHAR, username_value VARCHAR,"
                + " password_element VARCHAR, password_value BLOB, signon_realm VARCHAR NOT NULL,"
                + " date_created INTEGER NOT NULL)");
    }

    /**
     * A cookie of the given host, created at the given epoch millis (stored in Chrome time).
     */
    public static void addCookie(String hostKey, long createdAtMillis) {
        long chromeTime = chromeTime(createdAtMillis);
        ContentValues values = new ContentValues();
        values.put("creation_utc", chromeTime);
        values.put("host_key", hostKey);
        values.put("name", "id");
        values.put("value", "1");
        values.put("path", "/");
        values.put("expires_utc", chromeTime + 86400000000L);
        values.put("is_secure", 0);
        values.put("is_httponly", 0);
        values.put("last_access_utc", chromeTime);
        insert("Cookies", "cookies", values);
    }

    public static void addUrl(String url) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("title", url);
        values.put("last_visit_time", chromeTime(System.currentTimeMillis()));
        insert("History", "urls", values);
    }

    public static void addLogin(String originUrl, String username) {
        ContentValues values = new ContentValues();
        values.put("origin_url", originUrl);
        values.put("username_value", username);
        values.put("password_value", new byte[]{1});
        values.put("signon_realm", originUrl);
        values.put("date_created", chromeTime(System.currentTimeMillis()));
        insert("Login Data", "logins", values);
    }

    /**
     * Deletes the folders and files that create made.
     */
    public static void remove() {
        if (sMadeRoot != null) delete(sMadeRoot);
        sMadeRoot = null;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    private static long chromeTime(long epochMillis) {
        return (epochMillis + CHROME_EPOCH_OFFSET_MS) * 1000;
    }

    private static void exec(String database, String sql) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(PATH + "/" + database, null);
        db.execSQL(sql);
        db.close();
    }

    private static void insert(String database, String table, ContentValues values) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(PATH + "/" + database, null);
        db.insert(table, null, values);
        db.close();
    }
}
