/*
 * DialogFragment that creates its dialog from an integer type stored in its arguments, so the
 * framework rebuilds the same kind of dialog when it recreates the fragment.
 */
package com.brarilin.gbookmark.activity.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.brarilin.gbookmark.activity.about.VersionHistoryDialog;
import com.brarilin.gbookmark.activity.navigator.IncrementalSearchFragment;

public class GBookmarkDialogFragment extends DialogFragment
{

    public GBookmarkDialogFragment()
    {
    }

    /**
     * The arguments are the only state. The public no-argument constructor lets the framework
     * recreate the fragment, after which onCreateDialog reads the type back from them.
     */
    public static GBookmarkDialogFragment buildSimpleDialog(int dialogType)
    {
        Bundle args = new Bundle();
        args.putInt("dialog", dialogType);

        GBookmarkDialogFragment dialog = new GBookmarkDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final int dialogType = getArguments().getInt("dialog");
        switch (dialogType)
        {
            case 2: // version history
                return new VersionHistoryDialog(getActivity());
            // On apply the dialog closes, then the hosting activity runs the search with the
            // entered text. The host must implement IncrementalSearchFragment.ISearchHost, or the
            // cast throws ClassCastException.
            case 3: // search input
                return new SimpleEditDialog(getActivity(), true, "Search")
                {
                    @Override
                    public void onApply(String input)
                    {
                        super.onApply(input);
                        dismiss();
                        ((IncrementalSearchFragment.ISearchHost)GBookmarkDialogFragment.this.getActivity()).execSearch(input);
                    }
                };
            // Unknown types, including 0 when the key is missing, fall back to the default dialog.
            default:
                return super.onCreateDialog(savedInstanceState);
        }
    }
}
