/*
 * An immutable record of one blocked tracker: its domain, kept as url, and its block time.
 * TrackingDatabaseHelper stores it and reads it back.
 */
package org.chromium.shielddata.model;

public class Tracker {

    private final String url;
    private final long createdAt;

    public Tracker(String url, long createdAt) {
        this.url = url;
        this.createdAt = createdAt;
    }

    public String getUrl() {
        return url;
    }

    /**
     * When the tracker was blocked, in epoch millis.
     */
    public long getCreatedAt() {
        return createdAt;
    }
}
