/*
 * Checks how FaviconResolver finds and downloads icons, and how FaviconDownloadManager chains the
 * ways of finding one. An in-memory WebResource answers from the web map: unknown URLs get 404
 * with text/html, and every HEAD and GET is logged in requests, so tests can assert exactly which
 * requests each step makes. Each resolver writes into one favicon folder under a TemporaryFolder,
 * so files saved by one resolver are seen by the next within a test.
 */
package com.brarilin.gbookmark.store.favicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brarilin.gbookmark.App;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FaviconResolverTest {
    private static final String PAGE = "http://example.com/news/today.html";
    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    /** The web in memory: url -> {content type, body}, anything else 404; each request recorded. */
    private final Map<String, String[]> web = new HashMap<>();
    /**
     * The request log, in call order, with entries such as "GET url". Tests clear it or compare it
     * whole.
     */
    private final List<String> requests = new ArrayList<>();
    private final WebResource resource = new WebResource() {
        @Override
        public <V> WebResponse<V> get(String url, WebResponseHandler<V> handler) throws java.io.IOException {
            requests.add("GET " + url);
            // The status depends only on whether the map holds the URL. The default pair just
            // supplies a type and body for the 404 case.
            String[] found = web.getOrDefault(url, new String[] {"text/html", "not found"});
            InputStream body = new ByteArrayInputStream(found[1].getBytes(StandardCharsets.UTF_8));
            // The response goes through the caller's handler, and the handler's result is
            // returned, so parsing happens inside the get call.
            return handler.handleResponse(new WebResponse<>(web.containsKey(url) ? 200 : 404, found[0], body));
        }

        @Override
        public WebResponse<Void> head(String url) {
            requests.add("HEAD " + url);
            // HEAD carries no body, but its content type matches what GET reports, so a caller can
            // check the type before fetching.
            return new WebResponse<>(web.containsKey(url) ? 200 : 404, web.containsKey(url) ? web.get(url)[0] : "text/html", null);
        }
    };

    /**
     * Returns a new File for the same path under the rule's root each time. Nothing here creates
     * the directory.
     */
    private File folder() {
        return new File(temp.getRoot(), "favicon");
    }

    private FaviconResolver resolver() {
        // Each call builds a new resolver over the same web map and folder, so the only state
        // carried between calls is on disk and in the request log.
        return new FaviconResolver(resource, folder());
    }

    @Test
    public void linkTagReadOnlyFromHtmlPageAfterHead() throws Exception {
        web.put(PAGE, new String[] {"text/html", "<link rel=\"icon\" href=\"../img/site.png\">"});
        // findFromHtml sends a HEAD first and GETs only an HTML page, then resolves the link tag's
        // href against the page URL.
        assertEquals("http://example.com/img/site.png", resolver().findFromHtml(new FaviconLink(PAGE)).faviconURL);
        assertEquals(Arrays.asList("HEAD " + PAGE, "GET " + PAGE), requests);

        requests.clear();
        web.put(PAGE, new String[] {"application/pdf", "<link rel=\"icon\" href=\"/x.ico\">"});
        // A PDF page, a missing page and an ftp URL all give null. Only two HEADs reach the log,
        // so none of these made a GET, and the ftp URL was never requested.
        assertNull(resolver().findFromHtml(new FaviconLink(PAGE)).faviconURL);
        web.remove(PAGE);
        assertNull(resolver().findFromHtml(new FaviconLink(PAGE)).faviconURL);
        assertNull(resolver().findFromHtml(new FaviconLink("ftp://example.com/f")).faviconURL);
        assertEquals(Arrays.asList("HEAD " + PAGE, "HEAD " + PAGE), requests);

        // The server-root guess needs an http host, so "about:blank" gives null.
        assertEquals("http://example.com/favicon.ico", resolver().findFromServerRoot(new FaviconLink(PAGE)).faviconURL);
        assertNull(resolver().findFromServerRoot(new FaviconLink("about:blank")).faviconURL);
    }

    @Test
    public void downloadSavesOnceInsideFolderOnly() throws Exception {
        web.put("http://example.com/a.ico", new String[] {"image/x-icon", "ICON"});
        FaviconLink icon = new FaviconLink(PAGE, "http://example.com/a.ico");
        // The second download of the same link also returns true, yet the log shows one GET for
        // a.ico, so the cached file is reused.
        assertTrue(resolver().downloadLink(icon));
        assertTrue(resolver().downloadLink(icon));
        assertEquals("ICON", new String(Files.readAllBytes(new File(folder(), "http/example.com/a.ico").toPath())));
        // A 404 returns false and leaves no file behind. A data: URL returns false without sending
        // any request.
        assertFalse(resolver().downloadLink(new FaviconLink(PAGE, "http://example.com/missing.ico")));
        assertFalse(new File(folder(), "http/example.com/missing.ico").exists());
        assertFalse(resolver().downloadLink(new FaviconLink(PAGE, "data:image/png;base64,AAAA")));
        assertEquals(Arrays.asList("GET http://example.com/a.ico", "GET http://example.com/missing.ico"), requests);

        // A link tag's ".." segments above the site root survive URL resolution.
        FaviconLink escaping = new FaviconLink("http://example.com/a.html").resolveFaviconURL("../../../../etc/x");
        // The resolved URL keeps its ".." segments, so its cache path would fall outside the
        // folder, and resolveCachePath returns null. The same holds for ".." segments that reach a
        // sibling folder named favicon2.
        assertNull(resolver().resolveCachePath(escaping));
        assertNull(resolver().resolveCachePath(new FaviconLink(PAGE, "http://e/../../../favicon2/x.ico")));
        // downloadLink returns false for such a link, and a link without an icon URL has no cache
        // path. The count of two shows none of these sent a request.
        assertFalse(resolver().downloadLink(escaping));
        assertNull(resolver().resolveCachePath(new FaviconLink(PAGE)));
        assertEquals(2, requests.size());
    }

    @Test
    public void managerTriesStoredUrlThenLinkTagThenServerRoot() throws Exception {
        // The manager gets the application context and this resolver, so it works against the same
        // in-memory web and folder.
        FaviconDownloadManager manager = new FaviconDownloadManager(RuntimeEnvironment.getApplication(), resolver());
        web.put("http://example.com/stored.ico", new String[] {"image/x-icon", "S"});
        web.put(PAGE, new String[] {"text/html", "<link rel=\"icon\" href=\"/linked.ico\">"});
        web.put("http://example.com/linked.ico", new String[] {"image/x-icon", "L"});
        web.put("http://example.com/favicon.ico", new String[] {"image/x-icon", "R"});
        FaviconLink stored = new FaviconLink(PAGE, "http://example.com/stored.ico");
        // A stored icon URL that downloads is returned unchanged after a single GET, with no page
        // or root lookup.
        assertEquals(stored, manager.downloadFavicon(stored));
        assertEquals(Arrays.asList("GET http://example.com/stored.ico"), requests);
        // With no stored URL, the page's link tag is tried, and its icon downloads, so the result
        // carries linked.ico.
        assertEquals(new FaviconLink(PAGE, "http://example.com/linked.ico"), manager.downloadFavicon(new FaviconLink(PAGE, "")));

        // A link tag to a missing icon falls back to the server root; a bare site leaves no icon.
        String other = "http://example.com/other.html";
        web.put(other, new String[] {"text/html", "<link rel=\"icon\" href=\"/gone.ico\">"});
        // gone.ico is not in the map, so the link-tag download fails and the server-root
        // favicon.ico is used instead.
        assertEquals(new FaviconLink(other, "http://example.com/favicon.ico"), manager.downloadFavicon(new FaviconLink(other, "")));
        // bare.example has no page, no link and no root icon, so the result is a link holding only
        // the page URL.
        assertEquals(new FaviconLink("http://bare.example/"), manager.downloadFavicon(new FaviconLink("http://bare.example/", "")));
    }
}
