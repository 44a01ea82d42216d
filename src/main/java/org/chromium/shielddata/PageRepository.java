/*
 * A lazy, process-wide singleton holding one URL string.
 */
package org.chromium.shielddata;

/**
 * Holds the URL of the page on screen; the host sets it, the tracking tab reads it.
 */
public class PageRepository {

    private static PageRepository instance;
    /**
     * volatile because the URL is written and read on different threads without a lock. It is null
     * until first set.
     */
    private volatile String currentPageUrl;

    public static synchronized PageRepository getInstance() {
        if (instance == null) instance = new PageRepository();
        return instance;
    }

    private PageRepository() { }

    public String getCurrentPageUrl() {
        return currentPageUrl;
    }

    public void setCurrentPageUrl(String currentPageUrl) {
        this.currentPageUrl = currentPageUrl;
    }
}
