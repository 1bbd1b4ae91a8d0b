/*
 * Downloads the user's bookmarks in two formats and writes them into the local database. sync
 * queues the XML and RSS downloads on one background thread through ServerConnection and waits for
 * both results. It then has DatabaseStore collect favicons, store bookmarks and notes, and commit,
 * and saves the signature parsed from the RSS into the auth config. notifyWorker must be set
 * before sync is called, because it is used at once and also handed to the store.
 */
package com.brarilin.gbookmark.sync;

import android.content.Context;

import com.brarilin.gbookmark.App;
import com.brarilin.gbookmark.ErrorReporter;
import com.brarilin.gbookmark.config.AuthConfigManager;
import com.brarilin.gbookmark.network.AuthException;
import com.brarilin.gbookmark.network.RemoteConnection;
import com.brarilin.gbookmark.network.Signature;
import com.brarilin.gbookmark.store.DatabaseStore;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class BookmarkSync {

    /**
     * commitInterval is passed to storeXmlBookmark, and downloadLimit caps the XML query; the
     * adapter replaces both before each run.
     */
    int commitInterval = 200;
    int downloadLimit = 5000;

    NotifyWorker notifyWorker;

    public void sync(Context context) throws IOException {
        final ServerConnection server = new ServerConnection(context);
        notifyWorker.updateState(1);

        try {
            // Both tasks are queued before either result is awaited; the single-thread executor
            // runs XML first, then RSS, so getRss waits for both.
            server.startDownloader(downloadLimit);
            ErrorReporter.info_log("start downloading bookmarks ...");

            String bookmarkXML = server.getXml();
            String RSS = server.getRss();

            ErrorReporter.info_log("finish downloading bookmarks ...");

            App app = App.getInstance(context);
            DatabaseStore dbStore = new DatabaseStore(app, notifyWorker);
            dbStore.collectFavicon();
            dbStore.storeXmlBookmark(bookmarkXML, commitInterval);
            dbStore.storeRssToNote(RSS);

            dbStore.commit();

            Signature signature = Signature.parse(RSS);
            ErrorReporter.debug_log(this, "store signature: " + signature);
            AuthConfigManager.load(context).setSignature(signature.value);

        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if(cause instanceof IOException) {
                throw (IOException)cause;
            } else {
                throw new RuntimeException("sync error", cause);
            }

        } catch (InterruptedException e) {
            throw new RuntimeException("sync error", e);
        } finally {
            // Runs on success and on failure, so the executor and the remote connection are shut
            // down after every run.
            server.shutdown();
        }
    }

    /**
     * Each call sends one query with its format and limit; an IOException thrown here reaches the
     * caller through the Future.
     */
    static class BookmarkDownLoader implements Callable<String> {
        private final RemoteConnection remote;
        private final String format;
        private final int limit;

        BookmarkDownLoader(RemoteConnection remote, String format, int limit) {
            this.remote = remote;
            this.format = format;
            this.limit = limit;
        }

        @Override
        public String call() throws IOException {
            return remote.queryBookmarks(format, limit);
        }
    }

    public static class ServerConnection {
        final ExecutorService service;
        final RemoteConnection remote;

        Future<String> xmlDownloader = null;
        Future<String> rssDownloader = null;

        ServerConnection(Context context) throws AuthException {
            service = Executors.newSingleThreadExecutor();
            remote =  new RemoteConnection();

            remote.setup(context, true);
        }

        /**
         * startDownloader must run first; before that both futures are null.
         */
        public String getRss() throws InterruptedException, ExecutionException {
            return rssDownloader.get();
        }

        public String getXml() throws InterruptedException, ExecutionException {
            return xmlDownloader.get();
        }


        public void shutdown() {
            service.shutdown();
            remote.shutdown();
        }

        void startDownloader(int limit) {

            xmlDownloader = service.submit(new BookmarkDownLoader(remote, "xml", limit));
            // The RSS request always uses a fixed limit of 1000, independent of the caller's
            // limit.
            rssDownloader = service.submit(new BookmarkDownLoader(remote, "rss", 1000));
        }
    }

}
