// Stand-in for Chromium's LocalStorageInfo (the browser host, not rebuilt here): the browser's
// cookie store is not here, so clearing an origin's cookies only logs the origin asked for.
package org.chromium.chrome.browser.preferences.website;

import android.util.Log;

public class LocalStorageInfo {

    private static final String TAG = "LocalStorageInfo";

    public static void clearCookiesForOrigin(String origin) {
        Log.i(TAG, "clearCookiesForOrigin: " + origin);
    }
}
