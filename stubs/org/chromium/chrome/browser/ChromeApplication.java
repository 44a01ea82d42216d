// Stand-in for the browser's Application (the Chromium host, not rebuilt here): it only hands its
// context to ContextUtils, as the host does at start.
package org.chromium.chrome.browser;

import android.app.Application;

import org.chromium.base.ContextUtils;

public class ChromeApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ContextUtils.initApplicationContext(this);
    }
}
