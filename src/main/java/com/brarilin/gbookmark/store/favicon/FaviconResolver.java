/*
 * Finds favicon candidates and downloads them into a single directory. Candidates come from the
 * page's HTML link tag or from the host's standard favicon path, and each comes back as a new
 * FaviconLink. downloadLink saves a link's faviconURL to a cache file derived from that URL and
 * skips the request when the file already exists. Cache paths whose canonical form falls outside
 * the download directory are rejected, so such links get no file.
 */
package com.brarilin.gbookmark.store.favicon;

import com.brarilin.gbookmark.network.web.WebIcon;
import com.brarilin.gbookmark.util.StringUtils;

import java.io.File;
import java.io.IOException;

/**
 * ファビコンURLの解決とダウンロード
 */
public class FaviconResolver {
    private final WebResource mWebResource;
    private final File mDownloadDir;

    public FaviconResolver(WebResource webResource, File downloadDir) {
        this.mWebResource = webResource;
        this.mDownloadDir = downloadDir;
    }

    /**
     * Only the prefix is checked, so https URLs pass as well.
     */
    private boolean mayHttpURL(String url) {
        return (url != null) && url.startsWith("http");
    }

    /**
     * URL(http*)からダウンロード
     * @param lk faviconURLを設定済のリンク
     * @return ダウンロードの成否
     */
    public boolean downloadLink(FaviconLink lk) throws IOException {
        if (!mayHttpURL(lk.faviconURL)) { return false; }
        File favicon = resolveCachePath(lk);
        // An existing file counts as cached and is not fetched again. Success means the file
        // exists afterwards, because SaveTo writes nothing for a non-200 status.
        if ((favicon != null) && !favicon.exists()) {
            mWebResource.get(lk.faviconURL, new WebResource.SaveTo(favicon));
        }
        return (favicon != null) && favicon.exists();
    }

    /**
     * HTMLのLINKタグから<link rel="icon" ...> => "/members/favicon.gif"
     * @param lk srcURLを指定したリンク
     * @return faviconURLを設定した絶対URLのリンク
     */
    public FaviconLink findFromHtml(FaviconLink lk) throws IOException {
        if (mayHttpURL(lk.srcURL)) {
            // A HEAD request first checks for status 200 and text/html, so a non-HTML page is
            // never fetched as a body.
            WebResponse<Void> response = mWebResource.head(lk.srcURL);
            if ((response.statusCode == 200)
                    && "text/html".equals(response.mimeType)) {
                WebResponse<String> pageResponse =
                        mWebResource.get(lk.srcURL, WebResource.toHtmlString);
                if ((pageResponse.statusCode == 200) && !StringUtils.isEmpty(pageResponse.body)) {
                    // The href from getRelLink is resolved against srcURL. If the href is null or
                    // empty, the returned link has no faviconURL.
                    return lk.resolveFaviconURL(WebIcon.getRelLink(pageResponse.body));
                }
            }
        }
        return new FaviconLink(lk.srcURL);
    }

    /**
     * サーバールートのfaviconパスを借用
     * @param lk srcURLを設定済のリンク
     * @return faviconURLを設定した絶対URLのリンク
     */
    public FaviconLink findFromServerRoot(FaviconLink lk) {
        if (mayHttpURL(lk.srcURL)) {
            String path = WebIcon.getStandardFaviconPath(lk.srcURL);
            return lk.resolveFaviconURL(path);
        }
        return new FaviconLink(lk.srcURL);
    }

    public File resolveCachePath(FaviconLink lk) {
        if (!lk.hasFaviconURL()) { return null; }
        File cacheFile = new File(mDownloadDir, lk.getLocalCachePath());
        return isInDownloadDir(cacheFile) ? cacheFile : null;
    }

    private boolean isInDownloadDir(File file) {
        try {
            // Both paths are canonicalized and the base gets a trailing separator, so ".." and
            // symlinks are resolved before the comparison. The separator also stops a sibling such
            // as "dl2" from matching "dl". An IOException counts as outside.
            String base = new File(mDownloadDir, "").getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
}
