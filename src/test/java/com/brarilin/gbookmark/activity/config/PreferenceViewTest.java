/*
 * Drives the settings screen the way a user does and checks that each change reaches the Prefs
 * getters and the other readers it feeds. Those readers are the job scheduler, AuthConfigManager,
 * the search options, the favicon cache, and the about and license screens. open builds the
 * activity and keeps its controller, so a test can later run the lifecycle to its end. tap finds
 * an entry's row in the list adapter and clicks it, and change then completes that entry's own
 * dialog. waitFor gives work off the main thread time to finish while the main looper keeps
 * running.
 */
package com.brarilin.gbookmark.activity.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.brarilin.gbookmark.App;
import com.brarilin.gbookmark.R;
import com.brarilin.gbookmark.activity.AboutActivity;
import com.brarilin.gbookmark.activity.GBookmarkPreferenceActivity;
import com.brarilin.gbookmark.activity.LicenseActivity;
import com.brarilin.gbookmark.activity.navigator.model.SearchOption;
import com.brarilin.gbookmark.config.AuthConfigManager;
import com.brarilin.gbookmark.config.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PreferenceViewTest {
    /**
     * The application is cast to App for its getPrefs and getDB accessors.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();
    private final Prefs prefs = app.getPrefs();

    private ActivityController<GBookmarkPreferenceActivity> controller;

    /** The account is cached for the process: leave none behind for later tests. */
    @After
    public void signOut() {
        AuthConfigManager.load(app).clear();
    }

    private GBookmarkPreferenceActivity open() {
        // The controller is kept so a test can pause, stop and destroy this same activity.
        controller = Robolectric.buildActivity(GBookmarkPreferenceActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Taps the entry in the settings list, as the user does. */
    private Preference tap(GBookmarkPreferenceActivity activity, String key) {
        Preference preference = activity.findPreference(key);
        ListAdapter adapter = activity.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by identity against the adapter's items. If the key's entry is not
            // in the list, nothing is clicked and the preference is still returned.
            if (adapter.getItem(i) == preference) {
                activity.getListView().performItemClick(null, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
        return preference;
    }

    /** Sets a value through the entry's own UI: a tap, the list dialog or the text dialog. */
    private void change(GBookmarkPreferenceActivity activity, String key, Object value) {
        Preference preference = tap(activity, key);
        if (preference instanceof ListPreference) {
            AlertDialog dialog = (AlertDialog) ((DialogPreference) preference).getDialog();
            // The value must be one of the entry values, since its index picks the row that is
            // clicked.
            int index = ((ListPreference) preference).findIndexOfValue((String) value);
            dialog.getListView().performItemClick(null, index, index);
        } else if (preference instanceof EditTextPreference) {
            ((EditTextPreference) preference).getEditText().setText((String) value);
            ((AlertDialog) ((DialogPreference) preference).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } else {
            // A checkbox is already toggled by the tap, so passing false expects it to have been
            // checked before.
            assertEquals(value, ((CheckBoxPreference) preference).isChecked());
        }
        ShadowLooper.idleMainLooper();
    }

    private static void clickOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 200 times with 25 ms sleeps, about 5 seconds, idling the main looper on
        // each pass so posted results land. The final assert fails if the condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void everySettingTakesEffectWhereItIsRead() {
        // The last sync is set a minute back, so the next sync time can be checked as that time
        // plus the chosen interval.
        long lastSync = System.currentTimeMillis() - 60000;
        prefs.setSyncCompleted(lastSync);
        GBookmarkPreferenceActivity activity = open();

        change(activity, "app_theme", "Dark");
        // A text size of 7 is expected to give titles of 28 and summaries of 21, that is four and
        // three times the value.
        change(activity, "text_size", "7");
        change(activity, "default_sort", "0");
        change(activity, "auto_complete_mode", "-1");
        change(activity, "unlabeled_name", "no label");
        change(activity, "label_seperate_enable", true);
        change(activity, "label_seperate_pattern", "/");
        // Tapping this checkbox turns it off, so it starts out checked.
        change(activity, "label_seperate_shown", false);
        change(activity, "incremental_search", true);
        change(activity, "finish_on_browse", true);
        change(activity, "download_favicon", true);
        change(activity, "sync_on_start", true);
        change(activity, "sync_interval", "3600000");
        change(activity, "sync_only_wifi", true);

        assertEquals(R.style.GBookmark_Main, prefs.getTheme());
        assertEquals(28f, prefs.getTitleTextSize(), 0f);
        assertEquals(21f, prefs.getSummaryTextSize(), 0f);
        assertEquals(0, prefs.getDefaultSortMode());
        assertEquals(-1, prefs.getCompleteMode());
        assertEquals("no label", prefs.getDefaultLabel());
        assertEquals("/", prefs.getSeparatePattern());
        assertFalse(prefs.getSeparatorShown());
        assertTrue(prefs.getEnableIncrementalSearch() && prefs.getFinishOnBrowse());
        assertTrue(prefs.enableDownloadFavicon() && prefs.getSyncOnStart());
        // 3600000 ms is one hour after the recorded last sync.
        assertEquals(lastSync + 3600000, prefs.getNextSyncTime());

        // Leaving the screen schedules the periodic sync with the new interval and network.
        controller.pause().stop().destroy();
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1);
        assertTrue(job.isPersisted());
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());
    }

    @Test
    public void summariesShowAccountLastSyncAndVersion() {
        AuthConfigManager.load(app).setAccount("alice@example.com", "SID=1", true);
        prefs.setSyncCompleted(1500000000000L);
        GBookmarkPreferenceActivity activity = open();

        assertEquals("alice@example.com", activity.findPreference("sync_account").getSummary());
        assertTrue(activity.findPreference("sync_interval").getSummary().toString()
                .endsWith("Last sync: " + DateFormat.getDateTimeInstance().format(new Date(1500000000000L))));
        assertEquals("GBookmark v9.0", activity.findPreference("version").getSummary());
    }

    @Test
    public void searchOptionsDialogSavesFlags() {
        GBookmarkPreferenceActivity activity = open();
        tap(activity, "bookmark_search_option");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, 0, 0); // label names off
        dialog.getListView().performItemClick(null, 2, 2); // URLs off
        clickOk();

        SearchOption option = new SearchOption();
        option.loadPreference(prefs);
        // Only the two toggled flags turn off; the other four stay on.
        assertFalse(option.searchLabel || option.fromUrl);
        assertTrue(option.fromTitle && option.fromLabel && option.fromNote && option.searchBookmark);
    }

    @Test
    public void clearCacheDeletesFaviconsAndShowsSize() throws Exception {
        File dir = new File(app.getExternalFilesDir(null), "favicon");
        dir.mkdirs();
        // 5000 plus 3192 bytes is 8192, exactly 8 KB, which is the summary polled for once the
        // size has been computed.
        Files.write(new File(dir, "example.com").toPath(), new byte[5000]);
        Files.write(new File(dir, "example.org").toPath(), new byte[3192]);
        GBookmarkPreferenceActivity activity = open();
        Preference cache = activity.findPreference("cache_clear");
        waitFor(() -> "8 KB used".equals(String.valueOf(cache.getSummary())));

        tap(activity, "cache_clear");
        clickOk();
        // After the clear, the summary drops to 0 KB and the favicon folder remains but is empty.
        waitFor(() -> "0 KB used".equals(String.valueOf(cache.getSummary())));
        assertEquals(0, dir.list().length);
    }

    @Test
    public void resetClearsDatabasesSettingsAndAccount() {
        // Reloading creates the database files, so an empty database folder after the reset shows
        // they were removed.
        app.getDB().reloadDatabase();
        // commit writes the changed unlabeled name at once, before the screen opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("unlabeled_name", "x").commit();
        AuthConfigManager.load(app).setAccount("alice@example.com", "SID=1", true);
        GBookmarkPreferenceActivity activity = open();

        tap(activity, "reset");
        clickOk();

        assertEquals(0, app.getDatabasePath("bookmarks").getParentFile().list().length);
        assertEquals("unlabeled", prefs.getDefaultLabel());
        assertFalse(AuthConfigManager.load(app).hasAccount());
        // After the reset, the stored last version reads 90, matching the version code shown in
        // the version history.
        assertEquals(90, prefs.getLastVersion());
    }

    @Test
    public void versionOpensAboutAndLicenseOpensLicences() throws Exception {
        GBookmarkPreferenceActivity activity = open();

        tap(activity, "version");
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("GBookmark v9.0", ((TextView) aboutActivity.findViewById(R.id.about_version)).getText().toString());
        aboutActivity.findViewById(R.id.about_history).performClick();
        ShadowLooper.idleMainLooper();
        // The history dialog is a DialogFragment tagged VersionHistory, opened by the history
        // button.
        Dialog history = ((DialogFragment) aboutActivity.getSupportFragmentManager().findFragmentByTag("VersionHistory")).getDialog();
        assertTrue(((TextView) history.findViewById(R.id.main)).getText().toString().contains("v9.0 (90)"));
        assertTrue(history.findViewById(R.id.donate_btn).isShown());

        tap(activity, "license");
        Intent license = shadowOf(activity).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), license.getComponent().getClassName());
        LicenseActivity licenseActivity = Robolectric.buildActivity(LicenseActivity.class, license).setup().get();
        WebView page = (WebView) ((ViewGroup) licenseActivity.findViewById(android.R.id.content)).getChildAt(0);
        // The license screen's first content child is a WebView loading licenses.html from the app
        // assets, and that file's text must mention the libraries checked below.
        assertEquals("file:///android_asset/licenses.html", shadowOf(page).getLastLoadedUrl());
        try (InputStream in = app.getAssets().open("licenses.html")) {
            String html = new String(in.readAllBytes(), "UTF-8");
            assertTrue(html.contains("Support Library") && html.contains("OkHttp") && html.contains("Okio"));
        }
    }
}
