/*
 * Checks that a plain launch of BookmarkBrowserActivity builds its fragments and a list: the
 * header, panel and core fragments must be findable by tag, and the first row must read "All
 * Bookmarks".
 */
package com.brarilin.gbookmark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.widget.TextView;

import com.brarilin.gbookmark.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BookmarkBrowserStartTest {

    @Test
    public void launcherShowsHeaderListAndPanel() {
        // buildActivity without an intent gives the default launch; idling lets the fragments
        // attach and fill the list.
        BookmarkBrowserActivity activity = Robolectric.buildActivity(BookmarkBrowserActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        FragmentManager fm = activity.getSupportFragmentManager();
        // The tags are the strings the activity registers, spelled exactly as they stand.
        assertNotNull(fm.findFragmentByTag("ControllHeaderFragment"));
        assertNotNull(fm.findFragmentByTag("ControllPanelFragment"));
        assertNotNull(fm.findFragmentByTag("ActivityCoreFragment"));
        ListFragment list = (ListFragment) fm.findFragmentById(R.id.bookmark_list);
        TextView first = list.getListView().getAdapter().getView(0, null, list.getListView()).findViewById(R.id.title);
        assertEquals("All Bookmarks", first.getText().toString());
    }
}
