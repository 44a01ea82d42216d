/*
 * Keeps a private copy of the browser's History SQLite file and a cached list of its url rows, and
 * refreshes both whenever the live file is written. startWatching copies the live file into the
 * app's files directory and loads every urls row from that copy through the HistoryDatabaseHelper
 * singleton. Only after that does it arm the FileObserver. Each later MODIFY event repeats the
 * copy and reload and hands the new list to the registered listener. The helper's reads and writes
 * go to the copy, while cleanOriginalDatabase deletes rows from the live file directly.
 */
package org.chromium.shieldutils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.FileObserver;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.chromium.base.ContextUtils;

public class HistoryUtils {

    /**
     * Called with the full reloaded list after each successful copy triggered by a change to the
     * live file. FileObserver delivers events on its own background thread, so this callback does
     * not run on the main thread.
     */
    public interface HistoryChangedListener {
        void onHistoryUrlsChanged(List<URLRecord> urls);
    }

    private static final String TAG = HistoryUtils.class.getSimpleName();
    private static final String DATABASE_PATH = "/data/data/idx.privacy.idx.browser/app_chrome/Default";
    private static final String DATABASE_NAME = "History";
    /**
     * Only ever replaced as a whole, never edited in place, after each successful copy. It stays
     * empty until startWatching succeeds.
     */
    private static List<URLRecord> cachedUrls = new ArrayList<>();
    /**
     * A single listener slot: setting a new listener replaces the old one, and null turns
     * notifications off because onEvent checks for it.
     */
    private static HistoryChangedListener historyChangedListener;

