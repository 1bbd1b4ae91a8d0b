/*
 * Checks FaviconLink's URL handling: resolving an href against the page URL, and mapping an icon
 * URL to a relative cache path. page holds only a page URL; the other cases build links from
 * page.srcURL plus an explicit icon URL.
 */
package com.brarilin.gbookmark.store.favicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaviconLinkTest {
    private final FaviconLink page = new FaviconLink("http://example.com/news/today.html");

    @Test
    public void hrefResolvesAgainstPageUrl() {
        // Relative, root-relative, scheme-relative and absolute hrefs all resolve against the
        // page, and "//" takes the page's http scheme. An empty or null href leaves faviconURL
        // null.
        assertEquals("http://example.com/img/site.png", page.resolveFaviconURL("../img/site.png").faviconURL);
        assertEquals("http://example.com/favicon.png", page.resolveFaviconURL("/favicon.png").faviconURL);
        assertEquals("http://cdn.example/i.ico", page.resolveFaviconURL("//cdn.example/i.ico").faviconURL);
        assertEquals("https://other.example/i.ico", page.resolveFaviconURL("https://other.example/i.ico").faviconURL);
        assertNull(page.resolveFaviconURL("").faviconURL);
        assertNull(page.resolveFaviconURL(null).faviconURL);
    }

    @Test
    public void cachePathMirrorsUrlWithoutQueryMarks() {
        // The scheme becomes the first directory and the host keeps its port. "?", "&" and "#" act
        // as path separators, so "?v=2&x#f" becomes /v=2/x/f.
        assertEquals("http/example.com:8080/a/b.ico/v=2/x/f",
                new FaviconLink(page.srcURL, "http://example.com:8080/a/b.ico?v=2&x#f").getLocalCachePath());
        assertEquals("https/example.com/a/b.ico", FaviconLink.urlToCachePath("https://example.com/a/b.ico", "d"));
        // A null URL falls back to the given default, and a link with no icon URL has no cache
        // path. hasFaviconURL needs both a page URL and a non-empty icon URL.
        assertEquals("d", FaviconLink.urlToCachePath(null, "d"));
        assertNull(page.getLocalCachePath());
        assertTrue(new FaviconLink(page.srcURL, "http://example.com/f.ico").hasFaviconURL());
        assertFalse(new FaviconLink(page.srcURL, "").hasFaviconURL());
        assertFalse(new FaviconLink(null, "http://example.com/f.ico").hasFaviconURL());
    }
}
