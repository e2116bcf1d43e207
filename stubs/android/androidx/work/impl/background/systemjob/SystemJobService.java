// Stand-in for androidx.work.impl.background.systemjob.SystemJobService (library not served here): the job service WorkManager's jobs run in.
package androidx.work.impl.background.systemjob;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs WorkManager's jobs: creates the worker named in the job's extras through its
 * (Context, WorkerParameters) constructor and calls {@link Worker#doWork()} on a background
 * thread. A retry result asks JobScheduler to back off and run again; a periodic job otherwise
 * comes back in its next interval. Needs a manifest entry with
 * {@code android:permission="android.permission.BIND_JOB_SERVICE"}.
 */
public class SystemJobService extends JobService {
    public static final String EXTRA_WORKER_CLASS = "androidx.work.worker_class";
    public static final String EXTRA_WORK_NAME = "androidx.work.unique_name";
    private static final String TAG = "SystemJobService";
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Map<Integer, ListenableWorker> running = new HashMap<>();

    @Override
    public boolean onStartJob(JobParameters params) {
        PersistableBundle extras = params.getExtras();
        String className = extras.getString(EXTRA_WORKER_CLASS);
        Worker worker;
        try {
            Class<? extends Worker> type = Class.forName(className).asSubclass(Worker.class);
            worker = type.getDeclaredConstructor(Context.class, WorkerParameters.class)
                    .newInstance(getApplicationContext(), new WorkerParameters(UUID.randomUUID()));
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.e(TAG, "Could not create worker " + className, e);
            return false;
        }
        synchronized (running) {
            running.put(params.getJobId(), worker);
        }
        EXECUTOR.execute(() -> {
            ListenableWorker.Result result;
            try {
                result = worker.doWork();
            } catch (Throwable t) {
                Log.e(TAG, "Worker " + className + " failed", t);
                result = ListenableWorker.Result.failure();
            }
            boolean stopped;
            synchronized (running) {
                stopped = running.remove(params.getJobId()) != worker;
            }
            if (!stopped) {
                jobFinished(params, result instanceof ListenableWorker.Result.Retry);
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        ListenableWorker worker;
        synchronized (running) {
            worker = running.remove(params.getJobId());
        }
        if (worker != null) worker.stop();
        // Stopped by the system before finishing: run again later.
        return true;
    }
}
