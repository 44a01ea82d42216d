// Stand-in for Chromium's LocalStorageInfo (the browser host, not rebuilt here): clearing an
// origin's cookies logs the origin and deletes its host's rows from the browser's Cookies
// database at the path the shield watches.
package org.chromium.chrome.browser.preferences.website;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import org.chromium.chrome.browser.BrowserProfile;

public class LocalStorageInfo {

    private static final String TAG = "LocalStorageInfo";

    public static void clearCookiesForOrigin(String origin) {
        Log.i(TAG, "clearCookiesForOrigin: " + origin);
        String host = Uri.parse(origin).getHost();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(BrowserProfile.PATH + "/Cookies", null,
                SQLiteDatabase.OPEN_READWRITE);
        db.delete("cookies", "host_key = ? OR host_key = ?", new String[]{host, "." + host});
        db.close();
    }
}
