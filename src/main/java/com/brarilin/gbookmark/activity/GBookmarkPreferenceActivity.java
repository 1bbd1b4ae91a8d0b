/*
 * Preference screen built from R.xml.pref, with further behavior delegated to PreferenceView,
 * which gets this activity as its host and is forwarded onResume and onDestroy.
 */
package com.brarilin.gbookmark.activity;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.brarilin.gbookmark.R;
import com.brarilin.gbookmark.activity.config.PreferenceView;

public class GBookmarkPreferenceActivity extends PreferenceActivity implements PreferenceView.PreferenceHost {

    private PreferenceView mPreferenceView;

    @Override
    public Activity getActivity() {
        // Satisfies the host interface by returning this activity itself.
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref);
        // Created after the preferences are loaded, so they are already in place when
        // PreferenceView is constructed.
        mPreferenceView = new PreferenceView(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mPreferenceView != null) {
            mPreferenceView.onDestroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mPreferenceView != null) {
            mPreferenceView.onResume();
        }
    }
}
