/*
 * Tests BookmarkBrowserActivity against the bookmarks that SyncedBookmarks.store() writes before
 * each test. Each test sets preferences, starts the activity with an intent through start, and
 * then acts through small helpers that work like a user. rows reads each list title by building
 * the row from the adapter, header joins the path and count views as "path | counts", tap and
 * longPress find a row by its title, and pick chooses a dialog entry by its text. Every action
 * idles the main looper afterwards, so assertions see the screen only after the posted work has
 * run. Preferences are committed before the step that reads them.
 */
package com.brarilin.gbookmark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarilin.gbookmark.R;
import com.brarilin.gbookmark.store.SyncedBookmarks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main screen from the launcher, on bookmarks stored as a sync stores them. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkBrowserActivityTest {

    @Before
    public void sync() {
        // Runs before every test, so each test starts from the same rows: five bookmarks and the
        // labels home, work, work/dev and to_read.
        SyncedBookmarks.store();
    }

    @Test
    public void browsesIntoLabelFolderAndBack() {
        BookmarkBrowserActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // The six root entries are counted as labels, "All Bookmarks" and "unlabeled" included.
        assertEquals("/fs | 6 labels / 0 bookmarks", header(activity));
        assertEquals(Arrays.asList("All Bookmarks", "unlabeled", "home", "work", "work/dev", "to_read"), rows(activity));

        // tap clicks the position of the title in rows; a title that is not listed gives index -1.
        tap(activity, "work");
        assertEquals("/fs/work | 0 labels / 2 bookmarks", header(activity));
        assertEquals(Arrays.asList("Beta", "Eta"), rows(activity));
        // Rows are built with a null convertView, so the icon must be set on every new row, not
        // only on a recycled one.
        View row = list(activity).getAdapter().getView(0, null, list(activity));
        assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());

        // The first back returns to the root folder; only a back at the root finishes the
        // activity.
        back(activity);
        assertEquals("/fs | 6 labels / 0 bookmarks", header(activity));
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nestsFoldersBySeparatorPattern() {
        // With "/" as separator, "work/dev" is no longer a root entry but a child of work, listed
        // as "/dev" and counted as one label there.
        prefs().putBoolean("label_seperate_enable", true).putString("label_seperate_pattern", "/").commit();
        BookmarkBrowserActivity activity = start(new Intent(Intent.ACTION_MAIN));
        assertEquals(Arrays.asList("All Bookmarks", "unlabeled", "home", "work", "to_read"), rows(activity));

        tap(activity, "work");
        assertEquals("/fs/work | 1 labels / 2 bookmarks", header(activity));
        assertEquals(Arrays.asList("/dev", "Beta", "Eta"), rows(activity));
        tap(activity, "/dev");
        assertEquals("/fs/work/dev | 0 labels / 1 bookmarks", header(activity));
        assertEquals(Arrays.asList("Alpha"), rows(activity));
    }

    @Test
    public void sortsByNameFromPanel() {
        BookmarkBrowserActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // The default order is newest first, which is why the button below reads "Newest first".
        tap(activity, "All Bookmarks");
        assertEquals(Arrays.asList("Delta", "Beta", "Gamma", "Alpha", "Eta"), rows(activity));
        TextView sortButton = activity.findViewById(R.id.btn_menu);
        assertEquals("Newest first", sortButton.getText().toString());

        // The click opens a sort dialog; idling lets it show before pick reads the latest dialog.
        sortButton.performClick();
        idle();
        pick("Name");
        assertEquals(Arrays.asList("Alpha", "Beta", "Delta", "Eta", "Gamma"), rows(activity));
        // The button's text follows the chosen order.
        assertEquals("Name", sortButton.getText().toString());
    }

    @Test
    public void searchesByPanelAndByDialog() {
        // With incremental search on, the search button opens an inline search field instead of a
        // dialog.
        prefs().putBoolean("incremental_search", true).commit();
        BookmarkBrowserActivity activity = start(new Intent(Intent.ACTION_MAIN));
        activity.findViewById(R.id.btn_search).performClick();
        idle();
        ((EditText) activity.findViewById(R.id.search_edit)).setText("read");
        idle();
        // label name, a note, a bookmark's label
        assertEquals(Arrays.asList("to_read", "Gamma", "Eta"), rows(activity));
        // The first back pops the search off the fragment back stack; a second back is needed
        // before the root header shows again.
        back(activity);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        back(activity);
        assertEquals("/fs | 6 labels / 0 bookmarks", header(activity));

        // The preference is changed after start and still takes effect, because it is read when a
        // search begins.
        prefs().putBoolean("incremental_search", false).commit();
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        idle();
        // find returns the first EditText in the dialog's view tree, which is the query field.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("work/dev");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A dialog search shows a path under /suggest rather than /fs, listing the matching label
        // before its bookmark.
        assertEquals("/suggest/work/dev | 1 labels / 1 bookmarks", header(activity));
        assertEquals(Arrays.asList("work/dev", "Alpha"), rows(activity));
        // Tapping a label in the results moves to its /fs folder, and back from there goes to the
        // root, not to the results.
        tap(activity, "work/dev");
        assertEquals("/fs/work/dev | 0 labels / 1 bookmarks", header(activity));
        back(activity);
        assertEquals("/fs | 6 labels / 0 bookmarks", header(activity));
    }

    @Test
    public void tapOpensBookmarkAndFinishesOnBrowse() {
        // finish_on_browse makes opening a bookmark also finish the list screen.
        prefs().putBoolean("finish_on_browse", true).commit();
        BookmarkBrowserActivity activity = start(new Intent(Intent.ACTION_MAIN));
        tap(activity, "unlabeled");
        tap(activity, "Gamma");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://c.example/page_1", view.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void itemMenuSharesAndOpensWithPickedApp() {
        // Registers an exported activity that handles https VIEW intents, so the "view_with" list
        // has exactly this one app to offer.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(browser).exported = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, filter);
        BookmarkBrowserActivity activity = start(new Intent(Intent.ACTION_MAIN));
        tap(activity, "home");

        // The long press opens the item menu; pick matches the entry by its text, here "share".
        longPress(activity, "Delta");
        pick("share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Sharing goes through a chooser, so the SEND intent is nested in its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://d.example/", send.getStringExtra(Intent.EXTRA_TEXT));

        longPress(activity, "Delta");
        pick("view_with");
        // Position 0 is the only handler registered above; the started intent then names that
        // component explicitly.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0);
        idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://d.example/", view.getDataString());
        assertEquals(browser, view.getComponent());
    }

    @Test
    public void shortcutModeReturnsShortcutResult() {
        // In create-shortcut mode label rows show an extra button, which opens a menu offering
        // create_shortcut.
        BookmarkBrowserActivity activity = start(new Intent(Intent.ACTION_CREATE_SHORTCUT));
        View button = list(activity).getAdapter().getView(rows(activity).indexOf("work"), null, list(activity))
                .findViewById(R.id.ex_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        idle();
        pick("create_shortcut");
        // The shortcut is handed back as the activity result rather than being pinned, and the
        // screen then closes.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNotNull(shadowOf(activity).getResultIntent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void folderShortcutReopensFolder() {
        prefs().putBoolean("label_seperate_enable", true).putString("label_seperate_pattern", "/").commit();
        BookmarkBrowserActivity activity = start(new Intent(Intent.ACTION_MAIN));
        tap(activity, "work");
        // install_shortcut pins through ShortcutManager; get(0) reads the first pinned shortcut
        // the shadow recorded.
        longPress(activity, "/dev");
        pick("install_shortcut");
        Intent shortcut = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getIntent();

        // The shortcut's intent opens the nested folder directly, and back walks up to its parent,
        // so the path history is rebuilt from the intent.
        BookmarkBrowserActivity reopened = start(shortcut);
        assertEquals("/fs/work/dev | 0 labels / 1 bookmarks", header(reopened));
        back(reopened);
        assertEquals("/fs/work | 1 labels / 2 bookmarks", header(reopened));

        // A VIEW intent with a relative "label/home" URI also opens that folder.
        BookmarkBrowserActivity legacy = start(new Intent(Intent.ACTION_VIEW, Uri.parse("label/home")));
        assertEquals("/fs/home | 0 labels / 1 bookmarks", header(legacy));
    }

    /**
     * Callers must call commit themselves, before start when the activity reads the value as it is
     * created.
     */
    private static SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    /**
     * setup drives create, start and resume; idling afterwards runs the loads that these steps
     * post.
     */
    private static BookmarkBrowserActivity start(Intent intent) {
        BookmarkBrowserActivity activity = Robolectric.buildActivity(BookmarkBrowserActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private static ListView list(BookmarkBrowserActivity activity) {
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.bookmark_list)).getListView();
    }

    /**
     * Builds every row fresh from the adapter, so the result does not depend on the rows the
     * ListView has laid out.
     */
    private static List<String> rows(BookmarkBrowserActivity activity) {
        ListView list = list(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static String header(BookmarkBrowserActivity activity) {
        return ((TextView) activity.findViewById(R.id.path_view)).getText() + " | "
                + ((TextView) activity.findViewById(R.id.current)).getText();
    }

    private static void tap(BookmarkBrowserActivity activity, String title) {
        list(activity).performItemClick(null, rows(activity).indexOf(title), 0);
        idle();
    }

    /**
     * Calls the long-click listener directly; it throws NullPointerException if the list has none.
     */
    private static void longPress(BookmarkBrowserActivity activity, String title) {
        ListView list = list(activity);
        list.getOnItemLongClickListener().onItemLongClick(list, null, rows(activity).indexOf(title), 0);
        idle();
    }

    private static void back(BookmarkBrowserActivity activity) {
        activity.onBackPressed();
        idle();
    }

    /** Taps the entry shown for item in the latest dialog's list. */
    private static void pick(String item) {
        // Entries are compared by String.valueOf of the adapter item, so the expected text is the
        // item's toString form, e.g. "view_with".
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        // Failing here names the missing entry, instead of clicking a wrong position.
        throw new AssertionError(item + " not offered");
    }

    /**
     * Searches depth-first and returns the first match in tree order, or null if none; the loop
     * checks for ViewGroup on every step, so a leaf view ends it at once.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
