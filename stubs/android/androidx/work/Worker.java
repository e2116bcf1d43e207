// Stand-in for androidx.work.Worker (library not served here): the members this app calls.
package androidx.work;

import android.content.Context;

/** A worker whose {@link #doWork()} runs synchronously on a background thread. */
public abstract class Worker extends ListenableWorker {
    public Worker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public abstract Result doWork();
}
