// Stand-in for Chromium's WebsiteAddress (the browser host, not rebuilt here): turns a URL or a
// cookie host (".example.com") into an origin ("http://example.com").
package org.chromium.chrome.browser.preferences.website;

public class WebsiteAddress {

    private final String mOriginOrHost;

    private WebsiteAddress(String originOrHost) {
        mOriginOrHost = originOrHost;
    }

    /**
     * Never returns null, unlike Chromium's create, which gives null for a null argument.
     */
    public static WebsiteAddress create(String originOrHost) {
        return new WebsiteAddress(originOrHost);
    }

    public String getOrigin() {
        if (mOriginOrHost.contains("://")) return mOriginOrHost;
        return "http://" + (mOriginOrHost.startsWith(".") ? mOriginOrHost.substring(1) : mOriginOrHost);
    }
}
