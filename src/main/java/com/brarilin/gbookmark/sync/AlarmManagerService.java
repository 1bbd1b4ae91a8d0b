/*
 * Schedules the next automatic sync. On Lollipop and later it hands the work to
 * BookmarkSyncJobService. On older releases it builds a SyncSchedule for the current time and,
 * when auto sync is on, arms a wake-up alarm that starts BookmarkSyncService with op 1. The
 * schedule is returned on every path so callers can read its times.
 */
package com.brarilin.gbookmark.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.brarilin.gbookmark.ErrorReporter;
import com.brarilin.gbookmark.sync.schedule.SyncSchedule;

import java.util.Date;

class AlarmManagerService {
    static SyncSchedule updateAlarm(Context context) {
        ErrorReporter.debug_log(AlarmManagerService.class, "update alarm");

        // From API 21 the alarm code below is never reached; the job path also covers the disabled
        // case by cancelling its job.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return BookmarkSyncJobService.updateSchedule(context);

        SyncSchedule schedule = SyncSchedule.create(context, System.currentTimeMillis());

        if (schedule.isAutoSyncEnabled()) {
            String ls = String.valueOf(new Date(schedule.lastSyncTime));
            ErrorReporter.debug_log(AlarmManagerService.class, "lastSyncTime: " + ls);

            String ns = String.valueOf(new Date(schedule.nextScheduleTime()));
            ErrorReporter.debug_log(AlarmManagerService.class, "nextSyncTime: " + ns);

            // Request code 0 with FLAG_UPDATE_CURRENT gives a PendingIntent matching the one from
            // earlier calls, so the cancel below clears the alarm set before.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                    BookmarkSyncService.createIntent(context, 1),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmMan = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmMan == null) {
                ErrorReporter.debug_log(AlarmManagerService.class, "alarmManager is null");
                return schedule;
            }

            alarmMan.cancel(pendingIntent);
            // RTC_WAKEUP uses wall-clock time and wakes the device, matching the absolute time
            // returned by nextScheduleTime.
            alarmMan.set(AlarmManager.RTC_WAKEUP, schedule.nextScheduleTime(), pendingIntent);
        }

        return schedule;
    }

}
