/*
 * Hosts a single BookmarkImportFragment for importing from a file; createIntent packs the file
 * into extras with the fragment's Args bundle, and the leave hint is passed to
 * BookmarkImportFragment.notifyUserLeaveHint.
 */
package com.brarilin.gbookmark.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.brarilin.gbookmark.activity.backup.BookmarkImportFragment;
import com.brarilin.gbookmark.platform.FragmentUtils;

import java.io.File;

public class BookmarkImportActivity extends FragmentActivity {

    public static Intent createIntent(Context context, File file) {
        return new Intent(context, BookmarkImportActivity.class)
                .putExtras(new BookmarkImportFragment.Args(file).toBundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Added only on first creation, since a recreated activity gets the fragment restored by
        // the framework and adding again would duplicate it.
        if(savedInstanceState == null) {
            new FragmentUtils.SingleTransaction(this)
                    .add(new BookmarkImportFragment(), BookmarkImportFragment.TAG);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        BookmarkImportFragment.notifyUserLeaveHint(this);
    }
}
