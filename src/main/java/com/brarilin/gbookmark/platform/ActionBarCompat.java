/*
 * Wraps the platform ActionBar behind a small interface, so callers can hide it or set its custom
 * view and display options without checking the API level. ActionBarHolder.create picks the real
 * implementation on Honeycomb and later and otherwise holds null, so callers test isPresent before
 * get. The static hide runs the whole create, check and hide sequence for one activity.
 */
package com.brarilin.gbookmark.platform;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.view.View;

public interface ActionBarCompat {
    void hide();

    void setCustomView(View view);

    void setDisplayOptions(int options);

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static class ActionBarCompatImpl implements ActionBarCompat {

        final ActionBar mActionBar;

        public ActionBarCompatImpl(Activity activity) {
            // The action bar is captured once, at construction; the methods below all delegate to
            // this instance.
            mActionBar = activity.getActionBar();
        }

        @Override
        public void hide() {
            mActionBar.hide();
        }

        @Override
        public void setCustomView(final View view) {
            mActionBar.setCustomView(view);
        }

        @Override
        public void setDisplayOptions(final int options) {
            mActionBar.setDisplayOptions(options);
        }

    }

    class ActionBarHolder {

        final ActionBarCompat actionBarCompat;

        public ActionBarHolder(final ActionBarCompat actionBarCompat) {
            this.actionBarCompat = actionBarCompat;
        }

        public static ActionBarHolder create(final Activity activity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                return new ActionBarHolder(new ActionBarCompatImpl(activity));

            } else {

                // Below Honeycomb the holder is empty, and isPresent returns false.
                return new ActionBarHolder(null);
            }
        }

        public static void hide(final Activity activity) {
            // A new holder is built on every call; nothing is cached between calls.
            final ActionBarHolder holder = create(activity);
            if (holder.isPresent()) {

                holder.get().hide();
            }
        }

        public ActionBarCompat get() {
            return actionBarCompat;
        }

        public boolean isPresent() {
            return actionBarCompat != null;
        }

    }

}
