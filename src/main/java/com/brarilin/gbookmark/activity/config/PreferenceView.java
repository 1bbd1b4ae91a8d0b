/*
 * Connects the preferences of a settings screen to actions and to a PreferenceViewModel. The
 * constructor looks each preference up by key, gives some of them activity intents and attaches
 * click and change listeners. It then observes the view model, so update() refreshes the summaries
 * whenever the model notifies. The owner must call onResume, which recomputes the favicon cache
 * size and the sync times, and onDestroy, which reschedules the sync job. Cache size and cache
 * erasing run in AsyncTasks that hold the view only weakly.
 */
package com.brarilin.gbookmark.activity.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.Preference;

import com.brarilin.gbookmark.App;
import com.brarilin.gbookmark.R;
import com.brarilin.gbookmark.activity.AboutActivity;
import com.brarilin.gbookmark.activity.ExportListActivity;
import com.brarilin.gbookmark.activity.LicenseActivity;
import com.brarilin.gbookmark.activity.WebLoginActivity;
import com.brarilin.gbookmark.activity.navigator.model.SearchOption;
import com.brarilin.gbookmark.config.Prefs;
import com.brarilin.gbookmark.sync.BookmarkSyncService;
import com.brarilin.gbookmark.sync.JobManager;
import com.brarilin.gbookmark.util.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Observable;
import java.util.Observer;

public class PreferenceView implements Preference.OnPreferenceClickListener, Observer {
	private final PreferenceHost mPreferenceHost;
	private final PreferenceViewModel mViewModel;

	private final Preference pref_account_;
	private final Preference pref_sync_interval_;
	private final Preference pref_sync_only_wifi;
	private final Preference pref_search_option_;
	private final Preference pref_cache_clear_;
	private final Preference pref_reset_;
	private final Preference pref_license;
	private final Preference pref_version;
	private final Preference pref_export;

