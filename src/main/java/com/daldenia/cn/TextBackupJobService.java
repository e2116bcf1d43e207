/*
 * Schedules a persisted 15-minute periodic job and runs each instance through
 * DataSync.runScheduledBackup, finishing it from the callback.
 */
package com.daldenia.cn;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/** 15 分钟文字备份（持久任务在重启后恢复）。 */
public final class TextBackupJobService extends JobService {

    private static final int JOB_ID = 0x4d50_5442;

    static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        // An already pending job is left as is, so repeated calls do not replace its schedule.
        if (scheduler == null || scheduler.getPendingJob(JOB_ID) != null) {
            return;
        }
        JobInfo job = new JobInfo.Builder(JOB_ID,
                new ComponentName(context, TextBackupJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60_000L)
                .setPersisted(true)
                .build();
        scheduler.schedule(job);
    }

    private JobParameters active;

    @Override
    public boolean onStartJob(JobParameters params) {
        // The callback finishes only the run still recorded in active, so a run cleared by
        // onStopJob is not finished. Returning true keeps the job open until jobFinished.
        active = params;
        DataSync.runScheduledBackup(this, () -> {
            if (active == params) {
                active = null;
                jobFinished(params, false);
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        active = null;
        // Returning true asks the scheduler to retry the interrupted run.
        return true;
    }
}
