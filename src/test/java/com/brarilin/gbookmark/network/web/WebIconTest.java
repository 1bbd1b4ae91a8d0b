/*
 * Checks WebIcon's two ways of locating an icon: taking the href from a page's link tag, and
 * building the favicon.ico address at the server root.
 */
package com.brarilin.gbookmark.network.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebIconTest {

    @Test
    public void relLinkIsHrefOfFirstIconLinkTag() {
        // The stylesheet link is skipped, and the first icon link wins over the later one whatever
        // its attribute order. rel may carry spaces and "shortcut icon", and a tag may span lines.
        assertEquals("/img/site.png", WebIcon.getRelLink("<link rel=\"stylesheet\" href=\"/s.css\">"
                + "<link type=\"image/png\" rel=\"icon\" href=\"/img/site.png\"><link rel=\"icon\" href=\"/second.ico\">"));
        assertEquals("fav.ico", WebIcon.getRelLink("<head>\n<link href=\"fav.ico\"\n rel=\" shortcut icon\" /></head>"));
        // An icon link without href gives an empty string. A tag other than link, an
        // apple-touch-icon rel, and single-quoted attributes all give null.
        assertEquals("", WebIcon.getRelLink("<link rel=\"icon\" sizes=\"16x16\">"));
        assertNull(WebIcon.getRelLink("<link rel=\"apple-touch-icon\" href=\"/touch.png\"><link rel='icon' href='/single.ico'>"));
        assertNull(WebIcon.getRelLink("<a rel=\"icon\" href=\"/a.ico\">no link tag</a>"));
    }

    @Test
    public void standardFaviconPathIsAtServerRoot() {
        // Path, query and trailing slash are dropped, while the scheme and an explicit port are
        // kept.
        assertEquals("http://example.com/favicon.ico", WebIcon.getStandardFaviconPath("http://example.com/a/b.html?q=1"));
        assertEquals("https://example.com:8443/favicon.ico", WebIcon.getStandardFaviconPath("https://example.com:8443"));
        assertEquals("http://a/favicon.ico", WebIcon.getStandardFaviconPath("http://a/"));
    }
}