	/**
	 * Shared by the interval and wifi-only preferences. It refreshes the sync times, which marks
	 * the model changed, so notifyObservers reaches update(). Returning true lets the new value be
	 * stored.
	 */
	private final Preference.OnPreferenceChangeListener sync_alarm_change_ = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			mViewModel.updateSyncConfig();
			mViewModel.notifyObservers();
			return true;
		}
	};

	/**
	 * Every key must exist in the host's preference hierarchy; a missing one returns null and the
	 * listener setup below throws.
	 */
	public PreferenceView(PreferenceHost preferenceHost) {
		mPreferenceHost = preferenceHost;
		pref_account_ = mPreferenceHost.findPreference("sync_account");
		pref_sync_interval_ = mPreferenceHost.findPreference("sync_interval");
		pref_sync_only_wifi = mPreferenceHost.findPreference("sync_only_wifi");

		pref_search_option_ = mPreferenceHost.findPreference("bookmark_search_option");
		pref_cache_clear_ = mPreferenceHost.findPreference("cache_clear");
		pref_reset_ = mPreferenceHost.findPreference("reset");
		pref_license = mPreferenceHost.findPreference("license");
		pref_version = mPreferenceHost.findPreference("version");
		pref_export = mPreferenceHost.findPreference("export");

		pref_cache_clear_.setOnPreferenceClickListener(this);
		pref_reset_.setOnPreferenceClickListener(this);

		pref_account_.setIntent(new Intent(mPreferenceHost.getActivity(), WebLoginActivity.class));
		pref_license.setIntent(new Intent(mPreferenceHost.getActivity(), LicenseActivity.class));
		pref_version.setIntent(new Intent(mPreferenceHost.getActivity(), AboutActivity.class));
		pref_export.setIntent(new Intent(mPreferenceHost.getActivity(), ExportListActivity.class));
		pref_sync_interval_.setOnPreferenceChangeListener(sync_alarm_change_);
		pref_sync_only_wifi.setOnPreferenceChangeListener(sync_alarm_change_);
		pref_search_option_.setOnPreferenceClickListener(this);
		mViewModel = new PreferenceViewModel(preferenceHost.getActivity());
		mViewModel.addObserver(this);
	}

	private void showCacheSizeString(long cacheSize) {
		// Bytes are shown as whole KiB: 5000 bytes gives 4.
		String summary = mPreferenceHost.getActivity().getString(R.string.pref_clear_cache_summary, (int) (cacheSize / 1024));
		pref_cache_clear_.setSummary(summary);
	}

	public void onDestroy() {
		// updateSyncConfig sets this flag and nothing here clears it, so after any onResume this
		// always reschedules.
		if (mViewModel.isRequiredUpddateAlarm()) {
			JobManager.getInstance().scheduleBookmarkSyncService(mPreferenceHost.getActivity());
		}
	}

	@Override
	public boolean onPreferenceClick(Preference p) {
		AlertDialog.Builder b;
		final Activity activity = mPreferenceHost.getActivity();
		String key = p.getKey();
		final App app = App.getInstance(p.getContext());

		if (key.equals("bookmark_search_option")) {
			final SearchOption option = new SearchOption();
			final Prefs prefs = App.getInstance(mPreferenceHost.getActivity()).getPrefs();
			option.loadPreference(prefs);
			// order matches R.array.search_for_select
			final boolean[] selected = new boolean[5];
			selected[0] = option.searchLabel;
			selected[1] = option.fromTitle;
			selected[2] = option.fromUrl;
			selected[3] = option.fromLabel;
			selected[4] = option.fromNote;

			b = new AlertDialog.Builder(activity);
			b.setTitle(R.string.pref_search_from);
			// Toggling a checkbox only changes the local array. The choices are saved on OK, and
			// Cancel discards them.
			b.setMultiChoiceItems(R.array.search_for_select, selected,
					(dialog, which, val) -> {
						selected[which] = val;
					}
			);
			b.setPositiveButton(R.string.button_ok,
					(dialog, which) -> {
						option.searchLabel = selected[0];
						option.fromTitle = selected[1];
						option.fromUrl = selected[2];
						option.fromLabel = selected[3];
						option.fromNote = selected[4];
						option.savePreference(prefs);
					}
			);
			b.setNegativeButton(R.string.button_cancel, null);
			b.show();
		}

		if (key.equals("cache_clear")) {
			b = new AlertDialog.Builder(activity);
			b.setTitle(R.string.dialog_title_warning).setMessage(R.string.warning_clear_favicon);
			b.setPositiveButton(R.string.button_ok, (dialog, which) -> {
				FaviconCacheEraser eraser = new FaviconCacheEraser(PreferenceView.this);
				eraser.execute(app);
			});
			b.setNegativeButton(R.string.button_cancel, null);
			b.show();

			return false;
		} else if (key.equals("reset")) {
			b = new AlertDialog.Builder(activity);
			b.setTitle(R.string.dialog_title_warning).setMessage(R.string.warning_reset);
			// After confirmation the sync service is stopped, all stored data is wiped, and
			// observers are notified to refresh the summaries.
			b.setPositiveButton(R.string.button_ok,
					(dialog, which) -> {
						mPreferenceHost.getActivity().stopService(BookmarkSyncService.createIntent(app, 1));
						mViewModel.clearAll();
						mViewModel.notifyObservers();
					});
			b.setNegativeButton(R.string.button_cancel, null);
			b.show();

			return false;
		}
		return false;
	}

	public void onResume() {
		// The cache size is computed off the UI thread while the sync times are refreshed and
		// shown right away.
		FaviconCacheSizeCalculator calculator = new FaviconCacheSizeCalculator(this);
		calculator.execute(mPreferenceHost.getActivity());
		mViewModel.updateSyncConfig();
		mViewModel.notifyObservers();
	}

	@Override
	public void update(Observable observable, Object data) {
		if (observable == mViewModel) {
			pref_version.setSummary("GBookmark v" + mViewModel.getVersionName());
			pref_account_.setSummary(mViewModel.getUserName());

			DateFormat formatter = DateFormat.getDateTimeInstance();
			String dateString = formatter.format(mViewModel.getLastSyncTime());
			pref_sync_interval_.setSummary(mPreferenceHost.getActivity()
					.getString(R.string.pref_sync_interval_summary) + "\n\nLast sync: " + dateString);
		}
	}
	
	/**
	 * onPreExecute shows a horizontal progress dialog on the UI thread. doInBackground measures
	 * the cache, sets the dialog maximum in KiB, and deletes the cache tree while publishing the
	 * running byte total. onPostExecute closes the dialog, resets the icon cache and shows the
	 * remaining size.
	 */
	private static class FaviconCacheEraser extends AsyncTask<Context, Long, Long> {
		private final WeakReference<PreferenceView> view;
		long favicon_cache_size_;
		long delete_size_ = 0;
		ProgressDialog dialog_;

		FaviconCacheEraser(PreferenceView view) {
			this.view = new WeakReference<>(view);
		}

		/**
		 * Depth-first: a directory's contents are deleted before the directory itself. The running
		 * total is published after each entry.
		 */
		void deleteFiles(File parent) {
			for (File file : FileUtils.listFiles(parent)) {
				if (file.isDirectory()) {
					deleteFiles(file);
				}

				delete_size_ += file.length();
				file.delete();
				this.publishProgress(delete_size_);
			}
		}

		@Override
		protected Long doInBackground(Context... params) {
			PreferenceView view = this.view.get();
			if (view == null) {
				return 0L;
			}

			favicon_cache_size_ = view.mViewModel.getIconCache().getCacheSize();
			// The cast applies before the division, so the long is narrowed to int and then
			// divided: 10240 bytes gives a maximum of 10.
			dialog_.setMax((int) favicon_cache_size_ / 1024);
			File file = new File(view.mViewModel.getIconCache().getRootPath());
			deleteFiles(file);
			// Measured again after deletion, so the summary shows what is left.
			favicon_cache_size_ = view.mViewModel.getIconCache().getCacheSize();
			return null;
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			dialog_.dismiss();
			PreferenceView view = this.view.get();
			if (view == null) {
				return;
			}
			view.mViewModel.getIconCache().remove_all(true);
			view.mViewModel.getIconCache().init_map(view.mPreferenceHost.getActivity());
			view.showCacheSizeString(favicon_cache_size_);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			PreferenceView view = this.view.get();
			if (view == null) {
				return;
			}
			ProgressDialog dialog = new ProgressDialog(view.mPreferenceHost.getActivity());
			dialog.setMessage("erasing cache ...");
			dialog.setIndeterminate(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.incrementProgressBy(0);
			dialog.incrementSecondaryProgressBy(0);
			dialog.setCancelable(false);
			dialog.show();
			dialog_ = dialog;
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			super.onProgressUpdate(values);

			// Converted to KiB to match the units of setMax: 3072 bytes gives progress 3.
			int progress = (int) (values[0] / 1024);

			dialog_.setProgress(progress);
			dialog_.setProgress(progress);
		}
	}

	/**
	 * Reads the cache size in the background and shows it on the UI thread. The value is passed in
	 * the field, not as the task result.
	 */
	private static class FaviconCacheSizeCalculator extends AsyncTask<Context, Void, Long> {
		private final WeakReference<PreferenceView> view;
		long favicon_cache_size_;

		FaviconCacheSizeCalculator(PreferenceView view) {
			this.view = new WeakReference<>(view);
		}

		@Override
		protected Long doInBackground(Context... params) {
			PreferenceView view = this.view.get();
			if (view == null) {
				return 0L;
			}

			favicon_cache_size_ = view.mViewModel.getIconCache().getCacheSize();
			return null;
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			PreferenceView view = this.view.get();
			if (view == null) {
				return;
			}
			view.showCacheSizeString(favicon_cache_size_);

		}

	}
	
	/**
	 * Supplies the owning activity and key lookup. findPreference must resolve every key the
	 * constructor asks for.
	 */
	public interface PreferenceHost {
		public Activity getActivity();

		public Preference findPreference(CharSequence key);

	}

}
