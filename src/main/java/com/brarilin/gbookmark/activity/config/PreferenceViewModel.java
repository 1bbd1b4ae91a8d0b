/*
 * Holds the data shown on the settings screen and tells observers when it changes. Sync times come
 * from Prefs, the version name from the package manager and the user name from AuthConfigManager.
 * updateSyncConfig calls setChanged, so the owner's next notifyObservers reaches
 * PreferenceView.update.
 */
package com.brarilin.gbookmark.activity.config;

import android.content.Context;
import android.content.pm.PackageManager;

import com.brarilin.gbookmark.App;
import com.brarilin.gbookmark.ErrorReporter;
import com.brarilin.gbookmark.config.AuthConfigManager;
import com.brarilin.gbookmark.config.Prefs;
import com.brarilin.gbookmark.store.IconCache;

import java.io.File;
import java.util.Date;
import java.util.Observable;

class PreferenceViewModel extends Observable {
	private final Context mContext;
	private final IconCache mIconCache;
	private final Prefs mPrefs;
	private Date mLastSyncTime;
	private Date mNextSyncTime;
	private boolean mRequiredUpddateAlarm;
	private String mVersionName;

	public PreferenceViewModel(Context context) {
		mContext = context;
		mPrefs = App.getInstance(context).getPrefs();
		mIconCache = App.getInstance(context).getIconCache();

		// If the package lookup fails, the error is reported and mVersionName stays null.
		try {
			mVersionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			ErrorReporter.handleException(this, false, e);
		}
	}

	public void clearAll() {
		// Deletes every file in the directory that holds the "bookmarks" database, not only that
		// database. listFiles returns null when the directory is missing.
		File[] files = mContext.getDatabasePath("bookmarks").getParentFile().listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
		// After the files, preferences and the stored account are cleared, and the version check
		// runs again.
		mPrefs.clear_all();
		mPrefs.setAppUpdated(false);
		AuthConfigManager.load(mContext).clear();
		App.getInstance(mContext).getVersionManager().checkVersionCode();
	}

	public IconCache getIconCache() {
		return mIconCache;
	}

	public Date getLastSyncTime() {
		return mLastSyncTime;
	}

	public String getUserName() {
		return AuthConfigManager.load(mContext).getUserName();
	}

	public String getVersionName() {
		return mVersionName;
	}

	public boolean isRequiredUpddateAlarm() {
		return mRequiredUpddateAlarm;
	}

	public void updateSyncConfig() {
		// Prefs hold the times as epoch milliseconds.
		mLastSyncTime = new Date(mPrefs.getLastSyncTime());
		mNextSyncTime = new Date(mPrefs.getNextSyncTime());

		mRequiredUpddateAlarm = true;
		// Observable only calls observers after setChanged. The alarm flag set above is never
		// cleared in this class.
		setChanged();
	}
}
