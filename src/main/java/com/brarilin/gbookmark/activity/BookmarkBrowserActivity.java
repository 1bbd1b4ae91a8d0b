package com.brarilin.gbookmark.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;

import com.brarilin.gbookmark.App;
import com.brarilin.gbookmark.R;
import com.brarilin.gbookmark.activity.navigator.ActivityCoreFragment;
import com.brarilin.gbookmark.activity.navigator.BookmarkListViewFragment;
import com.brarilin.gbookmark.activity.navigator.BrowserRequest;
import com.brarilin.gbookmark.activity.navigator.ControllPanelFragment;
import com.brarilin.gbookmark.activity.navigator.IncrementalSearchFragment;
import com.brarilin.gbookmark.activity.navigator.model.ListViewHeader;
import com.brarilin.gbookmark.activity.widget.GBookmarkDialogFragment;
import com.brarilin.gbookmark.config.Prefs;
import com.brarilin.gbookmark.migrate.VersionUpProgressFragment;
import com.brarilin.gbookmark.sync.JobManager;

/**
 * Main screen: hosts the header, the bookmark list, the control panel and the incremental search
 * panel, and owns the ListViewHeader they share.
 */
public class BookmarkBrowserActivity extends FragmentActivity implements
        BookmarkListViewFragment.IBookmarkViewHost,
        ControllPanelFragment.IControllPanelHost,
        IncrementalSearchFragment.ISearchHost,
        ListViewHeader.Factory {

    /**
     * Indexed by the sort mode, in the order of the sort_mode array and BookmarkListViewFragment.
     */
    private static final String[] ORDER_BY = {"name", "mtime desc"};

    private final ListViewHeader mListViewHeader = new ListViewHeader();

    private BookmarkListViewFragment getBookmarkList() {
        return (BookmarkListViewFragment) getSupportFragmentManager().findFragmentById(R.id.bookmark_list);
    }

    @Override
    public void execSearch(String keyword) {
        getBookmarkList().setSearch(keyword);
    }

    @Override
    public ListViewHeader getListViewHeader() {
        return mListViewHeader;
    }

    @Override
    public void onBackPressed() {
        // A search panel on the back stack closes first (super pops it), then the list goes back
        // one location, and only then the activity closes.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0
                && getBookmarkList().onBackKeyPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Prefs prefs = App.getInstance(this).getPrefs();

        // must execute here.
        setTheme(prefs.getTheme());

        super.onCreate(savedInstanceState);

        setContentView(R.layout.bookmark_browser);

        // Also on recreation: shortcut mode is not saved by the list, and its saved stack replaces
        // the one opened here.
        getBookmarkList().open(BrowserRequest.get(getIntent()));

        if (savedInstanceState == null) {
            // VersionUpProgressFragment finds it by this tag.
            getSupportFragmentManager().beginTransaction()
                    .add(new ActivityCoreFragment(), "ActivityCoreFragment")
                    .commit();

            VersionUpProgressFragment.checkUpdate(this, getSupportFragmentManager(), prefs);

            if (prefs.getSyncOnStart()) {
                JobManager.getInstance().startBookmarkSyncService(this, true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_sync:
                JobManager.getInstance().startBookmarkSyncService(this, true);
                return true;
            case R.id.menu_search:
                onStartSearch();
                return true;
            case R.id.menu_settings:
                startActivity(new Intent(this, GBookmarkPreferenceActivity.class));
                return true;
            case R.id.menu_debug: {
                Prefs prefs = App.getInstance(this).getPrefs();
                prefs.setEnableDebug(!prefs.getEnableDebug());
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPathChanged(Uri uri, int bookmarkNum, int labelNum) {
        mListViewHeader.setHeaderInfo(uri.getPath(), labelNum, bookmarkNum);
        mListViewHeader.notifyObservers();
    }

    @Override
    public void onSortModeSelected(int sortMode) {
        BookmarkListViewFragment list = getBookmarkList();
        list.sort(ORDER_BY[sortMode]);
        list.notifyDataSetChanged();
    }

    @Override
    public void onStartSearch() {
        if (App.getInstance(this).getPrefs().getEnableIncrementalSearch()) {
            FragmentManager manager = getSupportFragmentManager();
            IncrementalSearchFragment panel = (IncrementalSearchFragment) manager.findFragmentById(R.id.search_panel);
            if (panel != null) {
                panel.activateSearch();
            } else {
                // On the back stack, so Back closes the panel.
                manager.beginTransaction()
                        .add(R.id.search_panel, new IncrementalSearchFragment())
                        .addToBackStack(null)
                        .commit();
            }
        } else {
            GBookmarkDialogFragment.buildSimpleDialog(3).show(getSupportFragmentManager(), "search");
        }
    }

    /**
     * The search panel lies over the top of the list; the list is pushed down by its height.
     * A negative value (-2) puts the list back at the top.
     */
    @Override
    public void setListViewTop(int topDp) {
        View list = findViewById(R.id.bookmark_list);
        list.setPadding(list.getPaddingLeft(), topDp < 0 ? 0 : topDp, list.getPaddingRight(), list.getPaddingBottom());
    }
}
