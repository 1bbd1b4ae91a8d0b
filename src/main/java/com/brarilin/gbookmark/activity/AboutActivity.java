package com.brarilin.gbookmark.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.brarilin.gbookmark.App;
import com.brarilin.gbookmark.ErrorReporter;
import com.brarilin.gbookmark.R;
import com.brarilin.gbookmark.activity.widget.GBookmarkDialogFragment;

/**
 * Opened by the settings entry "version": the app's name and version, and the version history.
 */
public class AboutActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate inflates anything.
        setTheme(App.getInstance(this).getPrefs().getTheme());

        super.onCreate(savedInstanceState);

        setContentView(R.layout.about);

        String versionName = null;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ErrorReporter.handleException(this, false, e);
        }

        final TextView versionView = findViewById(R.id.about_version);
        versionView.setText(getApplicationInfo().loadLabel(getPackageManager()) + " v" + versionName);

        // Same dialog and tag as the history shown once after an update.
        findViewById(R.id.about_history).setOnClickListener(v ->
                GBookmarkDialogFragment.buildSimpleDialog(2).show(getSupportFragmentManager(), "VersionHistory"));
    }
}
