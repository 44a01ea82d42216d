/*
 * Watches the browser's cookie SQLite file, mirrors it into a copy in the app's files directory
 * and, when tracking blocking is on, removes the cookies of every non-whitelisted domain.
 * startWatching makes an initial copy and loads cachedCookies, and only after that starts the
 * FileObserver. Each MODIFY event re-copies the file, refreshes the cache and notifies the
 * listener. When blocking is enabled it then deletes the matching rows from the copy and posts
 * clearing of the real cookies to the main thread. CookiesDatabaseHelper reads the copy, reopening
 * and closing it for every operation. The static state is shared across threads: the cache, the
 * listener and the currentlyCleaning flag.
 */
package org.chromium.shieldutils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.chromium.base.ContextUtils;
import org.chromium.chrome.browser.preferences.website.LocalStorageInfo;
import org.chromium.chrome.browser.preferences.website.WebsiteAddress;
import org.chromium.shielddata.WhitelistDatabaseHelper;
import org.chromium.shielddata.model.Session;

public class CookieUtils {
    private static final String TAG = CookieUtils.class.getSimpleName();

    /**
     * Profile directory whose "Cookies" file is both watched and copied.
     */
    private static final String DATABASE_PATH = "/data/data/idx.privacy.idx.browser/app_chrome/Default";
    private static final String DATABASE_NAME = "Cookies";

    /**
     * A single listener, replaced by each setCookieChangedListener call; it is invoked on the
     * FileObserver thread, not the main thread.
     */
    private static CookieChangedListener cookieChangedListener;

    /**
     * Stays true during the cleanup window, so MODIFY events caused by the clearing itself are
     * ignored instead of re-copied and cleaned again. volatile makes each write visible to later
     * reads on any thread.
     */
    private static volatile boolean currentlyCleaning;

    /**
     * Last list read from the copy; it is replaced as a whole rather than mutated.
     */
    private static List<Cookie> cachedCookies = new ArrayList<>();

    public interface CookieChangedListener{
        void onCookiesChanged(List<Cookie> cookies);
    }

    /**
     * One row of the copy: host_key and the raw creation_utc value, which is in Chrome time and
     * needs TimeConverter before use as epoch millis.
     */
    public static class Cookie {
        private String domain;
        private long createdAt;

        public String getDomain() {
            return domain;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public long getCreatedAt() {
            return createdAt;
        }

        public void setCreatedAt(long createdAt) {
            this.createdAt = createdAt;
        }
    }

    /**
     * Linear, case-insensitive scan, so deduplicating n cookies costs up to n*n comparisons.
     */
    private static boolean isAlreadyInList(String domain, List<Cookie> list){
        for(Cookie cookie : list){
            if(domain.equalsIgnoreCase(cookie.getDomain())){
                return true;
            }
        }
        return false;
    }

