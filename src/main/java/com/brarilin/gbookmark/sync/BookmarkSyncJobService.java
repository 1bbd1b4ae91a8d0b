/*
 * Runs bookmark sync as a JobScheduler job. updateSchedule registers persisted job 1, delayed
 * until the schedule's next sync time and limited to unmetered networks when wifi-only is set, or
 * cancels it when auto sync is off. startService queues job 2 to run at once. onStartJob drops
 * scheduled runs that fire too early or when the stored sync time is not available, then hands the
 * work to a BookmarkSyncServiceAdapter whose finish callback calls jobFinished.
 * JobServiceNotification turns the adapter's foreground calls into plain notify and cancel calls.
 */
package com.brarilin.gbookmark.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import com.brarilin.gbookmark.App;
import com.brarilin.gbookmark.ErrorReporter;
import com.brarilin.gbookmark.config.Prefs;
import com.brarilin.gbookmark.platform.ForegroundNotification;
import com.brarilin.gbookmark.sync.schedule.SyncSchedule;
import com.brarilin.gbookmark.sync.schedule.SyncTime;

import java.util.Date;

public class BookmarkSyncJobService extends JobService {

    BookmarkSyncServiceAdapter serviceAdapter;

    static void startService(Context context) {
        ErrorReporter.debug_log(BookmarkSyncJobService.class, "startService");

        // These extras carry no scheduleTime, so onStartJob reads -1, skips its timing checks and
        // syncs at once.
        PersistableBundle bundle = new PersistableBundle();

        JobScheduler sched = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName name = new ComponentName(context, BookmarkSyncJobService.class);
        JobInfo job = new JobInfo.Builder(2, name)
                .setExtras(bundle)
                .setMinimumLatency(0)
                .setOverrideDeadline(0)
                .setPersisted(false)
                .build();

        // Cancelling id 2 first replaces any pending manual run instead of adding a second one.
        sched.cancel(2);
        sched.schedule(job);
    }

    static void unScheduleService(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Only the periodic job 1 is cancelled; a queued manual job 2 still runs.
        scheduler.cancel(1);
    }

    static SyncSchedule updateSchedule(Context context) {
        ErrorReporter.debug_log(BookmarkSyncJobService.class, "updateSchedule");

        SyncSchedule schedule = SyncSchedule.create(context, System.currentTimeMillis());

        PersistableBundle bundle = new PersistableBundle();
        // Records when the job was scheduled; onStartJob uses it to reject runs that start less
        // than a minute later.
        bundle.putLong("scheduleTime", schedule.now);

        JobScheduler sched = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (schedule.isAutoSyncEnabled()) {
            // Example: if the next sync time is 30 minutes after now, the minimum latency is
            // 1,800,000 ms.
            long interval = schedule.nextScheduleTime() - schedule.now;

            String ls = String.valueOf(new Date(schedule.lastSyncTime));
            ErrorReporter.debug_log(BookmarkSyncJobService.class, "lastSyncTime: " + ls);

            String ns = String.valueOf(new Date(schedule.nextScheduleTime()));
            ErrorReporter.debug_log(BookmarkSyncJobService.class, "nextSyncTime: " + ns);

            ErrorReporter.debug_log(BookmarkSyncJobService.class, "schedule: " + interval);

            ComponentName name = new ComponentName(context, BookmarkSyncJobService.class);
            JobInfo job = new JobInfo.Builder(1, name)
                    .setExtras(bundle)
                    .setMinimumLatency(interval)
                    .setPersisted(true)
                    .setRequiredNetworkType(
                            schedule.onlyWifi ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY)
                    .build();

            // Cancel before schedule so exactly one job with id 1 stays pending with the new
            // timing.
            sched.cancel(1);
            sched.schedule(job);

        } else {
            sched.cancel(1);
        }

        return schedule;
    }

    @Override
    public boolean onStartJob(JobParameters params) {

        PersistableBundle extras = params.getExtras();
        long scheduleTime = extras.getLong("scheduleTime", -1);
        long now = System.currentTimeMillis();

        if (scheduleTime != -1) {
            // Example: scheduled at 10:00:00 and started at 10:00:30 gives 30,000 ms, below
            // 60,000, so the job ends without syncing.
            if (now - scheduleTime < 1000 * 60)
                return false;

            Prefs pref = App.getInstance(this).getPrefs();
            SyncTime syncTime = new SyncTime(pref.getNextSyncTime());
            ErrorReporter.debug_log(this, syncTime.toString());

            // When the stored sync time is not available, job 1 is cancelled and stays cancelled
            // until updateSchedule runs again.
            if (!syncTime.available()) {
                BookmarkSyncJobService.unScheduleService(this);
                return false;
            }
        }

        // RequestArgs reads only fullSync and autoLogin, both absent here, so this run is a full
        // sync.
        Intent intent = new Intent().putExtra("op", 1);
        serviceAdapter = new BookmarkSyncServiceAdapter(this,
                new JobServiceNotification(this), () -> jobFinished(params, false));

        serviceAdapter.onStart(intent, params.getJobId());
        // true tells JobScheduler that the work goes on in the worker thread; the adapter's
        // callback later calls jobFinished without rescheduling.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false asks JobScheduler not to reschedule a job stopped early.
        return false;
    }

    /**
     * Ignores the service argument: startForeground only posts the notification, and
     * stopForeground cancels it by id.
     */
    static class JobServiceNotification extends ForegroundNotification {
        public JobServiceNotification(Context context) {
            super((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        }

        @Override
        public void startForeground(Service service, int id, Notification notification) {
            notify(id, notification);
        }

        @Override
        public void stopForeground(Service service, int id) {
            getNotificationManager().cancel(id);
        }
    }
}
