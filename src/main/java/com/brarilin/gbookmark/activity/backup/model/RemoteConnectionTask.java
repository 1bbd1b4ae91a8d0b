/*
 * Runs one remote operation over a RemoteConnection and reduces its outcome to a GBookmarkError
 * code. Subclasses supply onExecute, and execute handles setup, error mapping and shutdown around
 * it.
 */
package com.brarilin.gbookmark.activity.backup.model;

import android.content.Context;

import com.brarilin.gbookmark.ErrorReporter;
import com.brarilin.gbookmark.activity.account.model.GBookmarkError;
import com.brarilin.gbookmark.network.AuthException;
import com.brarilin.gbookmark.network.RemoteConnection;

import java.io.IOException;

abstract class RemoteConnectionTask {
	private final Context context;
	private final boolean loadAccount;

	protected RemoteConnectionTask(Context context, boolean loadAccount) {
		this.context = context;
		this.loadAccount = loadAccount;
	}

	public GBookmarkError execute() {
		RemoteConnection con = new RemoteConnection();
		try {
			con.setup(context, loadAccount);
			onExecute(con);
			return GBookmarkError.no_error;
		} catch (AuthException e) {
			e.printStackTrace();
			return GBookmarkError.authorized_error;
		} catch (IOException e) {
			e.printStackTrace();
			return GBookmarkError.network_error;
		} catch (Exception e) {
			ErrorReporter.handleException(this, true, e);
			return GBookmarkError.unknown_error;
		} finally {
			// Runs on every path, including when setup itself threw.
			con.shutdown();
		}
	}

	abstract protected void onExecute(RemoteConnection con) throws IOException, InterruptedException;
}
