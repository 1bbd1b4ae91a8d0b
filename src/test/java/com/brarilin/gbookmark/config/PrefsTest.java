/*
 * Checks two Prefs rules through the default shared preferences. The next sync time is the last
 * completed sync plus the interval, or 0 when the interval is unset or 0. The six search flags
 * default to all on and survive being saved to one option value and loaded back.
 */
package com.brarilin.gbookmark.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brarilin.gbookmark.activity.navigator.model.SearchOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
    private final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private final Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());

    @Test
    public void nextSyncTimeIsLastSyncPlusIntervalOrZeroWhenOff() {
        // Without an interval preference, the recorded completion at 1000 still gives 0.
        prefs.setSyncCompleted(1000);
        assertEquals(0, prefs.getNextSyncTime());
        shared.edit().putString("sync_interval", "60000").commit();
        // The interval is stored as a string and is added to the last sync: 1000 + 60000 = 61000.
        assertEquals(61000, prefs.getNextSyncTime());
        shared.edit().putString("sync_interval", "0").commit();
        assertEquals(0, prefs.getNextSyncTime());
    }

    @Test
    public void searchFlagsDefaultToAllAndRoundTripEachField() {
        SearchOption option = new SearchOption();
        option.loadPreference(prefs);
        // With no stored option, every flag loads as true.
        assertTrue(option.searchLabel && option.searchBookmark && option.fromTitle && option.fromUrl && option.fromLabel && option.fromNote);

        prefs.saveSearchOption(false, true, true, false, true, false);
        // The flags are kept as a single integer; pinning its exact value catches any change to
        // the bit layout that would misread options already saved.
        assertEquals(0x0a, prefs.getBookmarkSearchOption());
        option.loadPreference(prefs);
        assertFalse(option.searchLabel || option.fromUrl || option.fromNote);
        assertTrue(option.searchBookmark && option.fromTitle && option.fromLabel);
    }
}
