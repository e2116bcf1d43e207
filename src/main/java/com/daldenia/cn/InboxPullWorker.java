/*
 * Periodically pulls the inbox in the background through WakeTasks while the user is signed in.
 * ensureScheduled enqueues one unique network-bound periodic request, and cancel removes it.
 * doWork cancels the schedule itself once the user has signed out. Each run asks shouldPull, which
 * skips the pull while the app is in the foreground or a sync happened within five minutes.
 */
package com.daldenia.cn;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

public final class InboxPullWorker extends Worker {
    static final String UNIQUE_NAME = "daldenia_inbox_pull";

    static final long INTERVAL_MINUTES = 15L;

    /**
     * Each run may fall within the last five minutes of the fifteen-minute period.
     */
    static final long FLEX_MINUTES = 5L;

    static final long SKIP_IF_SYNCED_MS = 5L * 60_000L;

    public InboxPullWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        if (!AuthSession.isSignedIn(context)) {
            cancel(context);
            return Result.success();
        }
        boolean foreground = DaldeniaApplication.inForeground();
        long now = System.currentTimeMillis();
        long lastSync = WakeTasks.lastSyncAt();
        if (!shouldPull(foreground, now, lastSync)) {
            return Result.success();
        }
        // Failures are swallowed and success is returned, so WorkManager does not retry; the next
        // period tries again.
        try {
            WakeTasks.pullFromBackground(context);
        } catch (Exception ignored) {
        }
        return Result.success();
    }

    /**
     * KEEP leaves an existing schedule untouched, so repeated calls do not push the next run back.
     */
    static void ensureScheduled(@Nullable Context context) {
        if (context == null || !AuthSession.isSignedIn(context)) return;
        try {
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                    InboxPullWorker.class,
                    INTERVAL_MINUTES, TimeUnit.MINUTES,
                    FLEX_MINUTES, TimeUnit.MINUTES)
                    .setConstraints(constraints)
                    .build();
            WorkManager.getInstance(context.getApplicationContext())
                    .enqueueUniquePeriodicWork(
                            UNIQUE_NAME,
                            ExistingPeriodicWorkPolicy.KEEP,
                            request);
        } catch (Throwable ignored) {
        }
    }

    static void cancel(@Nullable Context context) {
        if (context == null) return;
        try {
            WorkManager.getInstance(context.getApplicationContext())
                    .cancelUniqueWork(UNIQUE_NAME);
        } catch (Throwable ignored) {
        }
    }

    /**
     * A value of zero or less means no recorded sync, so it pulls. A clock earlier than the last
     * sync also pulls instead of waiting. For example, with lastSyncAt 1,000,000 and now
     * 1,200,000, the elapsed 200,000 ms is below 300,000, so the pull is skipped.
     */
    static boolean shouldPull(boolean appForeground, long now, long lastSyncAt) {
        if (appForeground) return false;
        if (lastSyncAt <= 0L) return true;
        if (now < lastSyncAt) return true;
        return now - lastSyncAt >= SKIP_IF_SYNCED_MS;
    }
}
