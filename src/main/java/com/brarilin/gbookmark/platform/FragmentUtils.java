/*
 * Thin helpers over a support FragmentManager. SingleTransaction wraps one fragment operation in
 * its own transaction and commits it at once, and Finder looks a fragment up by tag. Both take the
 * manager directly or get it from a fragment or activity, and keep no other state, so each call
 * stands alone.
 */
package com.brarilin.gbookmark.platform;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentUtils {

    /**
     * Utilities for invoking FragmentTransaction.
     *
     * This class provides methods to invoke FragmentTransaction and only to invoke it.
     * It means not to use it as a fragment container.
     */
    public static class SingleTransaction {

        final FragmentManager mFragmentManager;

        public SingleTransaction(final Fragment fragment) {
            // Uses the manager the fragment belongs to, so the fragment must already be added.
            this(fragment.getFragmentManager());
        }

        public SingleTransaction(final FragmentActivity activity) {
            this(activity.getSupportFragmentManager());
        }

        public SingleTransaction(final FragmentManager fragmentManager) {
            mFragmentManager = fragmentManager;
        }

        public void add(final int containerViewId, final Fragment fragment) {
            // commit is asynchronous: the fragment is attached when the manager runs pending
            // transactions, not on return, and committing after the activity saved its state
            // throws IllegalStateException.
            mFragmentManager.beginTransaction()
                    .add(containerViewId, fragment)
                    .commit();
        }

        /**
         * Adds a fragment with no container view; it can be found later only by its tag.
         */
        public void add(final Fragment fragment, final String tag) {

            mFragmentManager.beginTransaction()
                    .add(fragment, tag)
                    .commit();
        }

        public void replaceWithBackStack(final int containerViewId, final Fragment fragment) {
            // addToBackStack(null) lets Back undo the replace and bring the previous fragment
            // back, and the open transition animates the change.
            mFragmentManager.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .replace(containerViewId, fragment)
                    .addToBackStack(null)
                    .commit();
        }

    }

    /**
     * Utilities for finding fragments
     */
    public static class Finder {

        final FragmentManager mFragmentManager;

        public Finder(final FragmentActivity activity) {
            this(activity.getSupportFragmentManager());
        }

        public Finder(final FragmentManager fragmentManager) {
            mFragmentManager = fragmentManager;
        }

        /**
         * The cast is unchecked: a fragment of another type under the tag fails with
         * ClassCastException at the caller's assignment, and a missing tag returns null.
         */
        public <F extends Fragment> F findByTag(final String tag) {
            return (F)mFragmentManager.findFragmentByTag(tag);
        }

    }


}
