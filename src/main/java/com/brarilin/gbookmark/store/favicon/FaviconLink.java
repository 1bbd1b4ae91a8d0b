/*
 * Immutable pair of a page URL and its favicon URL, where a null faviconURL means no icon is
 * known. It converts to and from a Bundle under the keys "src" and "favicon". It also maps the
 * favicon URL to a relative cache path and resolves a relative icon href against the page URL.
 * Equality compares both strings.
 */
package com.brarilin.gbookmark.store.favicon;

import android.os.Bundle;

import com.brarilin.gbookmark.util.StringUtils;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * ファビコンのリンク
 */
public class FaviconLink {
    public final String srcURL;
    public final String faviconURL;

    public FaviconLink(String srcURL) {
        this.srcURL = srcURL;
        this.faviconURL = null;
    }

    public FaviconLink(String srcURL, String faviconURL) {
        this.srcURL = srcURL;
        this.faviconURL = faviconURL;
    }

    public static FaviconLink from(Bundle bundle) {
        return new FaviconLink(
                bundle.getString("src"),
                bundle.getString("favicon"));
    }

    public static String urlToCachePath(String url) {
        return url.replaceAll("://", "/").replaceAll("[?#$&*]+", "/");
    }

    public static String urlToCachePath(String url, String defaultPath) {
        return (url != null) ? urlToCachePath(url) : defaultPath;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) { return true; }
        if (!(o instanceof FaviconLink)) { return false; }

        FaviconLink another = (FaviconLink) o;
        return StringUtils.equals(this.srcURL, another.srcURL) &&
                StringUtils.equals(this.faviconURL, another.faviconURL);
    }

    public String getLocalCachePath() {
        return urlToCachePath(faviconURL, null);
    }

    public boolean hasFaviconURL() {
        // Requires a srcURL and a non-empty faviconURL. resolveCachePath relies on this to give no
        // file for links without an icon.
        return (srcURL != null) && !StringUtils.isEmpty(faviconURL);
    }

    /**
     * @param faviconHref srcURLからみた相対パス
     * @return 絶対パスのフェイビコンリンク
     */
    public FaviconLink resolveFaviconURL(String faviconHref) {
        // A null or empty href gives a link with no faviconURL.
        if (StringUtils.isEmpty(faviconHref)) {
            return new FaviconLink(srcURL);
        }
        try {
            URI uri = new URI(srcURL);
            return new FaviconLink(srcURL, uri.resolve(faviconHref).toString());
        }
        catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString("src"    , srcURL);
        b.putString("favicon", faviconURL);
        return b;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{ [" + srcURL + "] -> [" + faviconURL + "] }";
    }
}
