package com.brarilin.gbookmark.migrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brarilin.gbookmark.App;
import com.brarilin.gbookmark.config.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VersionManagerTest {
    private final Prefs prefs = App.getInstance(RuntimeEnvironment.getApplication()).getPrefs();

    private VersionManager.MigrationState check(int apkCode, int lastCode) {
        prefs.setLastVersion(lastCode);
        prefs.setAppUpdated(false);
        return new VersionManager(apkCode, prefs).checkVersionCode();
    }

    @Test
    public void checkVersionCodeBranches() {
        // same version: nothing to do, nothing written
        assertTrue(check(90, 90).isCompleted());
        assertFalse(prefs.getAppUpdated());
        // new install: the version is recorded, no history to show
        assertTrue(check(90, 0).isCompleted());
        assertEquals(90, prefs.getLastVersion());
        assertFalse(prefs.getAppUpdated());
        // update from 70 or later: no migration, recorded, history shown once
        assertTrue(check(90, 70).isCompleted());
        assertEquals(90, prefs.getLastVersion());
        assertTrue(prefs.getAppUpdated());
        // older than 70: migration required, nothing recorded yet
        assertFalse(check(90, 69).isCompleted());
        assertEquals(69, prefs.getLastVersion());
        assertFalse(prefs.getAppUpdated());
        // downgrade
        assertTrue(check(60, 65).isCompleted());
        assertEquals(60, prefs.getLastVersion());
    }

    @Test
    public void failedCopyLeavesMigrationRequired() {
        // the old database can't be read (a folder here), so Migration31's copy throws IOException
        RuntimeEnvironment.getApplication().getDatabasePath("googlebookmark.db").mkdirs();
        prefs.setLastVersion(30);
        VersionManager manager = new VersionManager(90, prefs);
        manager.migrate(RuntimeEnvironment.getApplication());
        assertEquals(30, prefs.getLastVersion());
        assertFalse(manager.checkVersionCode().isCompleted());
    }
}
