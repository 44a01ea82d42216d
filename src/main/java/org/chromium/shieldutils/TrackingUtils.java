/*
 * Called by the trial alarm receiver and by test teardown. It stops cookies first, then history.
 */
package org.chromium.shieldutils;

public class TrackingUtils {

    /**
     * Stops the cookie and history watchers.
     */
    public static void stopWatchingAll() {
        CookieUtils.stopWatching();
        HistoryUtils.stopWatching();
    }
}
