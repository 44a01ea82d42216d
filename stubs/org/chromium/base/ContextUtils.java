// Stand-in for Chromium's org.chromium.base.ContextUtils (the browser host, not rebuilt here):
// holds the application context that the host sets at start.
package org.chromium.base;

import android.content.Context;

public class ContextUtils {

    private static Context sApplicationContext;

    public static Context getApplicationContext() {
        return sApplicationContext;
    }

    public static void initApplicationContext(Context appContext) {
        sApplicationContext = appContext;
    }
}