    /**
     * Takes a first snapshot before arming the observer, so the cache is filled even if the live
     * file is never written afterwards. If the copy directory can't be created, or the copy fails
     * or throws, the observer stays unarmed and no change will be reported.
     */
    public static void startWatching() {

        File srcFile = new File(DATABASE_PATH + "/" + DATABASE_NAME);
        File dstFile = new File(HistoryDatabaseHelper.DATABASE_COPY_PATH + "/" + HistoryDatabaseHelper.DATABASE_COPY_NAME);
        File dstDir = new File(HistoryDatabaseHelper.DATABASE_COPY_PATH);

        if (!dstDir.exists()) {
            if (!dstDir.mkdirs()) {
                Log.e(TAG, "onEvent: copy parent creating failed");
                return;
            }
        }

        try {
            // copy throws when the source can't be opened, for example before the History file
            // exists; that case ends in the catch below.
            if(copy(srcFile, dstFile)) {
                // copy succeed
                cachedUrls = HistoryDatabaseHelper.getInstance().getAllURLs();
                observer.startWatching();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Only stops event delivery. The cache and listener keep their values, and startWatching can
     * arm the observer again.
     */
    public static void stopWatching() {
        observer.stopWatching();
    }

    /**
     * The mask is MODIFY alone, so other kinds of events on this path are not passed to onEvent.
     */
    private static FileObserver observer = new FileObserver(DATABASE_PATH + "/" + DATABASE_NAME, FileObserver.MODIFY) {
        @Override
        public void onEvent(int event, @Nullable String path) {
            Log.e(TAG, "onEvent: database changed");

            File srcFile = new File(DATABASE_PATH + "/" + DATABASE_NAME);
            File dstFile = new File(HistoryDatabaseHelper.DATABASE_COPY_PATH + "/" + HistoryDatabaseHelper.DATABASE_COPY_NAME);
            File dstDir = new File(HistoryDatabaseHelper.DATABASE_COPY_PATH);

            if (!dstDir.exists()) {
                if (!dstDir.mkdirs()) {
                    Log.e(TAG, "onEvent: copy parent creating failed");
                    return;
                }
            }
            try {
                // Every write event causes a full file copy and a full reload, so a burst of
                // writes gives one copy and one listener call per event.
                if(copy(srcFile, dstFile)) {
                    // copy succeed
                    cachedUrls = HistoryDatabaseHelper.getInstance().getAllURLs();
                    if (historyChangedListener != null) {
                        // The listener gets the same list object that is now stored in cachedUrls.
                        historyChangedListener.onHistoryUrlsChanged(cachedUrls);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Works only on the copied History file, never on the live one. The constructor opens the copy
     * once and closes it at once, which creates the copy directory and an empty database if they
     * don't exist yet.
     */
    public static class HistoryDatabaseHelper {

        private static final String TAG = "HistoryUtils$HistoryDatabaseHelper";
        /**
         * Computed when this class is first loaded. startWatching and onEvent read it, so the
         * application context must already be set before either runs.
         */
        private static final String DATABASE_COPY_PATH = ContextUtils.getApplicationContext().getFilesDir() + "/" + "HistoryCopy";
        private static final String DATABASE_COPY_NAME = "History";
        private SQLiteDatabase databaseInstance;
        private static final String KEY_ID = "id";
        private static final String KEY_URL = "url";

        private static final String URLS_TABLE_NAME = "urls";
        private static final String VISITS_TABLE_NAME = "visits";

        private static HistoryDatabaseHelper instance;

        /**
         * Creates the single helper on first use; creating it opens and closes the copy once.
         */
        public static HistoryDatabaseHelper getInstance() {
            if (instance == null) {
                instance = new HistoryDatabaseHelper();
            }
            return instance;
        }

        private HistoryDatabaseHelper() {
            initDatabase();
            databaseInstance.close();
        }

        /**
         * Reopens the copy on every call. Each public method opens, uses and closes it, one thread
         * at a time, so no connection stays open between calls. If the copy file is missing,
         * openOrCreateDatabase creates an empty one, and the later query fails with no such table.
         */
        private void initDatabase() {
            File dir = new File(DATABASE_COPY_PATH);
            if (!dir.exists()) {
                if(!dir.mkdirs()) {
                    Log.e(TAG, "initDatabase: mkdirs failed" );
                }
            }
            databaseInstance = SQLiteDatabase.openOrCreateDatabase(DATABASE_COPY_PATH + "/" + DATABASE_COPY_NAME, null);
        }

        /**
         * Writes only the url column, so the id takes whatever default the urls table gives it.
         * This edits the copy only, and the next copy from the live file overwrites it. Failures
         * are printed and swallowed, so the caller can't tell whether the row was written.
         */
        public synchronized void addUrl(URLRecord url) {

            try {
                initDatabase();
                ContentValues values = new ContentValues();
                values.put(KEY_URL, url.getUrl());
                databaseInstance.insert(URLS_TABLE_NAME, null, values);
            }catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (databaseInstance != null)
                    databaseInstance.close();
            }

        }

        /**
         * Turns every row of the copy's urls table into a URLRecord, reading column 0 as the id
         * and column 1 as the url. It therefore depends on those being the first two columns of
         * the table. On a failure it returns the rows read so far, possibly an empty list, but
         * never null.
         */
        public synchronized List<URLRecord> getAllURLs() {
            String selectQuery = "SELECT  * FROM " + URLS_TABLE_NAME;
            List<URLRecord> urls = new ArrayList<>();
            Cursor cursor = null;
            try {
                initDatabase();
                cursor = databaseInstance.rawQuery(selectQuery, null);
                // moveToFirst is false on an empty table, so the loop is skipped and an empty list
                // is returned.
                if(cursor.moveToFirst()) {
                    do {
                        URLRecord url = new URLRecord();
                        url.setId(cursor.getInt(0));
                        url.setUrl(cursor.getString(1));
                        urls.add(url);
                    } while (cursor.moveToNext());
                }
                Log.e(TAG, "getAll: size : " + urls.size());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (cursor != null)
                    cursor.close();
                if (databaseInstance != null)
                    databaseInstance.close();
            }
            return urls;
        }

        /**
         * Matches the url column exactly. Passing example.com removes only rows whose url is that
         * exact string, not the pages under it. Like addUrl, this touches only the copy.
         */
        public synchronized void deleteForDomain(String domain) {
            try {
                initDatabase();
                databaseInstance.delete(URLS_TABLE_NAME, "url = ?", new String[]{domain});
            }catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (databaseInstance != null)
                    databaseInstance.close();
            }
        }
    }

    /**
     * Queries the copy again instead of returning cachedUrls. Both reflect the last copy, but
     * edits made since then through addUrl or deleteForDomain appear only here.
     */
    public static List<URLRecord> getAllUrls() {

        return HistoryDatabaseHelper.getInstance().getAllURLs();
    }

    public static void setHistoryChangedListener(HistoryChangedListener listener) {
        historyChangedListener = listener;
    }

    /**
     * Holds one urls row; the no-argument constructor leaves id at 0 and url null until the
     * setters run.
     */
    public static class URLRecord {
        private int id;
        private String url;

        public URLRecord() {

        }

        public URLRecord(int id, String url) {
            this.id = id;
            this.url = url;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * Pairs a visit's id with the id of the url it refers to; both are 0 until set.
     */
    public static class VisitRecord {
        private int id;
        private int urlID;

        public VisitRecord() {

        }

        public VisitRecord(int id, int urlID) {
            this.id = id;
            this.urlID = urlID;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getUrlID() {
            return urlID;
        }

        public void setUrlID(int urlID) {
            this.urlID = urlID;
        }
    }

    /**
     * Deletes every urls row in the live History file, not in the copy. If that write modifies the
     * file while the observer is armed, onEvent copies the emptied table and reports the new list.
     * Unlike the helper methods, this lets exceptions reach the caller, after closing the
     * database.
     */
    public static void cleanOriginalDatabase() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DATABASE_PATH + "/" + DATABASE_NAME, null);
        try {
            db.delete("urls", null, null);
        } finally {
            db.close();
        }
    }

    /**
     * Streams src into dst in 1024-byte chunks and overwrites any existing dst. It returns false
     * when opening dst, reading, writing or closing dst fails, and it throws IOException when src
     * can't be opened or closed. A partly written dst can be left behind after a failure.
     */
    public static boolean copy(File src, File dst) throws IOException {
        boolean success = false;

        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            boolean copied = false;
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                copied = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                out.close();
            }
            // Only counts as a success once the output stream closed cleanly
            success = copied;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            in.close();
        }

        return success;
    }
}
