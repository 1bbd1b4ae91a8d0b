/*
 * Keeps the bookmark screen in step with background sync by listening for local sync broadcasts
 * while the fragment is resumed. A sync start turns on the progress flag of the shared
 * ListViewHeader. A completed sync or an update rebuilds the separated folders and reloads the
 * database. A completed sync or an error turns the progress flag off. The receiver is registered
 * in onResume and removed in onPause, so onResume also polls the job state directly. A corrupt
 * database is deleted and the recovery dialog is shown.
 */
package com.brarilin.gbookmark.activity.navigator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.brarilin.gbookmark.App;
import com.brarilin.gbookmark.ErrorReporter;
import com.brarilin.gbookmark.R;
import com.brarilin.gbookmark.activity.navigator.model.ListViewHeader;
import com.brarilin.gbookmark.migrate.DataRecoveryManager;
import com.brarilin.gbookmark.store.FolderBuilder;
import com.brarilin.gbookmark.store.database.DatabaseHelper;
import com.brarilin.gbookmark.sync.BookmarkSyncService;
import com.brarilin.gbookmark.sync.JobManager;
import com.brarilin.gbookmark.util.AndroidUtils;
import com.brarilin.gbookmark.util.NotificationHelper;

public class ActivityCoreFragment extends Fragment {
	/**
	 * Returns early when the fragment is detached, because the header is looked up through the
	 * activity. Otherwise it stores the flag on the shared header instance and pushes it to the
	 * header's observers.
	 */
	private void OnSyncServiceChecked(boolean running) {
		if (getActivity() == null) return;
		ListViewHeader header = ListViewHeader.getInstance(getActivity());
		header.setBackgroundProgress(running);
		header.notifyObservers();
	}

	/**
	 * Dispatches on the action string, since each registered filter carries exactly one action.
	 * Any exception from folder building or the reload is reported here, so it never leaves
	 * onReceive.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				if ("com.brarilin.gbookmark.action.SYNC_START".equals(action)) {
					OnSyncServiceChecked(true);
				} else if ("com.brarilin.gbookmark.action.SYNC_COMPLETE".equals(action)) {
					// Folders are rebuilt before the reload, and the progress flag is cleared only
					// after both have run.
					updateSeparatedFolder();
					App.getInstance(getActivity()).getDB().reloadDatabase();
					OnSyncServiceChecked(false);
				} else if ("com.brarilin.gbookmark.action.UPDATE".equals(action)) {
					ErrorReporter.debug_log(this, "ACTION_SYNC_UPDATE");
					updateSeparatedFolder();
					App.getInstance(getActivity()).getDB().reloadDatabase();
				} else if ("com.brarilin.gbookmark.action.SYNC_ERROR".equals(action)) {
					// An error only stops the progress indicator; no data is rebuilt or reloaded.
					OnSyncServiceChecked(false);
				}
			} catch (Exception e) {
				ErrorReporter.handleException(this, true, e);
			}
		}
	};
	/**
	 * Broadcasts sent while the fragment was paused are missed, so the JobManager singleton is
	 * asked directly whether a job is alive.
	 */
	private void checkSyncServiceAvailable() {
		JobManager jobManager = JobManager.getInstance();
		OnSyncServiceChecked(jobManager.isAlive());
	}

	/**
	 * Deletes the database file first, then offers the user the recovery dialog.
	 */
	private void recoveryDatabase() {
		App.getInstance(getActivity()).getDB().deleteDBFile();
		DataRecoveryManager.showRecoveryDialog(getActivity());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When the sync service is not available, the global notification with id 1 is cancelled.
		if (!AndroidUtils.serviceAvailable(getActivity(), BookmarkSyncService.class.getName())) {
			NotificationHelper.cancelGlobal(getActivity(), 1);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registrations in onResume, so the receiver is active only between
		// onResume and onPause.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		ErrorReporter.debug_log(this, "onResume");
		LocalBroadcastManager localbroadcastmanager = LocalBroadcastManager.getInstance(getActivity());
		localbroadcastmanager.registerReceiver(receiver, new IntentFilter("com.brarilin.gbookmark.action.SYNC_START"));
		localbroadcastmanager.registerReceiver(receiver, new IntentFilter("com.brarilin.gbookmark.action.SYNC_COMPLETE"));
		localbroadcastmanager.registerReceiver(receiver, new IntentFilter("com.brarilin.gbookmark.action.UPDATE"));
		localbroadcastmanager.registerReceiver(receiver, new IntentFilter("com.brarilin.gbookmark.action.SYNC_ERROR"));
		// Order on resume: poll the sync state, rebuild the folders, then reload the database.
		checkSyncServiceAvailable();
		updateSeparatedFolder();
		App.getInstance(getActivity()).getDB().reloadDatabase();
	}

	/**
	 * Reads the separator pattern and the folders-shown flag from the preferences, then runs
	 * FolderBuilder.buildFolders inside a database transaction. The list is refreshed only when
	 * that call returns true. A corrupt database leads to recovery, and any other failure is
	 * reported.
	 */
	public void updateSeparatedFolder() {
		String separator = App.getInstance(getActivity()).getPrefs().getSeparatePattern();
		boolean folderShown = App.getInstance(getActivity()).getPrefs().getSeparatorShown();
		try {
			boolean res = App.getInstance(getActivity()).getDB().transaction((DatabaseHelper db)  -> {
				return FolderBuilder.buildFolders(db, separator, folderShown);
			});
			if (res) {
				// Assumes the hosting activity holds a BookmarkListViewFragment under
				// R.id.bookmark_list.
				BookmarkListViewFragment listFragment =  ((BookmarkListViewFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.bookmark_list));
				listFragment.notifyDataSetChanged();
			}
		} catch (SQLiteDatabaseCorruptException e) {
			recoveryDatabase();
		} catch(Exception e) {
			ErrorReporter.handleException(this, true, e);
		}
	}

}
