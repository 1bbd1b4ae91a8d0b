/*
 * Shows the version history text from a raw resource in a dialog. One listener serves both
 * buttons: the donate button opens the donation intent, and any other click dismisses the dialog.
 */
package com.brarilin.gbookmark.activity.about;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brarilin.gbookmark.R;
import com.brarilin.gbookmark.util.Utils;

public class VersionHistoryDialog extends AlertDialog
{
	private final View.OnClickListener mListener = v -> {
		if (v.getId() == R.id.donate_btn)
			getContext().startActivity(DonateExtension.getDonateIntent());
		else
			dismiss();
	};

	public VersionHistoryDialog(final Context context)
	{
		super(context);

		final View historyView = getLayoutInflater().inflate(R.layout.version_history, null);
		final TextView infoView = historyView.findViewById(R.id.main);

		final String info = Utils.stream2string(context.getResources()
				.openRawResource(R.raw.version_history));
		infoView.setText(info);

		historyView.findViewById(R.id.btn_ok).setOnClickListener(mListener);
		historyView.findViewById(R.id.donate_btn).setOnClickListener(mListener);
		// In a donation build both the donate text and its button are hidden, so only OK remains.
		new DonateExtension().disableDonateOnHistoryIfNeeded(historyView);

		setTitle("History");
		setView(historyView);
	}

}
