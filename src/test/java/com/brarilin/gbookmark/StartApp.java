/*
 * A start-to-screen run of the app on the JVM: the test creates a fresh account on the
 * StandinServer and gives it three bookmarks, signs in through WebLoginActivity, and runs the
 * pending sync job so that the bookmarks reach the local database. It then builds
 * BookmarkBrowserActivity, reads its header and list through the same views a user sees, and draws
 * the window into a bitmap. The order matters, because the activity only shows what the sync has
 * already stored. Output goes to standard output and to a PNG file under target/start, relative to
 * the working directory.
 */
package com.brarilin.gbookmark;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.brarilin.gbookmark.activity.BookmarkBrowserActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start example (README): Robolectric's host part only. Runs the stand-in server, signs in and
 * syncs as the app does, launches the main screen, prints what it shows and saves a screenshot.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Each call gives a new account, so bookmarks left on the server by other tests do not
        // show up here.
        String account = StandinHost.newAccount();
        // The last argument grows by 100 for each bookmark, so a newest-first list shows Debian,
        // OkHttp, then Android Developers.
        StandinHost.server().addBookmark(account, "https://developer.android.com/", "Android Developers", "dev,android", "", 1700000000);
        StandinHost.server().addBookmark(account, "https://square.github.io/okhttp/", "OkHttp", "dev", "HTTP client", 1700000100);
        StandinHost.server().addBookmark(account, "https://www.debian.org/", "Debian", "", "", 1700000200);
        StandinHost.signIn(account);
        // runJob reads the pending job with id 2 from the scheduler; if sign-in has not scheduled
        // it, job.getExtras() there throws NullPointerException.
        StandinHost.runJob(2);

        BookmarkBrowserActivity activity = Robolectric.buildActivity(BookmarkBrowserActivity.class).setup().get();
        // Runs the main-thread work that setup posted, so the fragments have filled their views
        // before they are read.
        ShadowLooper.idleMainLooper();

        // text returns an empty string when a view is absent or is not a TextView, so a layout
        // change prints blanks instead of failing.
        System.out.println("== " + text(activity, R.id.path_view) + "  " + text(activity, R.id.current));
        ListFragment list = (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.bookmark_list);
        ListAdapter adapter = list.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing a null convertView makes the adapter build a new row for each index, so rows
            // outside the visible area are printed too.
            View row = adapter.getView(i, null, list.getListView());
            System.out.println("  " + text(row, R.id.title) + "  " + text(row, R.id.link));
        }

        View root = activity.getWindow().getDecorView();
        // The decor view has been laid out by setup, so its size is non-zero; Bitmap.createBitmap
        // throws IllegalArgumentException on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The NATIVE graphics mode on the class makes this draw real pixels instead of a blank
        // bitmap.
        root.draw(new Canvas(bitmap));
        File png = new File("target/start/main-screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static String text(Object parent, int id) {
        // Takes either a row View or an Activity, so the same helper serves the header and the
        // list rows.
        View view = parent instanceof View ? ((View) parent).findViewById(id)
                : ((android.app.Activity) parent).findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }
}
