/*
 * Downloads favicons for every bookmark row and reports progress to observers. execute reads links
 * from the shared DB starting at an offset and announces the range. It then tries each link in
 * turn through the resolver: first the stored favicon URL, then a link found in the page's HTML,
 * then the host's standard favicon path. Progress advances for every link. Observers receive only
 * those results that differ from the stored link.
 */
package com.brarilin.gbookmark.store.favicon;

import android.content.Context;

import com.brarilin.gbookmark.App;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Observable;

/**
 * ファビコンダウンロードマネージャ
 */
public class FaviconDownloadManager extends Observable {
    public final FaviconResolver faviconResolver;
    private final App app;
    private int mProgress;
    private int mProgressMax;

    public FaviconDownloadManager(Context context, FaviconResolver faviconResolver) {
        super();
        app = App.getInstance(context);
        this.faviconResolver = faviconResolver;
    }

    /**
     * The resolver's web resource carries the saved login cookie, and downloaded files go under
     * downloadDir.
     */
    public static FaviconDownloadManager create(Context context, File downloadDir) {
        FaviconResolver faviconResolver = new FaviconResolver(
                WebResourceImpl.create(context, true), downloadDir);
        return new FaviconDownloadManager(context, faviconResolver);
    }

    /**
     * 3段構えファビコンダウンロード
     * 1. 指定済のfaviconURLから取得
     * 2. srcURLのHTMLのlinkタグからfaviconを取得
     * 3. srcHostのfaviconを取得
     * @param faviconLink srcURLを指定したfaviconリンク
     * @return faviconURLを指定したfaviconリンク
     */
    public FaviconLink downloadFavicon(FaviconLink faviconLink) {
        // "<not_found>" is returned unchanged, so execute sends no notification for such a row.
        if ("<not_found>".equals(faviconLink.faviconURL)) {
            return faviconLink;
        }
        try {
            if (faviconResolver.downloadLink(faviconLink)) {
                return faviconLink;
            }

            FaviconLink htmlLink = faviconResolver.findFromHtml(faviconLink);
            if (faviconResolver.downloadLink(htmlLink)) {
                return htmlLink;
            }

            FaviconLink rootLink = faviconResolver.findFromServerRoot(faviconLink);
            if (faviconResolver.downloadLink(rootLink)) {
                return rootLink;
            }
        }
        catch (Exception e) {
            new FaviconLink(faviconLink.srcURL);
        }
        // Reached when all three attempts fail or any step throws. The result keeps srcURL with a
        // null faviconURL.
        return new FaviconLink(faviconLink.srcURL);
    }


    public void execute(int offset) {
        // Only the query runs under the DB lock. The downloads below happen after the lock is
        // released.
        List<FaviconLink> links = app.getDB().transaction(db -> new FaviconDao(db).queryAllFaviconLinks(offset));
        mProgress = offset;
        // Progress is absolute, so with offset 10 and 5 links it runs from 10 up to 15.
        mProgressMax = offset + links.size();

        setChanged(); notifyObservers();

        for (FaviconLink lk : links) {
            FaviconLink fetched = downloadFavicon(lk);
            ++mProgress;
            // equals compares both URLs. A row whose stored URL downloaded sends nothing, and so
            // does a row with no stored URL that still found none. A row whose stored URL failed
            // everywhere is sent with a null faviconURL.
            if (!lk.equals(fetched)) {
                setChanged(); notifyObservers(fetched);
            }
        }
    }

    public int getProgress() {
        return mProgress;
    }

    public int getProgressMax() {
        return mProgressMax;
    }

    @Override
    public String toString() {
        return String.format(Locale.US,
                "%s progress %d/%d" + "\n",
                getClass().getSimpleName(), mProgress, mProgressMax);
    }
}
