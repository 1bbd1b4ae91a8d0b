/*
 * Exercises favicon handling against real HTTP servers on loopback. The first test syncs three
 * bookmarks that point at two local sites. It checks that the list shows each site's icon or the
 * shared default, that files land in the external favicon folder, and that clearing the cache in
 * settings empties both. The second writes icons straight into the cache folder and checks that
 * reading them does not keep file descriptors open. The third sends two start messages to the
 * service's Messenger while holding the database lock and checks that both reply handlers hear 3.
 * Every started site is collected so it can be stopped after each test.
 */
package com.brarilin.gbookmark.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarilin.gbookmark.App;
import com.brarilin.gbookmark.R;
import com.brarilin.gbookmark.StandinHost;
import com.brarilin.gbookmark.activity.BookmarkBrowserActivity;
import com.brarilin.gbookmark.activity.GBookmarkPreferenceActivity;
import com.brarilin.gbookmark.store.IconCache;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Favicons fetched after a sync from the bookmarks' own sites, shown in the list, cleared in settings. */
@RunWith(RobolectricTestRunner.class)
public class FaviconDownloadServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Sites started by site(); stopSites shuts each one down after every test so no server
     * outlives it.
     */
    private final List<HttpServer> sites = new ArrayList<>();
    /**
     * Accept-Charset header of every request to any site, in arrival order, or null where a
     * request sent none.
     */
    private final List<String> charsets = new ArrayList<>();

    @After
    public void stopSites() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        for (HttpServer site : sites) site.stop(0);
    }

    /** A site on loopback serving path -> {content type, body}; HEAD gets the headers only. */
    private String site(Map<String, Object[]> files) throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/", exchange -> {
            charsets.add(exchange.getRequestHeaders().getFirst("Accept-Charset"));
            // Only the path is matched, so a query string is ignored; an unknown path gets a 404
            // with an empty body.
            Object[] file = files.get(exchange.getRequestURI().getPath());
            byte[] body = file == null ? new byte[0] : (byte[]) file[1];
            if (file != null) exchange.getResponseHeaders().set("Content-Type", (String) file[0]);
            // For HEAD, a length of -1 tells the server no body follows; otherwise the exact body
            // length is declared.
            exchange.sendResponseHeaders(file == null ? 404 : 200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : body.length);
            exchange.getResponseBody().write("HEAD".equals(exchange.getRequestMethod()) ? new byte[0] : body);
            exchange.close();
        });
        site.start();
        sites.add(site);
        // The base URL names the host localhost, and the first test later turns this URL into a
        // folder path.
        return "http://localhost:" + site.getAddress().getPort();
    }

    private static Object[] page(String head) {
        // Wraps the given head markup in a minimal page, encoded as UTF-8 and labeled as such in
        // Content-Type.
        return new Object[] {"text/html; charset=UTF-8", ("<html><head>" + head + "</head><body>page</body></html>").getBytes(StandardCharsets.UTF_8)};
    }

    private static Object[] icon(int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        // Seeding with the size makes each icon's pixels, and so its PNG bytes, the same on every
        // run. Random pixels keep compression from shrinking the file much, which gives the
        // cache-size check real byte counts.
        Random noise = new Random(size);
        for (int x = 0; x < size; x++) for (int y = 0; y < size; y++) image.setRGB(x, y, noise.nextInt());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Object[] {"image/png", png.toByteArray()};
    }

    /** Opens the main screen's unlabeled folder and returns each bookmark's title with its icon. */
    private Map<String, Drawable> listedIcons() {
        BookmarkBrowserActivity main = Robolectric.buildActivity(BookmarkBrowserActivity.class).setup().get();
        // Runs pending main-looper tasks so the list fragment has its entries before it is read.
        ShadowLooper.idleMainLooper();
        ListView list = ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.bookmark_list)).getListView();
        list.performItemClick(null, 1, 0); // "unlabeled"
        ShadowLooper.idleMainLooper();
        Map<String, Drawable> icons = new HashMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built straight from the adapter, so every entry is read whether or not the
            // list has been laid out.
            View row = list.getAdapter().getView(i, null, list);
            icons.put(((TextView) row.findViewById(R.id.title)).getText().toString(), ((ImageView) row.findViewById(R.id.icon)).getDrawable());
        }
        return icons;
    }

    private Drawable defaultIcon() {
        // The cache's fallback for a null key; the tests compare it with assertSame, so the
        // default must be one shared instance.
        return App.getInstance(context).getIconCache().getFaviconFromCache(null, true);
    }

    private static int width(Drawable icon) {
        // Only bitmap icons have a width; the sizes 24 and 40 tell the two sites' icons apart.
        return ((BitmapDrawable) icon).getBitmap().getWidth();
    }

    @Test
    public void syncDownloadsFaviconsShownInListUntilCacheCleared() throws Exception {
        // Marks external storage as mounted so getExternalFilesDir gives a usable folder for the
        // cached icons.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Object[] linkedIcon = icon(24), rootIcon = icon(40);
        Map<String, Object[]> linking = new HashMap<>();
        // The stylesheet link comes first, so only the rel "shortcut icon" link should be used.
        // Its relative href ../img/site.png resolves against /news/today.html to /img/site.png.
        linking.put("/news/today.html", page("<link rel=\"stylesheet\" href=\"/s.css\"><link rel=\"shortcut icon\" href=\"../img/site.png\">"));
        linking.put("/img/site.png", linkedIcon);
        // A page with no icon link, on a site that serves no /favicon.ico, so its bookmark should
        // keep the default icon.
        linking.put("/plain.html", page("<title>no icon</title>"));
        String linkingSite = site(linking);
        Map<String, Object[]> rooted = new HashMap<>();
        // The head has no link, so this site's icon can only come from /favicon.ico at its root.
        rooted.put("/blog/", page(""));
        rooted.put("/favicon.ico", rootIcon);
        String rootedSite = site(rooted);
        String account = StandinHost.newAccount();
        // Empty labels put all three bookmarks in the unlabeled folder that listedIcons opens.
        StandinHost.server().addBookmark(account, linkingSite + "/news/today.html", "Linked", "", "", 1_600_000_000L);
        StandinHost.server().addBookmark(account, rootedSite + "/blog/", "Rooted", "", "", 1_600_000_100L);
        StandinHost.server().addBookmark(account, linkingSite + "/plain.html", "Plain", "", "", 1_600_000_200L);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("download_favicon", true).commit();
        // The system hands the service's binder to bindService.
        FaviconDownloadService service = Robolectric.setupService(FaviconDownloadService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, FaviconDownloadService.class), service.onBind(null));
        StandinHost.signIn(account);

        // Runs the scheduled job with id 2, the same id APIProgressModelTest expects to be pending
        // after a sync request.
        assertTrue(StandinHost.runJob(2));

        Map<String, Drawable> icons = listedIcons();
        assertEquals(24, width(icons.get("Linked")));
        assertEquals(40, width(icons.get("Rooted")));
        assertSame(defaultIcon(), icons.get("Plain"));
        assertTrue(charsets.contains("utf-8")); // the app's default headers are sent
        File folder = new File(context.getExternalFilesDir(null), "favicon");
        assertTrue(new File(folder, linkingSite.replace("://", "/") + "/img/site.png").isFile());

        GBookmarkPreferenceActivity settings = Robolectric.buildActivity(GBookmarkPreferenceActivity.class).setup().get();
        Preference cache = settings.findPreference("cache_clear");
        // The summary shows whole kilobytes, rounded down by integer division of the two PNG sizes
        // together; for example, 2,500 bytes shows as 2.
        int kilobytes = (((byte[]) linkedIcon[1]).length + ((byte[]) rootIcon[1]).length) / 1024;
        // Polls because the summary need not be updated at the moment the screen opens.
        StandinHost.waitFor(() -> context.getString(R.string.pref_clear_cache_summary, kilobytes).equals(String.valueOf(cache.getSummary())));
        cache.getOnPreferenceClickListener().onPreferenceClick(cache);
        // Confirms the clear in the dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandinHost.waitFor(() -> context.getString(R.string.pref_clear_cache_summary, 0).equals(String.valueOf(cache.getSummary())));
        // Clearing deletes the files but leaves the favicon folder itself; without the folder,
        // list() would give null here.
        assertEquals(0, folder.list().length);
        icons = listedIcons();
        // A fresh list also falls back to the default, so clearing reaches the in-memory cache
        // shared through App as well as the files.
        assertSame(defaultIcon(), icons.get("Linked"));
        assertSame(defaultIcon(), icons.get("Rooted"));
    }

    @Test
    public void iconFilesReadFromDiskAreClosed() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IconCache cache = App.getInstance(context).getIconCache();
        File folder = new File(cache.getRootPath());
        folder.mkdirs();
        // Writes twenty 4-pixel PNGs named h0 to h19 straight into the cache folder, so each
        // lookup has to read from disk.
        for (int i = 0; i < 20; i++) Files.write(new File(folder, "h" + i).toPath(), (byte[]) icon(4)[1]);
        // icons on disk but not yet in memory: each read must give its file descriptor back
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) cache.getFaviconFromCache("h" + i, false);
        // Counts the process's open descriptors through /proc, which exists only on Linux. A slack
        // of 10 allows unrelated descriptors, while 20 leaked ones would fail the check.
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }

    /** Two clients that ask while a download runs both hear that it ended. */
    @Test
    public void everyClientHearsTheEnd() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Wraps the binder from onBind directly, so messages reach the service's handler without
        // bindService.
        Messenger service = new Messenger(Robolectric.setupService(FaviconDownloadService.class).onBind(null));
        List<String> heard = new ArrayList<>();
        // Both requests are sent and delivered inside this block, so the second arrives while the
        // first download is still blocked.
        synchronized (App.getInstance(context).getDB()) { // the download waits for the database
            for (String client : new String[] {"a", "b"}) {
                Message start = Message.obtain(null, 1);
                // Each client has its own replyTo handler, which records the client's name
                // followed by the reply's what, for example "a3".
                start.replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> heard.add(client + m.what)));
                service.send(start);
            }
            // Delivers the queued messages to the service while the lock is still held.
            ShadowLooper.idleMainLooper();
        }
        StandinHost.waitFor(() -> heard.size() == 2);
        // Each client hears 3, in the order they asked.
        assertEquals(List.of("a3", "b3"), heard);
    }
}
