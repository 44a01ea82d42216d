/*
 * A process-wide counter of blocked trackers with one static listener. Each increase also writes a
 * timestamped Tracker row, so the database keeps the history that the count sums up.
 */
package org.chromium.shielddata.model;

import org.chromium.shielddata.TrackingDatabaseHelper;

/**
 * The trackers blocked since the process started.
 */
public class Session {

    private static Session currentSessionInstance;
    /**
     * Static, so one listener serves the shared session. Setting it to null unregisters it.
     */
    private static BlockedTrackersCountListener blockedTrackersCountListener;

    private int blockedTrackers;

    public static synchronized Session getCurrentSessionInstance() {
        if (currentSessionInstance == null) currentSessionInstance = new Session();
        return currentSessionInstance;
    }

    public static void setBlockedTrackersCountListener(BlockedTrackersCountListener listener) {
        blockedTrackersCountListener = listener;
    }

    public synchronized int getBlockedTrackers() {
        return blockedTrackers;
    }

    /**
     * Only the increment is locked. The insert and the listener call run outside the lock. The
     * listener is copied into a local so that a concurrent unregister cannot null it between the
     * check and the call.
     */
    public void increaseBlockedTrackers(String domain) {
        synchronized (this) {
            blockedTrackers++;
        }
        TrackingDatabaseHelper.getInstance().insertTracker(new Tracker(domain, System.currentTimeMillis()));
        BlockedTrackersCountListener listener = blockedTrackersCountListener;
        if (listener != null) listener.onBlockedTrackersCountChanged();
    }

    public interface BlockedTrackersCountListener {
        void onBlockedTrackersCountChanged();
    }
}
