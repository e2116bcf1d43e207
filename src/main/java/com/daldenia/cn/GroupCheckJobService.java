/*
 * Periodic background job that wakes group sync while the app is not in the foreground. schedule
 * sets or cancels the job from the server's interval and leaves an identical pending job alone.
 * onStartJob starts GroupRoomSync, switches it to background mode, and posts a main-thread
 * runnable that ends the job after RUN_MS. onStopJob removes that runnable when the system stops
 * the job first.
 */
package com.daldenia.cn;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * 群聊兜底巡检：App 在后台、连接已断时按服务器给的间隔（bg_check_minutes）醒来一次，
 * 拉起同步收一轮新消息和私信（新消息照常出通知），约一分钟后随后台断开结束。
 */
public final class GroupCheckJobService extends JobService {
    private static final int JOB_ID = 0x4752_4348;
    private static final int DEFAULT_MINUTES = 30;
    /** 系统周期任务的下限。 */
    private static final int MIN_MINUTES = 15;
    /** 后台断开宽限（60 秒）再多留一点。 */
    private static final long RUN_MS = 70_000;

    /**
     * Main-thread handler that runs the delayed finish runnable.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private Runnable finish;

    /** minutes：服务器给的间隔；-1 为没给（用默认 30 分钟），0 为关闭巡检。 */
    static void schedule(Context context, int minutes) {
        if (context == null) return;
        JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        if (minutes == 0) {
            scheduler.cancel(JOB_ID);
            return;
        }
        // Negative minutes use the 30-minute default, and anything under 15 is raised to 15. For
        // example, -1 gives 1,800,000 ms, 5 gives 900,000 ms and 60 gives 3,600,000 ms.
        long interval = Math.max(MIN_MINUTES, minutes < 0 ? DEFAULT_MINUTES : minutes) * 60_000L;
        JobInfo pending = scheduler.getPendingJob(JOB_ID);
        // 间隔没变就不动，免得反复重排把周期往后推。
        if (pending != null && pending.getIntervalMillis() == interval) return;
        // setPersisted keeps the job across reboots, which the platform accepts only when the app
        // holds the boot-completed permission.
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, GroupCheckJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(interval)
                .setPersisted(true)
                .build());
    }

    static void cancel(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        if (scheduler != null) scheduler.cancel(JOB_ID);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // 前台时连接本来就在；没登录或群聊关着时没什么可查。
        if (DaldeniaApplication.isAppInForeground() || !GroupRoomSync.enabled(this)) return false;
        GroupRoomSync.start(this);
        GroupRoomSync.onAppBackground(this);
        // The runnable clears its own reference first, so a later onStopJob has nothing stale to
        // remove; jobFinished with false asks for no retry, and the next run follows the period.
        finish = () -> {
            finish = null;
            jobFinished(params, false);
        };
        main.postDelayed(finish, RUN_MS);
        // True keeps the job alive until the delayed jobFinished call.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Stopped early by the system: the pending finish is dropped, and returning false asks for
        // no retry of this run.
        if (finish != null) main.removeCallbacks(finish);
        finish = null;
        return false;
    }
}
