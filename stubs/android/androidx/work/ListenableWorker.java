// Stand-in for androidx.work.ListenableWorker (library not served here): the members this app calls.
package androidx.work;

import android.content.Context;

/** Base of the workers WorkManager creates for each run. */
public abstract class ListenableWorker {
    private final Context appContext;
    private final WorkerParameters workerParams;
    private volatile boolean stopped;

    public ListenableWorker(Context appContext, WorkerParameters workerParams) {
        if (appContext == null) throw new IllegalArgumentException("Application Context is null");
        if (workerParams == null) throw new IllegalArgumentException("WorkerParameters is null");
        this.appContext = appContext;
        this.workerParams = workerParams;
    }

    public final Context getApplicationContext() {
        return appContext;
    }

    public final boolean isStopped() {
        return stopped;
    }

    /** Called when the system stops the run early; the work should end soon after. */
    public void onStopped() {
    }

    /** Marks the run as stopped by the system; called by the job service only. */
    public final void stop() {
        stopped = true;
        onStopped();
    }

    /** How a run ended. */
    public abstract static class Result {
        Result() {
        }

        public static Result success() {
            return new Success();
        }

        public static Result failure() {
            return new Failure();
        }

        public static Result retry() {
            return new Retry();
        }

        public static final class Success extends Result {
            Success() {
            }
        }

        public static final class Failure extends Result {
            Failure() {
            }
        }

        public static final class Retry extends Result {
            Retry() {
            }
        }
    }
}
