/*
 * Picks how a bookmark sync runs by platform level: BookmarkSyncJobService on API 21 and up, and
 * an alarm with BookmarkSyncService started by intent below that. Scheduling refreshes the job or
 * alarm and starts a sync at once if the returned schedule says one is due.
 */
package com.brarilin.gbookmark.sync;

import android.content.Context;
import android.os.Build;

public class JobManager {

	public static JobManager getInstance() {
		return new JobManager();
	}

	public boolean isAlive() {
		return BookmarkSyncServiceAdapter.isAlive();
	}

	public void scheduleBookmarkSyncService(Context context) {
		boolean schedule;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			schedule = BookmarkSyncJobService.updateSchedule(context).shouldSyncNow();
		else
			schedule = AlarmManagerService.updateAlarm(context).shouldSyncNow();

		if (schedule)
			startBookmarkSyncService(context, true);
	}

	public void startBookmarkSyncService(Context context, boolean sync) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			BookmarkSyncJobService.startService(context);
		} else {
			// Below API 21 the flag travels in the intent as 1 or 0. On 21 and up it is not used.
			context.startService(BookmarkSyncService.createIntent(context, sync ? 1 : 0));
		}
	}

	@Deprecated
	public void updateAlarmManager(Context context) {
		scheduleBookmarkSyncService(context);
	}
}
