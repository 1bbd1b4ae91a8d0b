package com.brarilin.gbookmark;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.database.Cursor;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brarilin.gbookmark.activity.WebLoginActivity;
import com.brarilin.gbookmark.sync.BookmarkSyncJobService;

import java.io.File;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.StandinServer;

/**
 * Test helper for the remote jobs: one stand-in server per JVM on stub.ip:443, a fresh account per
 * test, the browser's part of the app's sign-in and the system's part of running a scheduled job.
 */
public final class StandinHost {
    public static final String PASSWORD = "secret";
    public static final String HOME = "https://www.google.com/accounts/ServiceLogin?continue=https://www.google.com/bookmarks/";
    private static StandinServer server;
    private static int accounts;

    public static synchronized StandinServer server() throws Exception {
        if (server == null)
            server = StandinServer.start(443, new File(System.getProperty("stub.keystore")), "changeit", null);
        return server;
    }

    /** Stops the stand-in, so the app finds no server; the next server() starts a new one. */
    public static synchronized void stopServer() {
        if (server != null) server.stop();
        server = null;
    }

    /** A new account on the stand-in, so tests never see each other's bookmarks. */
    public static synchronized String newAccount() throws Exception {
        String account = "user" + (++accounts) + "@example.com";
        server().addAccount(account, PASSWORD);
        return account;
    }

    /**
     * The browser's part of the sign-in page: signs in to the stand-in over HTTP, puts the cookies
     * into the WebView's CookieManager on each host's own URL and fires the page callbacks at the
     * URL the browser ends at. Returns that URL.
     */
    public static String browse(WebView webView, String account, String password) throws Exception {
        java.net.CookieManager jar = new java.net.CookieManager();
        HttpClient browser = HttpClient.newBuilder().cookieHandler(jar).followRedirects(HttpClient.Redirect.NORMAL).build();
        browser.send(HttpRequest.newBuilder(URI.create(HOME)).build(), HttpResponse.BodyHandlers.discarding());
        String form = "account=" + URLEncoder.encode(account, StandardCharsets.UTF_8) + "&password=" + password
                + "&continue=" + URLEncoder.encode("https://www.google.com/bookmarks/", StandardCharsets.UTF_8);
        HttpResponse<Void> end = browser.send(HttpRequest.newBuilder(URI.create("https://www.google.com/accounts/ServiceLogin"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.discarding());
        for (String host : new String[] {"accounts.google.com", "www.google.com"}) {
            for (HttpCookie cookie : jar.getCookieStore().get(URI.create("https://" + host + "/")))
                CookieManager.getInstance().setCookie("https://" + host + "/", cookie.getName() + "=" + cookie.getValue());
        }
        String url = end.uri().toString();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
        return url;
    }

    /** Signs the app in as its user does: WebLoginActivity with the browser's part done here. */
    public static WebLoginActivity signIn(String account) throws Exception {
        WebLoginActivity activity = Robolectric.buildActivity(WebLoginActivity.class).setup().get();
        browse(activity.findViewById(R.id.web_form), account, PASSWORD);
        waitFor(activity::isFinishing);
        return activity;
    }

    /**
     * Runs the pending job as the system would: takes it from the scheduler, calls the job
     * service's onStartJob with its parameters and waits until it called jobFinished. Returns
     * onStartJob's answer.
     */
    public static boolean runJob(int jobId) {
        Context context = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        JobInfo job = scheduler.getPendingJob(jobId);
        scheduler.cancel(jobId);
        BookmarkSyncJobService service = Robolectric.setupService(BookmarkSyncJobService.class);
        JobParameters parameters = new JobParameters(null, null, jobId, job.getExtras(), job.getTransientExtras(),
                null, 0, false, false, false, null, null, null);
        boolean started = service.onStartJob(parameters);
        if (started) waitFor(() -> shadowOf(service).getIsJobFinished());
        return started;
    }

    /** The app's database rows for a query, each row's columns joined by '|'. */
    public static List<String> query(String sql) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = App.getInstance(RuntimeEnvironment.getApplication()).getDB()
                .transaction(db -> db.getReadableDatabase().rawQuery(sql, null))) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder(String.valueOf(cursor.getString(0)));
                for (int i = 1; i < cursor.getColumnCount(); i++) row.append('|').append(cursor.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** Runs the main looper until the condition holds, for at most 40 s (sign-in waits 10 s itself). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
