/*
 * Builds the store intent for the donation package and hides the donation widgets in the version
 * history when the app's own package name contains "donate".
 */
package com.brarilin.gbookmark.activity.about;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.brarilin.gbookmark.R;
import com.brarilin.gbookmark.util.AndroidMarketUtils;

class DonateExtension
{
	private static final Intent	sDonateIntent	= new Intent(Intent.ACTION_VIEW,
														AndroidMarketUtils.getAppUri("com.brarilin.gbookmark.donate"))
																.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

	public static Intent getDonateIntent()
	{
		// Hands out a copy so that callers cannot change the shared static intent.
		return new Intent(sDonateIntent);
	}

	private Context		mCcontext;
	private boolean		mIsDonate;

	private boolean isDonate(final Context context)
	{
		// The first call caches the answer, with mCcontext marking it as computed. Later calls
		// ignore their argument, so one instance answers for a single package.
		if (mCcontext == null)
		{
			mCcontext = context.getApplicationContext();
			mIsDonate = context.getPackageName().contains("donate");
		}
		return mIsDonate;
	}

	public void disableDonateOnHistoryIfNeeded(final View historyView)
	{
		if (isDonate(historyView.getContext()))
		{
			historyView.findViewById(R.id.donate_description).setVisibility(View.GONE);
			historyView.findViewById(R.id.donate_btn).setVisibility(View.GONE);
		}
	}
}
