/*
 * Shows and dismisses a non-cancelable spinner progress dialog, identified by a fragment tag. The
 * caption and message are packed into the fragment's arguments Bundle through Args, so a recreated
 * HostFragment can rebuild the dialog from them. show adds a HostFragment only when none is found
 * under the tag, and dismiss removes the one found. Because lookups go by tag, a new
 * SimpleProgressDialog built with the same tag controls a dialog shown by an earlier instance.
 */
package com.brarilin.gbookmark.platform;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class SimpleProgressDialog {

    private final Args args;

    private final String tag;

    public SimpleProgressDialog(final String caption, final String message, final String tag) {
        args = new Args(caption, message);
        this.tag = tag;
    }

    public HostFragment findFrom(final FragmentManager manager) {
        final Fragment fragment = manager.findFragmentByTag(tag);
        // instanceof also rejects null, so a missing tag or a different fragment type under the
        // tag both give null.
        if (fragment instanceof HostFragment)
            return (HostFragment)fragment;
        else
            return null;
    }

    public void dismiss(final FragmentManager manager) {
        final HostFragment dialog = findFrom(manager);
        // Allowing state loss lets the dialog close after the activity saved its state, without an
        // IllegalStateException.
        if (dialog != null)
            dialog.dismissAllowingStateLoss();
    }

    public void setVisible(final FragmentManager manager, final boolean visible) {
        if (visible)
            show(manager);
        else
            dismiss(manager);
    }

    public void show(final FragmentManager manager) {
        // Checking for an existing dialog first means showing an already visible dialog adds no
        // second copy.
        if (findFrom(manager) == null) {
            final HostFragment dialog = new HostFragment();
            dialog.setArguments(args.toBundle());
            dialog.show(manager, tag);
        }
    }

    public static class HostFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Reads from the arguments rather than fields, so the dialog is rebuilt the same way
            // after the fragment is recreated.
            final Args args = Args.fromBundle(getArguments());

            final ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setTitle(args.caption);
            dialog.setMessage(args.message);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            // The cancel flag is set on the DialogFragment, not the dialog, so Back and outside
            // touches both leave it open.
            setCancelable(false);

            return dialog;
        }

    }

    /**
     * Args holds the caption and message of the dialog and converts them to and from a Bundle
     */
    public static class Args {

        public final String caption;
        public final String message;

        public Args(final String caption, final String message) {
            this.caption = caption;
            this.message = message;
        }

        public static Args fromBundle(final Bundle args) {
            // The keys must match toBundle; a missing key gives a null field.
            final String caption = args.getString("caption");
            final String message = args.getString("message");

            return new Args(caption, message);
        }

        public Bundle toBundle() {
            final Bundle args = new Bundle();

            args.putString("caption", caption);
            args.putString("message", message);

            return args;
        }
    }

}
