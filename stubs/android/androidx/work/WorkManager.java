// Stand-in for androidx.work.WorkManager (library not served here): the members this app calls.
package androidx.work;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PersistableBundle;

import androidx.work.impl.background.systemjob.SystemJobService;

/**
 * Schedules unique periodic work through {@link JobScheduler}. Each unique name owns one job,
 * whose id is derived from the name; the job runs {@link SystemJobService}, which creates the
 * worker and calls {@link Worker#doWork()}.
 */
public final class WorkManager {
    private static WorkManager instance;

    private final Context context;

    private WorkManager(Context context) {
        this.context = context;
    }

    public static synchronized WorkManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // One per application; a new application (as between tests) gets a new instance.
        if (instance == null || instance.context != app) instance = new WorkManager(app);
        return instance;
    }

    /** The JobScheduler id used for the unique work of this name. */
    private static int jobIdFor(String uniqueWorkName) {
        return ("androidx.work/" + uniqueWorkName).hashCode();
    }

    public void enqueueUniquePeriodicWork(String uniqueWorkName,
            ExistingPeriodicWorkPolicy existingPeriodicWorkPolicy, PeriodicWorkRequest request) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        int jobId = jobIdFor(uniqueWorkName);
        if (existingPeriodicWorkPolicy == ExistingPeriodicWorkPolicy.KEEP
                && scheduler.getPendingJob(jobId) != null) {
            return;
        }
        PersistableBundle extras = new PersistableBundle();
        extras.putString(SystemJobService.EXTRA_WORKER_CLASS, request.workerClass.getName());
        extras.putString(SystemJobService.EXTRA_WORK_NAME, uniqueWorkName);
        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(context, SystemJobService.class))
                .setPeriodic(request.intervalMillis, request.flexMillis)
                .setRequiredNetworkType(request.constraints.getRequiredNetworkType() == NetworkType.CONNECTED
                        ? JobInfo.NETWORK_TYPE_ANY : JobInfo.NETWORK_TYPE_NONE)
                .setExtras(extras);
        // Surviving a reboot needs the boot permission; without it the schedule lasts until then.
        if (context.checkSelfPermission(Manifest.permission.RECEIVE_BOOT_COMPLETED)
                == PackageManager.PERMISSION_GRANTED) {
            builder.setPersisted(true);
        }
        scheduler.schedule(builder.build());
    }

    public void cancelUniqueWork(String uniqueWorkName) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        scheduler.cancel(jobIdFor(uniqueWorkName));
    }
}
