/*
 * Clears and counts rows of the logins table in the browser's Login Data SQLite file. Each call
 * opens the database fresh and closes it in a finally block. Errors are printed and swallowed, and
 * the count falls back to 0.
 */
package org.chromium.shieldutils;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class LoginDataUtils {

    private static final String TAG = LoginDataUtils.class.getSimpleName();
    private static LoginDataUtils INSTANCE;
    private static final String DATABASE_PATH = "/data/data/idx.privacy.idx.browser/app_chrome/Default";
    private static final String DATABASE_NAME = "Login Data";
    private static final String TABLE_NAME = "logins";

    private LoginDataUtils() {

    }

    /**
     * A lazy singleton with no state; every method works directly on the file.
     */
    public static LoginDataUtils getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LoginDataUtils();
        }
        return INSTANCE;
    }

    public void clearAllLoginData() {
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(DATABASE_PATH + "/" + DATABASE_NAME, null);
            // Passing "1" as the where clause makes SQLite delete every row and still return the
            // number removed, which the log line reports.
            int deletedRowsCount = db.delete(TABLE_NAME, "1", null);
            Log.e(TAG, "clearAllLoginData: deletedRowsCount : " + deletedRowsCount);
        }catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (db != null)
                db.close();
        }
    }

    public long getLoginDataCount() {
        SQLiteDatabase db = null;
        try {
            db =  SQLiteDatabase.openOrCreateDatabase(DATABASE_PATH + "/" + DATABASE_NAME, null);
            return DatabaseUtils.queryNumEntries(db, TABLE_NAME);
        }catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        finally {
            if (db != null)
                db.close();
        }
    }
}
