/*
 * Compares the version code recorded in preferences with the app's code (90 unless set through the
 * package constructor) to decide whether data migration must run. checkVersionCode() marks the
 * install complete at once for a fresh install, a downgrade or any recorded code of 70 or more.
 * migrate() runs the two steps only for recorded codes 1 to 69 and records the current code after
 * they succeed. Both public methods are synchronized on the instance, which holds the state.
 */
package com.brarilin.gbookmark.migrate;

import android.content.Context;

import com.brarilin.gbookmark.App;
import com.brarilin.gbookmark.config.Prefs;

import java.io.IOException;

public class VersionManager {
    private final int     apkVersionCode;
    private final Prefs prefs;
    private MigrationState state = MigrationState.required;

    public enum MigrationState {
        required, completed;

        public boolean isCompleted() {
            return this == completed;
        }
    }

    VersionManager(int apkVersionCode, Prefs prefs) {
        this.apkVersionCode = apkVersionCode;
        this.prefs = prefs;
    }

    public VersionManager(Prefs prefs) {
        this(90, prefs);
    }

    //update last version
    private MigrationState markComplete() {
        // Only a previously recorded code flags the app as updated: lastCode 45 gives true, 0
        // gives false.
        prefs.setAppUpdated(prefs.getLastVersion() != 0);
        prefs.setLastVersion(apkVersionCode);
        state = MigrationState.completed;
        return state;
    }

    /**
     * For example lastCode 45 is not 90, not 0, below 70 and not above 90, so state stays required
     * and migration is needed.
     */
    synchronized public MigrationState checkVersionCode() {
        int lastCode = prefs.getLastVersion();

        if (lastCode == apkVersionCode) {
            //already upgraded
            state = MigrationState.completed;
            return state;
        } else if (lastCode == 0) {
            //first setup
            return markComplete();
        }
        //chk required
        if (lastCode >= 70) {
            return markComplete();
        } else if (lastCode > apkVersionCode) {
            //down grade
            return markComplete();
        }
        return state;
    }

    synchronized public void migrate(final Context context) {
        if (checkVersionCode().isCompleted()) {
            return;
        }
        final int lastCode = prefs.getLastVersion();
        // The handle given to the callback is closed before the steps run, and Migration31 opens
        // the database file by itself.
        boolean migrated = App.getInstance(context).getDB().transaction(db -> {
            db.close();
            try {
                new Migration31().migrate(context, lastCode);
                new Migration70().migrate(context, lastCode);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        });
        // Records the current code only when no migration step threw IOException, so a failed
        // migration runs again at the next start.
        if (migrated) {
            markComplete();
        }
    }
}
