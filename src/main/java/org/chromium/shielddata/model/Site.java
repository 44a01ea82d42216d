/*
 * Wraps a URL or a cookie host_key and derives the normalized host used as the whitelist key.
 */
package org.chromium.shielddata.model;

import android.net.Uri;

import java.util.Locale;

public class Site {

    private final String url;

    public Site(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The host of a page URL or of a cookie's host_key, lower case, without a leading "." or
     * "www.": "https://www.example.com/a" and ".example.com" both give "example.com".
     */
    public String getHost() {
        // A string with a scheme goes through Uri.parse. Anything else is cut at its first slash
        // or colon, so "example.com:8080/x" gives "example.com". A null url or a host that fails
        // to parse yields "".
        String host = url == null ? null : url.contains("://") ? Uri.parse(url).getHost() : url.split("[/:]")[0];
        if (host == null) return "";
        host = host.toLowerCase(Locale.US);
        if (host.startsWith(".")) host = host.substring(1);
        if (host.startsWith("www.")) host = host.substring(4);
        return host;
    }
}
