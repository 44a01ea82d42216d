/*
 * A lazy singleton that reads and writes one boolean in private shared preferences. Each call
 * fetches the preferences from the application context rather than caching them.
 */
package org.chromium.shieldutils;

import android.content.Context;
import android.content.SharedPreferences;

import org.chromium.base.ContextUtils;

/**
 * The tracking blocker switch, kept in the "shield_prefs" file.
 */
public class ShieldPreferenceUtils {

    private static ShieldPreferenceUtils instance;

    public static synchronized ShieldPreferenceUtils getInstance() {
        if (instance == null) instance = new ShieldPreferenceUtils();
        return instance;
    }

    private ShieldPreferenceUtils() { }

    private SharedPreferences getPreferences() {
        return ContextUtils.getApplicationContext().getSharedPreferences(ShieldConstants.STATES.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void enableTrackingBlocker() {
        // apply updates the in-memory value at once and writes to disk later, so an
        // isTrackingBlockerEnabled call right after sees the new state.
        getPreferences().edit().putBoolean(ShieldConstants.STATES.TRACKING_BLOCKER_ENABLED, true).apply();
    }

    public void disableTrackingBlocker() {
        getPreferences().edit().putBoolean(ShieldConstants.STATES.TRACKING_BLOCKER_ENABLED, false).apply();
    }

    public boolean isTrackingBlockerEnabled() {
        // The key is unset until the first enable or disable, and until then the default constant
        // decides.
        return getPreferences().getBoolean(ShieldConstants.STATES.TRACKING_BLOCKER_ENABLED,
                ShieldConstants.DEFAULTS.TRACKING_BLOCKER_ENABLED_DEFAULT);
    }
}