    /**
     * FileObserver delivers onEvent on its own background thread; only MODIFY events on the cookie
     * file trigger it.
     */
    private static FileObserver observer = new FileObserver(DATABASE_PATH + "/Cookies",
            FileObserver.MODIFY) {
        @Override
        public void onEvent(int event, @Nullable String path) {
            Log.e(TAG, "onEvent: database changed");
            File srcFile = new File(DATABASE_PATH + "/Cookies");
            File dstFile = new File(CookiesDatabaseHelper.DATABASE_COPY_PATH + "/Cookies");
            File parentDirectory = new File(CookiesDatabaseHelper.DATABASE_COPY_PATH);
            boolean parentDirectoryReady = true;
            // The copy directory is checked on every event because copy cannot create missing
            // parents.
            if(!parentDirectory.exists()){
                parentDirectoryReady = parentDirectory.mkdirs();
            }
            if(!parentDirectoryReady){
                Log.e(TAG, "onEvent: copy parent creating failed");
                return;
            }
            try {
                // Short-circuit order means no copy is made while a cleanup is running. A missing
                // source file throws out of copy and lands in the catch below.
                if(!currentlyCleaning && copy(srcFile,dstFile)){
                    // The cache and listener are updated before the blocker check, so listeners
                    // see every cookie even when blocking is off.
                    cachedCookies = CookiesDatabaseHelper.getInstance().getAll();
                    if(cookieChangedListener!=null){
                        Log.e(TAG, "onEvent: firing cookie changed");
                        cookieChangedListener.onCookiesChanged(cachedCookies);
                    }else{
                        Log.e(TAG, "onEvent: cookieChangedListener is null");
                    }
                    //Check if privacy protection is on
                    //If off, do nothing
                    if(!ShieldPreferenceUtils.getInstance().isTrackingBlockerEnabled()){
                        return;
                    }

                    //If tracking blocker on for app, find tracking cookies and clean them
                    List<Cookie> toBeRemoved = new ArrayList<>();
                    // Each domain is queued once, and deleteForDomain removes all its rows from
                    // the copy at once. Example: rows a.com, A.COM, b.com with b.com whitelisted
                    // queue only a.com, and b.com stays.
                    for(Cookie cookie : cachedCookies){
                        //Skip whitelisted domains and domains already queued
                        if(!WhitelistDatabaseHelper.getInstance().isWhitelisted(cookie.getDomain()) && !isAlreadyInList(cookie.getDomain(), toBeRemoved)){
                            toBeRemoved.add(cookie);
                            //Also delete it from the copy database
                            CookiesDatabaseHelper.getInstance().deleteForDomain(cookie.getDomain());
                        }
                    }

                    //Start cleanup
                    currentlyCleaning = true;
                    Log.e(TAG, "onEvent: to remove size : " + toBeRemoved.size());
                    // Clearing runs later on the main looper, while increaseBlockedTrackers counts
                    // each queued domain immediately on this thread.
                    for(Cookie cookie : toBeRemoved){
                        Log.e(TAG, "onEvent: to remove : " + cookie.getDomain());
                        new Handler(Looper.getMainLooper()).post(()->{
                            cleanCookiesForOrigin(cookie.getDomain());
                        });
                        Session.getCurrentSessionInstance().increaseBlockedTrackers(cookie.getDomain());
                    }

                    //Sleep for cleaning cookies a while
                    Thread.sleep(toBeRemoved.size() * 50);
                    // The observer thread sleeps 50 ms per queued domain before lowering the flag;
                    // four domains keep currentlyCleaning true for about 200 ms.
                    currentlyCleaning = false;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Logs cookies not present in the cache, then adopts the new list as the cache.
     */
    private static void showDifference(){
        List<Cookie> newCookies = CookiesDatabaseHelper.getInstance().getAll();
        List<Cookie> diff = getDifferenceWithCachedCookies(newCookies);
        Log.e(TAG, "onEvent: new cookies");
        for(Cookie cookie : diff){
            Log.e(TAG, "onEvent: created at : " + TimeConverter.chromeTimeStr(cookie.getCreatedAt()) + ", domain : " + cookie.getDomain());
        }
        cachedCookies = newCookies;
    }

    /**
     * Matches only on the creation value, so a new cookie with the same timestamp as a cached one
     * is not reported.
     */
    private static List<Cookie> getDifferenceWithCachedCookies(List<Cookie> newCookies){
        List<Cookie> difference = new ArrayList<>();
        for(Cookie cookie : newCookies){
            if(!containsCookieWithCreatedAt(cachedCookies, cookie.getCreatedAt())){
                difference.add(cookie);
            }
        }
        return difference;
    }

    private static boolean containsCookieWithCreatedAt(List<Cookie> list, long createdAt){
        for(Cookie cookie : list){
            if(cookie.getCreatedAt()==createdAt){
                return true;
            }
        }
        return false;
    }

    /**
     * Same directory preparation as onEvent. The cache must be loaded before watching starts so
     * the first event has a baseline.
     */
    public static void startWatching(){
        File srcFile = new File(DATABASE_PATH + "/Cookies");
        File dstFile = new File(CookiesDatabaseHelper.DATABASE_COPY_PATH + "/Cookies");
        File parentDirectory = new File(CookiesDatabaseHelper.DATABASE_COPY_PATH);
        boolean parentDirectoryReady = true;
        if(!parentDirectory.exists()){
            parentDirectoryReady = parentDirectory.mkdirs();
        }
        if(!parentDirectoryReady){
            Log.e(TAG, "onEvent: copy parent creating failed");
            return;
        }
        try {
            boolean success = copy(srcFile, dstFile);
            if (success) {
                cachedCookies = CookiesDatabaseHelper.getInstance().getAll();
                // Watching starts only after a successful copy; a failed copy leaves the observer
                // stopped, with no retry.
                observer.startWatching();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void stopWatching(){
        observer.stopWatching();
    }

    /**
     * Overwrites dst and returns true only when every byte was transferred. Errors while writing
     * are logged and give false, while a failure opening src throws IOException. read returns -1
     * at end of file, which ends the loop.
     */
    public static boolean copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        boolean result = false;
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                result = true;
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            in.close();
        }
        return result;
    }

    public static void setCookieChangedListener(CookieChangedListener cookieChangedListener) {
        CookieUtils.cookieChangedListener = cookieChangedListener;
    }

    /**
     * Reads the copy, not the browser's live file.
     */
    public static List<Cookie> getAllCookies(){
        return CookiesDatabaseHelper.getInstance().getAll();
    }

    /**
     * @return cookies whose creation value is older than one minute before now
     */
    public static List<Cookie> getAllForTrackingRecord() {
        return CookiesDatabaseHelper.getInstance().getAllForTrackingRecord();
    }

    /*
    * Clean cookies of every domain found in the copy database
    * */
    public static void cleanOriginalDatabase(){
        // One clear call per row in the copy, so repeated domains are cleared more than once and
        // whitelisted domains are not skipped. Runs on the caller's thread.
        List<Cookie> allCookies = getAllCookies();
        for(Cookie cookie : allCookies){
            cleanCookiesForOrigin(cookie.getDomain());
        }
    }
    /*
    * Delete cookies record of a specific origin
    * */
    public static void cleanCookiesForOrigin(String domain){
        LocalStorageInfo.clearCookiesForOrigin(WebsiteAddress.create(domain).getOrigin());
    }

    /**
     * Every method reopens the copy through initDatabase and closes it in finally, one thread at a
     * time, so no connection stays open between calls.
     */
    public static class CookiesDatabaseHelper {

        public static final String COOKIE_TABLE_NAME = "cookies";
        /**
         * getAll reads by position, taking column 0 as creation_utc and column 1 as host_key, so
         * the copied table must keep that column order.
         */
        private static final String KEY_CREATION_UTC = "creation_utc";
        private static final String KEY_HOST = "host_key";

        /**
         * Created lazily on the first getInstance call.
         */
        private static CookiesDatabaseHelper instance;

        private SQLiteDatabase databaseInstance;
        private static final String DATABASE_COPY_NAME = "Cookies";
        /**
         * Computed once at class load from the application context; the outer class uses it to
         * place the copy file.
         */
        private static final String DATABASE_COPY_PATH = ContextUtils.getApplicationContext().getFilesDir() + "/CookiesCopy";
        private static final String TAG = CookieUtils.class.getSimpleName() + "$" + CookiesDatabaseHelper.class.getSimpleName();

        public static CookiesDatabaseHelper getInstance(){
            if(instance==null){
                instance = new CookiesDatabaseHelper();
            }
            return instance;
        }

        /**
         * Opening and closing once makes sure the database file exists. No table is created here,
         * because the table comes from the copied browser file.
         */
        private CookiesDatabaseHelper() {
            initDatabase();
            databaseInstance.close();
        }

        /**
         * Replaces databaseInstance on every call. A failed mkdirs is only logged, and the open is
         * still attempted and may throw.
         */
        private void initDatabase(){
            File dir = new File(DATABASE_COPY_PATH);
            if (!dir.exists()) {
                boolean done = dir.mkdirs();
                if (!done) {
                    Log.e(TAG, "initDatabase: mkdirs failed");
                }
            }
            databaseInstance = SQLiteDatabase.openOrCreateDatabase(DATABASE_COPY_PATH + "/" + DATABASE_COPY_NAME,
                    null);
        }

        /**
         * Only host_key is set; the other columns get whatever defaults the copied table defines.
         */
        public synchronized void addCookie(Cookie cookie) {
            try {
                initDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put(KEY_HOST, cookie.getDomain());
                databaseInstance.insert(COOKIE_TABLE_NAME, null, contentValues);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (databaseInstance != null)
                    databaseInstance.close();
            }
        }

        /**
         * Returns an empty list when the table is empty or the query fails, since errors are
         * logged rather than thrown.
         */
        public synchronized List<Cookie> getAll() {
            List<Cookie> cookies = new ArrayList<>();
            Cursor cursor = null;

            try {
                initDatabase();
                String selectQuery = "SELECT  * FROM " + COOKIE_TABLE_NAME;

                cursor = databaseInstance.rawQuery(selectQuery, null);
                if (cursor.moveToFirst()) {
                    do {
                        Cookie cookie = new Cookie();
                        cookie.setCreatedAt(cursor.getLong(0));
                        cookie.setDomain(cursor.getString(1));
                        cookies.add(cookie);
                    } while (cursor.moveToNext());
                }
                Log.e(TAG, "getAll: size : " + cookies.size());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
                if (databaseInstance != null)
                    databaseInstance.close();
            }

            return cookies;
        }

        /**
         * Same scan as getAll, but filtered by age.
         */
        public synchronized List<Cookie> getAllForTrackingRecord(){
            List<Cookie> cookies = new ArrayList<>();
            Cursor cursor = null;

            try {
                initDatabase();
                String selectQuery = "SELECT  * FROM " + COOKIE_TABLE_NAME;

                cursor = databaseInstance.rawQuery(selectQuery, null);
                if (cursor.moveToFirst()) {
                    do {
                        // Keeps only rows created more than 60,000 ms before now; column 0 is
                        // Chrome time, turned into epoch millis first.
                        if(TimeConverter.chromeTime(cursor.getLong(0))<System.currentTimeMillis()-DateUtils.MINUTE_IN_MILLIS){
                            Cookie cookie = new Cookie();
                            cookie.setCreatedAt(cursor.getLong(0));
                            cookie.setDomain(cursor.getString(1));
                            cookies.add(cookie);
                        }
                    } while (cursor.moveToNext());
                }
                Log.e(TAG, "getAll: size : " + cookies.size());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
                if (databaseInstance != null)
                    databaseInstance.close();
            }

            return cookies;
        }

        /**
         * Removes every row whose host matches exactly; SQLite's default text comparison is
         * case-sensitive. Only the copy changes, not the browser's file.
         */
        public synchronized void deleteForDomain(String domain){
            try {
                initDatabase();
                databaseInstance.delete(COOKIE_TABLE_NAME, KEY_HOST + " = ?",
                        new String[]{domain});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (databaseInstance != null)
                    databaseInstance.close();
            }
        }

        /**
         * initDatabase runs outside the try and nothing is caught, so errors reach the caller once
         * the finally block has closed the cursor and database. Column 13 is read by position.
         */
        public synchronized void listCookies(){
            initDatabase();
            List<Cookie> cookies = new ArrayList<>();

            String selectQuery = "SELECT * FROM " + COOKIE_TABLE_NAME;

            Cursor cursor = null;
            try {
                cursor = databaseInstance.rawQuery(selectQuery, null);
                if (cursor.moveToFirst()) {
                    do{
                        String createdAt = TimeConverter.chromeTimeStr(cursor.getLong(0));
                        Log.e(TAG, "list cookies, created at : " + createdAt + ", created control : " +
                                cursor.getLong(0) + ", domain : " + cursor.getString(1)
                                + ", first party only : " + cursor.getInt(13));
                    } while(cursor.moveToNext());
                }
            } finally {
                if (cursor != null)
                    cursor.close();
                databaseInstance.close();
            }
        }
    }

    static class TimeConverter{
        /**
         * Milliseconds between the Chrome epoch and the Unix epoch.
         */
        private static long CHROMEEPOCHSTART = 11644473600000L;
        /**
         * Chrome timestamps count microseconds: divide by 1000 to get millis, then subtract the
         * offset. Example: 11644473600000000 / 1000 - 11644473600000 = 0, the start of the Unix
         * epoch.
         */
        private static long chromeTime(long chromeTimestamp) {
            return chromeTimestamp / 1000 - CHROMEEPOCHSTART;
        }

        /**
         * Formats with the device's default locale and time zone; a new SimpleDateFormat per call
         * avoids sharing that non-thread-safe class.
         */
        public static String chromeTimeStr(long chromeTimestamp) {
            String pattern = "yyyy MMM dd HH:mm";
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            return sdf.format(new Date(chromeTime(chromeTimestamp)));
        }

    }

}
