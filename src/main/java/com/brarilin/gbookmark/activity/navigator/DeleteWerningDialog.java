/*
 * Confirmation dialog shown before a delete. OK dismisses it and opens a
 * BookmarkUpdateProgressDialog that receives this dialog's arguments; Cancel only closes it.
 */
package com.brarilin.gbookmark.activity.navigator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.brarilin.gbookmark.R;
import com.brarilin.gbookmark.activity.edit.BookmarkUpdateProgressDialog;

public class DeleteWerningDialog extends DialogFragment
	implements DialogInterface.OnClickListener
{

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dismiss();
		BookmarkUpdateProgressDialog progressDialog = new BookmarkUpdateProgressDialog();
		// Arguments pass through unchanged, so the caller must set the delete details on this
		// dialog.
		progressDialog.setArguments(this.getArguments());
		// Shown with no tag through this fragment's manager after this dialog has been dismissed.
		progressDialog.show(getFragmentManager(), null);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_title_warning);
		builder.setMessage(R.string.warning_delete_item);
		builder.setPositiveButton(R.string.button_ok, this);
		builder.setNegativeButton(R.string.button_cancel, null);

		return builder.create();
	}
}
