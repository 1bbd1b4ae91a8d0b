/*
 * Pairs a login error with the user-visible text shown in the error toast.
 */
package com.brarilin.gbookmark.activity.account.model;

import android.content.Context;

import com.brarilin.gbookmark.R;

public class ErrorMessage
{
	public final GBookmarkError	error;
	public final String			errorMessage;

	public ErrorMessage(GBookmarkError error, String errorMessage)
	{
		this.error = error;
		this.errorMessage = errorMessage;
	}

	/**
	 * Each failure kind maps to its string resource. no_error, google_reject_certification and
	 * google_unknown fall to default and get an empty message.
	 */
	public static ErrorMessage createFromError(Context c, GBookmarkError error)
	{
		String msg;
		switch (error)
		{
		case authorized_error:
			msg = c.getString(R.string.error_login_failed);
			return new ErrorMessage(error, msg);
		case network_error:
			msg = c.getString(R.string.error_connect_failed);
			return new ErrorMessage(error, msg);
		case disk_error:
			msg = c.getString(R.string.error_database_broken);
			return new ErrorMessage(error, msg);
		case unknown_error:
			msg = c.getString(R.string.error_unknown);
			return new ErrorMessage(error, msg);
		default:
			return new ErrorMessage(error, "");
		}
	}
}
